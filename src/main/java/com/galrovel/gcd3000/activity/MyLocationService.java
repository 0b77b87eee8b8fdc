/*
 * Runs in the background to stream the device's location and to poll the current group's members.
 * onCreate reads the member id and preferences, builds the location client and request, and opens
 * the database. onStartCommand connects the client and starts a 15-second polling timer. Once
 * connected, each fix (the last known one first) is broadcast inside the app, copied into
 * GlobalResource and, when the network is up, uploaded with the member's group ids. Group polls
 * finish in onTaskCompleted, which rebroadcasts the member list.
 */
package com.galrovel.gcd3000.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.galrovel.gcd3000.asynctask.GroupInfoTask;
import com.galrovel.gcd3000.asynctask.SendCurrentLocation;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.Tool;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnTaskCompleted {

	private DbOperator mDbOperator;
	private GoogleApiClient mGoogleApiClient;
	protected LocationRequest mLocationRequest;
	
	/**
	 * Member id read once in onCreate; falls back to "" when no account is stored, and every
	 * request built here reuses it.
	 */
	private String sMid;
	private SharedPreferences mSp;
	
	private Context mContext;
	private Timer mGetGroupInfoTimer;
	
	@Override
	public void onCreate() {
		mContext = this;
		mSp = getSharedPreferences("AccountInfo", MODE_PRIVATE);
		// Both the location upload and the group poll read this member id, so it is loaded before
		// either can run.
		sMid = mSp.getString("mid", "");
		// 初始化 GoogleApiClient		
		buildGoogleApiClient();

		mDbOperator = new DbOperator(this);
		
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Connecting is asynchronous: location updates are only requested later, in onConnected.
		mGoogleApiClient.connect();

		// Each start command replaces the polling timer rather than adding a second one, since
		// callAsynchronousTask cancels any existing timer first.
		callAsynchronousTask();
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Disconnecting also stops the location updates registered on this client.
		if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
		// 結束取得群組訊息的計時器
		if(mGetGroupInfoTimer != null)
			mGetGroupInfoTimer.cancel();
		
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i("Location Status", "onLocationChanged");
		sendLocation(location);
	}

	@Override
    public void onConnectionFailed(ConnectionResult result) {
    }
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("Location Status", "Service is connected!!");
		// Updates are requested first, then the cached last fix is sent at once so listeners get a
		// position without waiting up to one interval.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location != null) {
            sendLocation(location);
        } 
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnecting leads back to onConnected, which requests updates again.
		mGoogleApiClient.connect();
	}

	protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        // The request must exist before onConnected, which passes mLocationRequest to
        // requestLocationUpdates.
        createLocationRequest();
    }
	
	protected void createLocationRequest() {
	    mLocationRequest = new LocationRequest();
	    // Updates are asked for about every 10 s, but other apps' fixes may be accepted as often
	    // as every 5 s.
	    mLocationRequest.setInterval(10000);
	    mLocationRequest.setFastestInterval(5000);
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}
	
	private void sendLocation(final Location location) {
		
		// The broadcast is limited to this package, so only the app's own receivers for
		// "GetLastLocation" get the fix.
		Intent intent = new Intent();
        intent.putExtra("LastLocation", location);
        intent.setAction("GetLastLocation");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        
        // Stored as strings in shared static fields so other parts of the app can read the latest
        // position, and reused below for the upload.
        GlobalResource.LastLat = String.valueOf(location.getLatitude());
		GlobalResource.LastLong = String.valueOf(location.getLongitude());
		
		// Guards against the database helper being absent; onCreate normally sets it.
		if(mDbOperator == null)
			mDbOperator = new DbOperator(this);
		
		if (Tool.checkNetworkStatus(mContext)) {
			SendData reqData = new SendData();
			// AsyncTask 參數
			reqData.Action = "Current_Location";
			reqData.V = Tool.getTodayMd5Code();
			reqData.Mid = sMid;
			// The upload carries all of this member's group ids as a JSON string from the local
			// database.
			reqData.SendGidListStr = mDbOperator.getGroupIdJsonStr();
			reqData.GLatitude = GlobalResource.LastLat;
			reqData.GLongitude = GlobalResource.LastLong;
			reqData.SmsToken = mSp.getString("token", "");

			SendCurrentLocation task = new SendCurrentLocation(this);
			task.execute(reqData);
		}
	}
	
	/**
	 * 定期取得群組成員
	 */
	private void callAsynchronousTask() {
		// Created on the thread that called onStartCommand, the service's main thread, so work
		// posted from the timer thread runs there.
		final Handler handler = new Handler();
		if(mGetGroupInfoTimer != null)
			mGetGroupInfoTimer.cancel();
		mGetGroupInfoTimer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				// The Timer thread only posts; the AsyncTask is created and executed on the
				// Handler's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (Tool.checkNetworkStatus(mContext)) {								
								// No poll is sent while no group is selected.
								if(!GlobalResource.CurrentGid.isEmpty()) {
									GroupInfoTask task = new GroupInfoTask(mContext, null, 6);
									task.setListener(MyLocationService.this);
									SendData reqData = new SendData();
									reqData.Action = "Group";
									reqData.Gid = GlobalResource.CurrentGid;
									reqData.Mid = sMid;
									reqData.SmsToken = mSp.getString("token", "");
									task.execute(reqData);	
						        }
							}
						} catch (Exception e) {
							Log.e("Error", "取得群組成員出錯");
						}
					}
				});
			}
		};
		// First run is immediate (delay 0), then it repeats every 15000 ms, i.e. every 15 s, until
		// the timer is cancelled.
		mGetGroupInfoTimer.schedule(doAsynchronousTask, 0, 15000);
	}
	
	@Override
	public void onTaskCompleted(ReceiveData results) {
		// A null result sends nothing, so receivers keep their previous member list.
		if(results != null){
			Intent intent = new Intent();
	        intent.putExtra("MemberListData", results.MemberList);
	        intent.setAction("GetMemberList");
	        intent.setPackage(getPackageName());
	        sendBroadcast(intent);
		}
	}
}
