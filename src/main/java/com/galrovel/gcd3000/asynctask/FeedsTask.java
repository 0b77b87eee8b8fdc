/*
 * Runs one of seven feed operations against GlobalResource.ApiUrl in the background, chosen by the
 * mode fixed at construction, and passes the parsed ReceiveData to the subclass's onPostFeedData
 * on the UI thread. doInBackground sends the first SendData to a fetch, new-post, edit, delete or
 * search method. The fetch and search pairs share one method each and differ only in whether the
 * member id is sent. Feeds from successful fetch and new-post responses are written to the local
 * database through DbOperator, and a successful delete removes the local row. A null result,
 * meaning no response or unparseable JSON, skips onPostFeedData.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.galrovel.gcd3000.data.Feed;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.Info;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedsTask extends AsyncTask<SendData, Void, ReceiveData> {

	private ProgressBar mProgressBar;
	private Context mContext;

	/**
	 * Must be one of the Mode constants below; any other value makes doInBackground return null.
	 */
	private int nMode;

	public static final int ModeGetAllFeeds = 0;
	public static final int ModeGetMyFeeds = 1;
	public static final int ModeNewFeed = 2;
	public static final int ModeEditFeed = 3;
	public static final int ModeDeleteFeed = 4;
	public static final int ModeSearchAllFeeds = 5;
	public static final int ModeSearchMyFeeds = 6;

	public FeedsTask(Context context, ProgressBar progressBar, int mode) {
		this.mContext = context;
		this.mProgressBar = progressBar;
		this.nMode = mode;
	}

	@Override
	protected void onPreExecute() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		super.onPreExecute();
	}

	@Override
	protected ReceiveData doInBackground(SendData... params) {
		// At least one SendData must be passed, because only params[0] is read.
		if (params != null) {
			switch (nMode) {
			case ModeGetAllFeeds:
				return getFeeds(params[0]);
			case ModeGetMyFeeds:
				return getFeeds(params[0]);
			case ModeNewFeed:
				return postNewFeed(params[0]);
			case ModeEditFeed:
				return postEditFeed(params[0]);
			case ModeDeleteFeed:
				return deleteFeed(params[0]);
			case ModeSearchAllFeeds:
				return searchFeeds(params[0]);
			case ModeSearchMyFeeds:
				return searchFeeds(params[0]);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ReceiveData result) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		if (result != null) {
			// An Error of 1 raises an alert, but the result is still delivered to onPostFeedData.
			if (result.Error == 1) {
				AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_AddGroupCertErr);
			}
			onPostFeedData(result);
			if (result.Error != 0 && mProgressBar != null) {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
		super.onPostExecute(result);
	}

	public void setListener(OnTaskCompleted listener) {
	}

	/**
	 * Runs on the UI thread and only for non-null results.
	 */
	public abstract void onPostFeedData(ReceiveData result);

	/**
	 * Sends action, during and token, plus mid in ModeGetMyFeeds, then parses the "post" array
	 * into Feed objects.
	 */
	private ReceiveData getFeeds(SendData sendData) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", sendData.Action);
		parameters.put("during", sendData.Duration);
		parameters.put("token", sendData.SmsToken);
		if (nMode == ModeGetMyFeeds) {
			parameters.put("mid", sendData.Mid);
		}
		String feedsJSON = Tool.sendHttpPostAndGetData(parameters,
				GlobalResource.ApiUrl);
		if (feedsJSON != null) {
			// Declared outside the try so the UnsupportedEncodingException handler can return what
			// was parsed so far.
			ReceiveData receiveData = null;
			try {
				JSONObject feeds = new JSONObject(feedsJSON);
				receiveData = new ReceiveData();
				receiveData.Status = feeds.getString("status");
				receiveData.Message = feeds.getString("message");
				// The response's own error field is not read, so Error is always 0 here and the
				// condition below depends only on status and the presence of "post".
				receiveData.Error = 0;
				// A success response without "post" leaves FeedList null.
				if (receiveData.Status.equals(ReceiveData.StatusSuccess) && receiveData.Error == 0
						&& feeds.has("post")) {
					JSONArray array = feeds.getJSONArray("post");
					receiveData.FeedList = new ArrayList<Feed>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject feed = array.getJSONObject(i);
						Feed singleFeed = new Feed();
						singleFeed.PostId = feed.getString("postID");
						singleFeed.Mid = feed.getString("mid");
						singleFeed.Name = feed.getString("mName");
						singleFeed.PhotoUrl = feed.getString("photo");
						// Message and destination arrive URL-encoded and are decoded as UTF-8: for
						// example "caf%C3%A9+bar" becomes "café bar".
						singleFeed.Message = URLDecoder.decode(
								feed.getString("message"), "UTF-8");
						singleFeed.Latitude = feed.getString("Lat");
						singleFeed.Longitude = feed.getString("Long");
						singleFeed.Destination = URLDecoder.decode(
								feed.getString("dName"), "UTF-8");
						// dateTime arrives as a string and is parsed to an int before
						// Tool.getFeedDateString formats it.
						singleFeed.UnixTime = Integer.parseInt(feed
								.getString("dateTime"));
						singleFeed.DateTime = Tool
								.getFeedDateString(singleFeed.UnixTime);
						receiveData.FeedList.add(singleFeed);
					}
					// Update feed data to DB
					DbOperator dbOperator = new DbOperator(mContext);
					dbOperator.updateFeedData(receiveData.FeedList);
				}
				return receiveData;
			} catch (JSONException e) {
				// Falls through to return null, dropping status and message even if they were
				// parsed.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Decoding failures still hand back the partly parsed data
				return receiveData;
			}
		}
		return null;
	}

	/**
	 * Builds the post JSON by hand. Message and location name go through JSONObject.quote for
	 * escaping, while latitude and longitude are wrapped in quotes as they are. For example,
	 * Message "hi", Latitude "25.0", Longtitude "121.5" and LocationName "Park" give
	 * {"message":"hi", "Lat": "25.0", "Long": "121.5", "dName": "Park"}.
	 */
	private String createJsonPostString(Info feedInfo) {
		return "{\"message\":" + JSONObject.quote(feedInfo.Message) + ", \"Lat\": "
				+ "\"" + feedInfo.Latitude + "\"" + ", \"Long\": " + "\""
				+ feedInfo.Longtitude + "\"" + ", \"dName\": "
				+ JSONObject.quote(feedInfo.LocationName) + "}";
	}

	private byte[] getBitmapByteArray(Bitmap bitmap) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 3;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Encodes the bitmap as JPEG at quality 50, and the bytes are sent as the upload attached
		// to the feed request.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
		return stream.toByteArray();
	}

	/**
	 * Sends the post JSON with an optional picture. Unlike getFeeds, the returned entries are not
	 * URL-decoded and mName is not read.
	 */
	private ReceiveData postNewFeed(SendData sendData) {
		String jsonStr = createJsonPostString(sendData.PostFeedInfo);
		byte[] bitmapByteArray = null;
		if (sendData.Picture != null) {
			// Without a picture, a null byte array is passed on to
			// Tool.sendHttpPostAndGetDataForFeed.
			bitmapByteArray = getBitmapByteArray(sendData.Picture);
		}
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", sendData.Action);
		parameters.put("token", sendData.SmsToken);
		parameters.put("mid", sendData.Mid);
		parameters.put("post", jsonStr);

		String feedsJSON = Tool.sendHttpPostAndGetDataForFeed(parameters,
				GlobalResource.ApiUrl, bitmapByteArray, sendData.PictureName);
		if (feedsJSON != null) {
			try {
				JSONObject feeds = new JSONObject(feedsJSON);
				ReceiveData receiveData = new ReceiveData();
				receiveData.Status = feeds.getString("status");
				receiveData.Message = feeds.getString("message");
				receiveData.Error = 0;
				if (receiveData.Status.equals(ReceiveData.StatusSuccess) && receiveData.Error == 0
						&& feeds.has("post")) {
					JSONArray array = feeds.getJSONArray("post");
					receiveData.FeedList = new ArrayList<Feed>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject feed = array.getJSONObject(i);
						Feed singleFeed = new Feed();
						singleFeed.PostId = feed.getString("postID");
						singleFeed.Mid = feed.getString("mid");
						singleFeed.PhotoUrl = feed.getString("photo");
						singleFeed.Message = feed.getString("message");
						singleFeed.Latitude = feed.getString("Lat");
						singleFeed.Longitude = feed.getString("Long");
						singleFeed.Destination = feed.getString("dName");
						singleFeed.UnixTime = Integer.parseInt(feed
								.getString("dateTime"));
						singleFeed.DateTime = Tool
								.getFeedDateString(singleFeed.UnixTime);
						receiveData.FeedList.add(singleFeed);
					}
					// Update feed data to DB
					DbOperator dbOperator = new DbOperator(mContext);
					dbOperator.updateFeedData(receiveData.FeedList);
				}
				return receiveData;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Adds postID and del to the new-post parameters. Only status and message are read from the
	 * response, and the database is not touched.
	 */
	private ReceiveData postEditFeed(SendData sendData) {
		String jsonStr = createJsonPostString(sendData.PostFeedInfo);
		byte[] bitmapByteArray = null;
		if (sendData.Picture != null) {
			bitmapByteArray = getBitmapByteArray(sendData.Picture);
		}
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", sendData.Action);
		parameters.put("postID", sendData.PostId);
		parameters.put("token", sendData.SmsToken);
		parameters.put("mid", sendData.Mid);
		parameters.put("post", jsonStr);
		parameters.put("del", sendData.Del);

		String feedsJSON = Tool.sendHttpPostAndGetDataForFeed(parameters,
				GlobalResource.ApiUrl, bitmapByteArray, sendData.PictureName);
		if (feedsJSON != null) {
			try {
				JSONObject feeds = new JSONObject(feedsJSON);
				ReceiveData receiveData = new ReceiveData();
				receiveData.Status = feeds.getString("status");
				receiveData.Message = feeds.getString("message");
				receiveData.Error = 0;
				return receiveData;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends a plain POST with no picture. The local row, keyed by Mid and PostId, is removed only
	 * when the server reports success.
	 */
	private ReceiveData deleteFeed(SendData sendData) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", sendData.Action);
		parameters.put("postID", sendData.PostId);
		parameters.put("token", sendData.SmsToken);
		parameters.put("mid", sendData.Mid);
		parameters.put("del", sendData.Del);

		String feedsJSON = Tool.sendHttpPostAndGetData(parameters,
				GlobalResource.ApiUrl);
		if (feedsJSON != null) {
			try {
				JSONObject feeds = new JSONObject(feedsJSON);
				ReceiveData receiveData = new ReceiveData();
				receiveData.Status = feeds.getString("status");
				receiveData.Message = feeds.getString("message");
				receiveData.Error = 0;
				// Delete feed from DB
				DbOperator dbOperator = new DbOperator(mContext);
				if (receiveData.Status.equals(ReceiveData.StatusSuccess))
					dbOperator.deleteFeed(sendData.Mid, sendData.PostId);
				return receiveData;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends the "key" search words instead of "during", and mid only for ModeSearchMyFeeds.
	 * Parsing matches getFeeds, but results are not written to the database.
	 */
	private ReceiveData searchFeeds(SendData sendData) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("action", sendData.Action);
		parameters.put("key", sendData.KeyWords);
		parameters.put("token", sendData.SmsToken);
		if (nMode == ModeSearchMyFeeds) {
			parameters.put("mid", sendData.Mid);
		}
		String feedsJSON = Tool.sendHttpPostAndGetData(parameters,
				GlobalResource.ApiUrl);
		if (feedsJSON != null) {
			ReceiveData receiveData = null;
			try {
				JSONObject feeds = new JSONObject(feedsJSON);
				receiveData = new ReceiveData();
				receiveData.Status = feeds.getString("status");
				receiveData.Message = feeds.getString("message");
				receiveData.Error = 0;
				if (receiveData.Status.equals(ReceiveData.StatusSuccess) && receiveData.Error == 0
						&& feeds.has("post")) {
					JSONArray array = feeds.getJSONArray("post");
					receiveData.FeedList = new ArrayList<Feed>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject feed = array.getJSONObject(i);
						Feed singleFeed = new Feed();
						singleFeed.PostId = feed.getString("postID");
						singleFeed.Mid = feed.getString("mid");
						singleFeed.Name = feed.getString("mName");
						singleFeed.PhotoUrl = feed.getString("photo");
						singleFeed.Message = URLDecoder.decode(
								feed.getString("message"), "UTF-8");
						singleFeed.Latitude = feed.getString("Lat");
						singleFeed.Longitude = feed.getString("Long");
						singleFeed.Destination = URLDecoder.decode(
								feed.getString("dName"), "UTF-8");
						singleFeed.UnixTime = Integer.parseInt(feed
								.getString("dateTime"));
						singleFeed.DateTime = Tool
								.getFeedDateString(singleFeed.UnixTime);
						receiveData.FeedList.add(singleFeed);
					}
				}
				return receiveData;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Decoding failures still hand back the partly parsed data
				return receiveData;
			}
		}
		return null;
	}
}
