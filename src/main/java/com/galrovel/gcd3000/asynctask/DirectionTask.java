/*
 * Downloads a directions JSON document from the URL passed as the first argument on a background
 * thread. It reads the "points" string of the first route's overview polyline and decodes it with
 * Tool.decodePoly into a list of LatLng. That list is handed to the listener on the UI thread. The
 * optional progress bar is shown before the download and hidden afterwards.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.galrovel.gcd3000.listener.OnDirectionTaskCompleted;
import com.galrovel.gcd3000.util.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionTask extends AsyncTask<String, Void, List<LatLng>> {

	private Context mContext;
	private OnDirectionTaskCompleted mListener;
	private ProgressBar mProgressBar;

	/**
	 * Leaves the progress bar null, so the visibility steps in onPreExecute and onPostExecute are
	 * skipped.
	 */
	public DirectionTask(Context context) {
		this.mContext = context;
	}

	public void setListener(OnDirectionTaskCompleted listener) {
		this.mListener = listener;
	}
	
	/**
	 * Sets no listener, so setListener must be called before the task completes.
	 */
	public DirectionTask(Context context,ProgressBar progressBar) {
		this.mContext = context;
		this.mProgressBar = progressBar;
	}
	
	@Override
	protected void onPreExecute() {
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		super.onPreExecute();
	}

	@Override
	protected List<LatLng> doInBackground(String... url) {
		// For storing data from web service
		String data = "";

		// Returned when the download or the JSON walk fails, so the listener receives an empty
		// list rather than null in those cases.
		List<LatLng> list = new ArrayList<LatLng>();

		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			// Only the first URL is used; any further arguments are ignored.
			URL requestUrl = new URL(url[0]);

			// Fetching the data from web service
			urlConnection = (HttpURLConnection) requestUrl.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			// readLine strips line breaks, so the collected text has none; JSON parsing does not
			// depend on them.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		} catch (Exception e) {
			// Any failure leaves data as "", which then fails JSON parsing below and yields the
			// empty list.
			Log.d("Exception download url", e.toString());
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		try {
			JSONObject jsonObject = new JSONObject(data);

			JSONArray jsonArray = jsonObject.getJSONArray("routes");

			// An empty "routes" array makes get(0) throw JSONException, which also ends in the
			// empty list.
			jsonObject = (JSONObject) jsonArray.get(0);

			jsonObject = jsonObject.getJSONObject("overview_polyline");

			String points = jsonObject.getString("points");

			return Tool.decodePoly(points);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	@Override
	protected void onPostExecute(List<LatLng> result) {
		if(mProgressBar != null) {
			// INVISIBLE hides the bar but keeps its layout space.
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		if (result == null) {
			Log.i("Error", "List is null");
		} else {
			mListener.onDirectionTaskCompleted(result);
		}
		super.onPostExecute(result);
	}
}
