/*
 * Shows a group's shared map: the user's position, other members' markers, an optional destination
 * and one waypoint, plus a driving route between them. onCreate reads the group from the Intent,
 * registers MyReceiver for location, group and member-list broadcasts and asks GroupInfoTask for
 * fresh group data. Replies arrive in onTaskCompleted and in the receiver, and both funnel into
 * drawDirection. drawDirection asks DirectionTask for a route only once a location fix and server
 * group data have both arrived, no search is pending and mIsRedrawLines is set;
 * onDirectionTaskCompleted then rebuilds every marker and the polyline. A typed place name runs
 * GetLocationInfoTask, and OnSettingDestinationClickListener turns the found place into a waypoint
 * or, for the group owner, the new destination, sending it to the server.
 */
package com.galrovel.gcd3000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.DirectionTask;
import com.galrovel.gcd3000.asynctask.GroupInfoTask;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.Info;
import com.galrovel.gcd3000.data.Member;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnDirectionTaskCompleted;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MyActivity  implements
        OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener,
        OnTaskCompleted,
        OnDirectionTaskCompleted{

    /*Define Value*/
    private GoogleMap mMap;
    /**
     * The same object as this, kept so anonymous listeners and inner classes can pass the activity
     * as a Context.
     */
    private Context mContext;
    private ProgressBar mProgressBar;
    /**
     * Set once the receiver delivers a LastLocation; drawDirection needs it true before it reads
     * mLastLocation.
     */
    private boolean mIsGetCurrentLocation = false;
    private ImageView mSetDest,mSetWayPoint, mImgWeather;
    /**
     * Waypoints drawn on the map and appended to the route request; every add is preceded by
     * clear, so the list holds at most one entry.
     */
    private ArrayList<Info> mWayPointList;
    private MyReceiver mMyReceiver;
    private Group mGroup;
    private String sGid,sMid,sToken,sMemberId;
    private TextView mShowDestination;
    private LinearLayout mSetLocationLayout,mShowDestinationLayout,mNotificationLayout;
    private EditText mSearchDestination;
    /**
     * Last place found by GetLocationInfoTask, kept until the user makes it a waypoint or the
     * destination; it is reset to an Info with an empty name when a waypoint is deleted.
     */
    private Info mTmpDestination;
    /**
     * Set only after server group data arrives in onTaskCompleted; it gates both the destination
     * banner and route drawing.
     */
    private boolean mIsGetDestination = false;
    /**
     * True from the start of a place search until a waypoint or destination button is tapped.
     * While it is set, drawDirection neither re-shows the banner nor requests a route, so the
     * search marker is not wiped by a redraw.
     */
    private boolean mIsSearchingDestination = false;
    /**
     * Lets drawDirection request a new route; cleared after each route is drawn and set again when
     * members, waypoints or the destination change.
     */
    private boolean mIsRedrawLines = true;
    private Location mLastLocation;
    /**
     * Stops a second GetLocationInfoTask from starting while one is running; it is reset in
     * onPostExecute.
     */
    private boolean mIsSearchingLocation = false;
    /**
     * Marker options per member id, kept across mMap.clear() so markAllMarkers can re-add members
     * after every redraw.
     */
    private HashMap<String,MarkerOptions> mMemberMarkerMap;
    /**
     * Live Marker handles per member id, rebuilt by markAllMarkers and used to move a member
     * without re-adding the marker.
     */
    private HashMap<String,Marker> mMemberMarkers = new HashMap<String, Marker>();
    /**
     * Compared with the current user's LocationName in member lists; any difference replaces the
     * waypoint.
     */
    private String sTmpWayPoint = "";
    /**
     * The group as last seen by the receiver; comparing its DestName with mGroup's detects a
     * destination change that needs a redraw.
     */
    private Group mTmpGroup;
    /**
     * Copied from the Intent's group; when it is false the destination button is hidden, so only
     * the owner can set a new destination.
     */
    private boolean mIsGroupOwner = false;
    private TextView mNotificationMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mContext = this;
        setToolBarIconOnClickListener();

        /*GroupData*/
        mGroup = (Group)getIntent().getSerializableExtra("GroupData");
        // An optional member id to centre on; null becomes empty so later sMemberId.equals calls
        // never run on null.
        sMemberId = getIntent().getStringExtra("MemberId");
        if(sMemberId == null)
            sMemberId = "";

        // The Intent must carry GroupData, because getSerializableExtra returns null when it is
        // missing and this call would then throw.
        mIsGroupOwner = mGroup.isOwner();

        // Publishes the open group's id in shared static state; onDestroy resets it to empty.
        GlobalResource.CurrentGid = sGid = mGroup.GID;
		// The starting baseline for the destination-change check in MyReceiver.
		mTmpGroup = mGroup;

        /*讀取Preference*/
        SharedPreferences settings = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        // Empty strings when no account data is saved; they are still sent as-is in every request.
        sToken = settings.getString("token", "");
        sMid = settings.getString("mid", "");

        mWayPointList = new ArrayList<Info>();

        /*Set Map*/
        MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
        // onMapReady is called later on the main thread; the map reference used elsewhere is
        // fetched separately in setUpMapIfNeeded.
        mapFragment.getMapAsync(this);

        /* 設定圖片快取框架*/
        Tool.setImageLoader(mContext);

        /*設定廣播接收器*/
        mMyReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
	    filter.addAction("GetLastLocation");
        filter.addAction("GetGetGroupInfo");
        filter.addAction("GetMemberList");
        filter.addAction("GetDestinationOrWayPointChangeInfo");
        // RECEIVER_NOT_EXPORTED exists from API 33, so the flagged overload is used only there;
        // older releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompatHelper.registerReceiver(this, mMyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMyReceiver, filter);
        }

        /*Setting Destination*/
        mSetLocationLayout = (LinearLayout) findViewById(R.id.linearLayout_setDest);
        mSetWayPoint = (ImageView) findViewById(R.id.img_middle);
        // The waypoint button stays available to every member, unlike the destination button
        // below.
        mSetWayPoint.setOnClickListener(new OnSettingDestinationClickListener(
                OnSettingDestinationClickListener.ModeWaypoint));
        mSetDest = (ImageView) findViewById(R.id.img_destination);
        //若不是隊長,不可設定新目的地
        if(!mIsGroupOwner){
            mSetDest.setVisibility(View.GONE);
        }
        mSetDest.setOnClickListener(new OnSettingDestinationClickListener(
                OnSettingDestinationClickListener.ModeDestination));

        /*EditText*/
        mSearchDestination = (EditText) findViewById(R.id.et_Destination);
        // Listen for input
        mSearchDestination.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both Enter and the keyboard search key start a search, and returning false lets
                // the event go on to default handling. One press delivers both key-down and
                // key-up, and mIsSearchingLocation keeps that from launching two searches.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) ||(keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    Log.i("Change Status","Enter!");

                    EditText editText = (EditText) v;
                    // Trimmed, so input made only of spaces counts as empty.
                    String sDestName = editText.getText().toString().trim();
                    //要輸入目的地名稱才會開始搜尋
                    if(sDestName.isEmpty()){
                        AlertStation.setAlertDialog(mContext, 19);
                    }else{
                        if(!mIsSearchingLocation){
                            mIsSearchingLocation = true;
                            // Hides the destination banner and holds off route drawing until the
                            // user picks waypoint or destination.
                            mIsSearchingDestination = true;
                            // doInBackground reads only Mid, GDestName and SmsToken from this
                            // SendData and computes the V code and the action itself.
                            GetLocationInfoTask getLocationInfoTask = new GetLocationInfoTask();
                            SendData sendData  = new SendData();
                            sendData.Action = "AddtoGEO";
                            sendData.V =  Tool.getTodayMd5Code();
                            sendData.Mid = sMid;
                            sendData.GDestName = sDestName;
                            sendData.SmsToken = sToken;
                            getLocationInfoTask.execute(sendData);
                        }
                    }

                    return false;
                }
                return false;
            }
        });

        mShowDestinationLayout = (LinearLayout) findViewById(R.id.linearLayout_showDest);
        mImgWeather = (ImageView) findViewById(R.id.img_weather);
        mShowDestination = (TextView) findViewById(R.id.tv_GoToDest2); /*目的地*/

        /*Send GroupInfo Task*/
        if (Tool.checkNetworkStatus(mContext)) {
            // Passing this as listener routes the reply to onTaskCompleted.
            GroupInfoTask task = new GroupInfoTask(this,mProgressBar,3);
            task.setListener(this);
            SendData sendData  = new SendData();
            sendData.Action = "Group";
            sendData.V =  Tool.getTodayMd5Code();
            sendData.Gid = sGid;
            sendData.Mid = sMid;
            sendData.SmsToken = sToken;
            task.execute(sendData);
        } else {
            AlertStation.setAlertDialog(mContext, 0);
        }

        /*showNotification*/
        mNotificationLayout = (LinearLayout) findViewById(R.id.linearLayout_notification);
        mNotificationMsg = (TextView) findViewById(R.id.tv_notification);
        // Lets a launch from a notification show its message in the banner.
        showNotification(getIntent().getStringExtra("NotificationStatus"),
                getIntent().getStringExtra("NotificationMsg"));



    }

    /**
     * Shows the banner only for status "1" or "2", but schedules a hide whenever both strings are
     * non-null; a null status or message does nothing at all.
     */
    private void showNotification(String status,String message) {
        if(status != null && message != null){
            if(status.equals("2") || status.equals("1")){
                mNotificationMsg.setText(message);
                mNotificationLayout.setVisibility(View.VISIBLE);
            }
            // Each call posts its own hide ten seconds (10000 ms) later and none is cancelled, so
            // the first one due hides whatever message is showing at that moment.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNotificationLayout.setVisibility(View.GONE);
                }
            }, 10000);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume but fetches the map only the first time, while mMap is still null.
        setUpMapIfNeeded();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; CurrentGid is cleared so no group stays
        // recorded as open.
        unregisterReceiver(mMyReceiver);
        GlobalResource.CurrentGid = "";
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*toolbar Icon的click事件*/
    private void setToolBarIconOnClickListener(){
		/*上一頁*/
        ImageView img_previous = (ImageView) findViewById(R.id.img_previous);
        img_previous.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));

        /*群組*/
        ImageView img_Group = (ImageView) findViewById(R.id.img_Group);
        img_Group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mGroup as it stands, which may already be the refreshed copy from the
                // server or from a broadcast rather than the Intent's.
                Intent intent = new Intent(mContext,GroupMemberActivity.class);
                intent.putExtra("GroupData", mGroup);
                mContext.startActivity(intent);
            }
        });

		/*回首頁*/
        ImageView img_Home = (ImageView) findViewById(R.id.img_home);
        img_Home.setOnClickListener(new IconOnClickListener(R.id.img_home,this));

    }

    /**
     * Enables the my-location layer once the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Turns on the my-location dot and button; onMyLocationButtonClick returns false, so the
        // button keeps its default recentring.
        map.setMyLocationEnabled(true);
    /*设置GoogleMap对象的OnMyLocationButtonClickListener属性.*/
        map.setOnMyLocationButtonClickListener(this);
    }

    /**
     * Obtains the map from the MapFragment if it has not been obtained yet and
     * registers the marker click listener used to delete way points.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // Member and destination markers share this listener; only a title that equals
                    // a waypoint's LocationName opens the delete dialog.
                    String sTitle = marker.getTitle();
                    boolean isWayPoint = false;
                    // Scans until a match; with waypoints titled A and B and sTitle B, the second
                    // pass sets isWayPoint and the loop ends.
                    for(Info info : mWayPointList){
                        if(isWayPoint){
                            break;
                        }else{
                            isWayPoint = info.LocationName.equals(sTitle);
                        }
                    }

                    if(isWayPoint){
                        StringBuilder builder = new StringBuilder(mContext.getResources().getString(R.string.dialog_want_to_delete_waypoint));
                        builder.append(" : ").append(sTitle).append("?");
                        new AlertDialog.Builder(mContext)
                                .setMessage(builder).setPositiveButton(R.string.btn_dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //找到此marker在list 位置
                                        boolean isFound = false;
                                        // The list is searched again when Yes is pressed, since it
                                        // may have changed while the dialog was open; if the
                                        // waypoint is gone nothing is sent.
                                        int position = 0;
                                        for (Info info : mWayPointList) {
                                            if (info.LocationName.equals(marker.getTitle())) {
                                                isFound = true;
                                                break;
                                            }
                                            position++;
                                        }
                                        if (!isFound) {
                                            return;
                                        }

                                        //從List刪除marker
                                        mWayPointList.remove(position);
                                        // Removes the marker from the map at once, before any
                                        // route redraw.
                                        marker.remove();

                                        //將TmpDestination 設回原先的
                                        mTmpDestination = new Info();
                                        // This Info with an empty LocationName is what goes to the
                                        // server as MInfo, in the same task mode used to add a
                                        // waypoint.
                                        mTmpDestination.LocationName = "";

                                        //重畫路線
                                        mIsRedrawLines = true;
                                        // With the list now empty, drawDirection routes only to
                                        // the group destination, or just zooms to the user's
                                        // position when there is none.
                                        mWayPointList.clear();
                                        drawDirection();

                                        //更新Server上的WayPoint與Destination - 1.WayPoint刪除、 2.Destination更新
                                        GroupInfoTask task = new GroupInfoTask(mContext,null, 7);
                                        SendData sendData = new SendData();
                                        sendData.Action = "Group";
                                        sendData.V = Tool.getTodayMd5Code();
                                        sendData.Gid = mGroup.GID;
                                        sendData.Mid = sMid;
                                        sendData.MInfo = mTmpDestination;
                                        sendData.SmsToken = sToken;
                                        task.execute(sendData);
                                    }
                                }).setNegativeButton(R.string.btn_dialog_no, null).show();
                    }

                    // Returning false keeps the default marker-click behaviour of showing the info
                    // window and centring the camera.
                    return false;
                }
            });
        }
    }

    /*GroupInfoTask 工作完成後觸發事件*/
    @Override
    public void onTaskCompleted(ReceiveData receiveData) {
        // Ignores replies that arrive before the map exists or carry no group. The reply replaces
        // both mGroup and mTmpGroup, so the receiver sees no destination change from this update.
        if(mMap != null && receiveData.GroupData != null) {
            mTmpGroup = mGroup = receiveData.GroupData;
            mIsGetDestination = true;
            drawDirection();
        }
    }

    /*畫路線*/
    private void drawDirection(){
        if(mGroup != null) {
            /*顯示天氣及目的地*/
            if (mIsGetDestination && !mGroup.DestName.isEmpty()) {
                StringBuilder builder = new StringBuilder(mGroup.WeatherTemperature).append(" ").append(mGroup.DestName);
                mShowDestination.setText(builder);

                /*設定UniversalImageLoader*/
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .build();

                // The icon code from the group data is placed into the image path; the loader
                // caches the image in memory and on disk, so repeated redraws reuse it.
                String sImgUrl = "http://openweathermap.org/img/w/"
                        + mGroup.WeatherIcon
                        + ".png";
                ImageLoader.getInstance().displayImage(sImgUrl,mImgWeather, options);

                // While a search result is waiting for a choice, the text is updated but the
                // banner is not re-shown.
                if(!mIsSearchingDestination)
                    mShowDestinationLayout.setVisibility(View.VISIBLE);

            }else{
                mShowDestinationLayout.setVisibility(View.GONE);
            }

            /*畫路線*/
            if(mIsGetCurrentLocation && mIsGetDestination && !mIsSearchingDestination
                    && mIsRedrawLines) {
                // mLastLocation is non-null here, because mIsGetCurrentLocation is set only after
                // it is assigned.
                LatLng currentPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                // With no destination and no waypoint there is nothing to route to, so the map
                // only zooms to the user; no DirectionTask runs and mIsRedrawLines stays true.
                if(mGroup.Latitude.isEmpty() && mWayPointList.size() <= 0){
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPoint, 15));
                }else{
                    // Builds a directions query from the user's position. With a destination, the
                    // waypoints follow in a pipe-separated list whose trailing pipe is removed;
                    // without one, the first waypoint becomes the destination. E.g. origin
                    // 1.0,2.0, destination "3","4" and waypoint 5.0,6.0 give
                    // origin=1.0,2.0&sensor=false&destination=3,4&waypoints=5.0,6.0.
                    StringBuilder builder = new StringBuilder();
                    builder.append("https://maps.googleapis.com/maps/api/directions/json?origin=");
                    /*lat,lng*/
                    builder.append(mLastLocation.getLatitude()).append(",").append(mLastLocation.getLongitude());
                    /*sensor*/
                    builder.append("&sensor=false");
                    if (!mGroup.Latitude.isEmpty()) {
                        /*destination*/
                        builder.append("&destination=").append(mGroup.Latitude)
                                .append(",").append(mGroup.Longtitude);
                        if(mWayPointList.size() > 0){
                            builder.append("&waypoints=");
                            for(Info info : mWayPointList){
                                builder.append(info.Latitude).append(",").
                                        append(info.Longtitude).append("|");
                            }
                            builder.deleteCharAt(builder.length() - 1);
                        }
                    } else if (mWayPointList.size() > 0) {
                        /*destination*/
                        builder.append("&destination=").append(mWayPointList.get(0).Latitude)
                                .append(",").append(mWayPointList.get(0).Longtitude);
                    }
                    //傳送URL
                    if (Tool.checkNetworkStatus(mContext)) {
                        DirectionTask task = new DirectionTask(mContext, mProgressBar);
                        task.setListener(this);
                        task.execute(builder.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onDirectionTaskCompleted(List<LatLng> pointList) {
        //畫路線
        mSetDest.setEnabled(true);
        mSetWayPoint.setEnabled(true);
        // Rebuilding the markers clears the map first, which also drops the previous polyline and
        // the search marker, so only one route is shown.
        markAllMarkers();
        // A null pointList still leaves the markers redrawn and mIsRedrawLines cleared.
        if(pointList != null){
            PolylineOptions options = new PolylineOptions();
            options.addAll(pointList);
            options.color(getResources().getColor(R.color.btn_default));
            mMap.addPolyline(options);
        }
        mIsRedrawLines = false;
    }

    /**
     * Rebuilds the whole overlay from stored state: mMap.clear drops every marker and line, then
     * other members, waypoints and the destination are re-added and the camera is fitted around
     * them and the user's position.
     */
    private void markAllMarkers(){
        if(mMemberMarkerMap == null)
            mMemberMarkerMap = new HashMap<String, MarkerOptions>();
        mMap.clear();
        mMemberMarkers.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Bitmap wayPointBitmap =  Tool.decodeSampledBitmapFromResource(getResources(),
                R.drawable.waypoint_icon, 30, 30);

        Bitmap destinationBitmap =  Tool.decodeSampledBitmapFromResource(getResources(),
                R.drawable.destination_icon, 30, 30);
        /*Current Location*/
        if(mLastLocation != null){
            LatLng currentPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            builder.include(currentPoint);
        }

        /*Member Location*/
        if(mMemberMarkerMap.size() > 0) {
            for (Map.Entry<String, MarkerOptions> entry : mMemberMarkerMap.entrySet()) {
                // The current user's own entry is skipped, since the my-location layer already
                // shows them.
                if(!entry.getKey().equals(sMid)) {
                    MarkerOptions options = entry.getValue();
                    // The handle is stored again because the clear above removed the previous
                    // markers.
                    mMemberMarkers.put(entry.getKey(), mMap.addMarker(options));
                    builder.include(options.getPosition());
                }
            }
        }

        /*WayPoint*/
        for (Info info : mWayPointList) {
            LatLng wayPoint = new LatLng(info.Latitude, info.Longtitude);
            MarkerOptions wayPointMarkerOptions = new MarkerOptions();
            wayPointMarkerOptions.position(wayPoint);
            wayPointMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(wayPointBitmap));
            wayPointMarkerOptions.title(info.LocationName);
            mMap.addMarker(wayPointMarkerOptions);
            builder.include(wayPointMarkerOptions.getPosition());
        }

        /*Destination*/
        if(!mGroup.Latitude.isEmpty()) {
            // Unparsable destination strings drop only the destination marker; the rest still
            // draws.
            try {
                double nLat = Double.parseDouble(mGroup.Latitude);
                double nLng = Double.parseDouble(mGroup.Longtitude);
                LatLng point = new LatLng(nLat, nLng);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(point);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(destinationBitmap));
                markerOptions.title(mGroup.DestName);
                mMap.addMarker(markerOptions);
                builder.include(point);
            }catch (Exception e){

            }
        }


        // build needs at least one point; the current location is always among them here, because
        // this runs only after a route request, which requires mLastLocation.
        LatLngBounds bounds = builder.build();
        int padding = 150; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }

    /**
     * Returning false keeps the default behaviour of the "my location" button.
     * */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * 定位目的地工作
     * */
    private class GetLocationInfoTask extends AsyncTask<SendData,Void, ReceiveData> {

        @Override
        protected ReceiveData doInBackground(SendData... values) {
            // The result is null when no reply arrives or the text is not JSON. A parsed reply
            // keeps GroupData null unless status is "1" and error is 0.
            ReceiveData receiveData = null;
            //取得連線資料
            HashMap<String,String> dataMap = new HashMap<String,String>();
            dataMap.put("v", Tool.getTodayMd5Code());
            dataMap.put("mid",values[0].Mid);
            dataMap.put("Search", values[0].GDestName);
            dataMap.put("Type", "1");
            dataMap.put("action", "AddtoGEO");
            dataMap.put("token", values[0].SmsToken);
            String jsonString = Tool.sendHttpPostAndGetData(dataMap,
                    "http://203.0.113.10/api/api.php");// 連接伺服器，取得回傳資料
            if (jsonString != null) {
                try {
                    //JSON解析
                    JSONObject jsonObject = new JSONObject(jsonString);
                    receiveData = new ReceiveData();
                    receiveData.Status = jsonObject.getString("status");
                    receiveData.Message = jsonObject.getString("message");
                    receiveData.Error = Integer.valueOf(jsonObject.getString("error"));

                    //成功取得目的地座標
                    if(receiveData.Status.equals("1") &&
                            receiveData.Error == 0){

                        Group group = new Group();
                        // The coordinates stay strings here and are parsed on the main thread in
                        // onPostExecute.
                        group.Latitude = jsonObject.getString("Lat");
                        group.Longtitude = jsonObject.getString("Long");
                        group.DestName = values[0].GDestName;
                        receiveData.GroupData = group;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return receiveData;
        }

        @Override
        protected void onPostExecute(ReceiveData result) {
            // A missing reply and a reply without coordinates show the same alert.
            if(result == null){
                AlertStation.setAlertDialog(mContext,30);
            }else{

                if(result.GroupData == null) {
                    //查無此資料
                    AlertStation.setAlertDialog(mContext, 30);
                }else{
                    // Swaps the destination banner for the waypoint and destination buttons so the
                    // user can choose what the found place becomes.
                    mShowDestinationLayout.setVisibility(View.INVISIBLE);
                    mSetLocationLayout.setVisibility(View.VISIBLE);
                    Info info = new Info();
                    info.LocationName = result.GroupData.DestName;
                    info.Latitude = Double.parseDouble(result.GroupData.Latitude);
                    info.Longtitude = Double.parseDouble(result.GroupData.Longtitude);
                    //暫存Destination資訊
                    mTmpDestination = info;
                    //搜尋目的地
                    LatLng destinationPoint = new LatLng(info.Latitude, info.Longtitude);
                    // This untitled marker lasts until the next markAllMarkers clears the map, and
                    // tapping it never opens the waypoint dialog.
                    mMap.addMarker(new MarkerOptions().position(destinationPoint));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destinationPoint, 15));
                }

            }
            // Cleared on every path, so the next Enter can start a new search.
            mIsSearchingLocation = false;
            super.onPostExecute(result);
        }

    }

    /**
     * 用於獲取廣播資料的內部類
     * */
    class MyReceiver extends BroadcastReceiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action other than the notification one goes through the same branch and
            // handles whichever of LastLocation, GroupData and MemberListData are present, so one
            // broadcast can carry several of them.
            Bundle bundle = intent.getExtras();
            /*NotificationStatus*/
            if(intent.getAction().equals("GetDestinationOrWayPointChangeInfo")){
                //組隊團員訊息
                String sNotifiedGid = intent.getStringExtra("Gid");
                // Notifications for other groups are ignored.
                if(sNotifiedGid.equals(sGid)){
                    String notifyStatus = intent.getStringExtra("NotificationStatus");
                    String notifyMsg = intent.getStringExtra("NotificationMsg");
                    showNotification(notifyStatus, notifyMsg);
                }
            }else{
                /*LastLocation*/
                Location location = (Location) bundle.get("LastLocation");
                if (location != null) {
                    mLastLocation = location;
                    /*重畫線*/
                    mIsGetCurrentLocation = true;
                    //將地圖移動到現在位置
                    LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    /*重新整理畫面*/
                    drawDirection();
                }

                /*Set ToolBar*/
                Group groupData = (Group) bundle.get("GroupData");
                if (groupData != null) {/*更新toolbar*/
                    mGroup = groupData;
                }

                // Redraws only when the destination name differs from the previous broadcast's;
                // null names become empty so equals can run. E.g. "" followed by "Park" calls
                // drawDirection, while "Park" followed by "Park" does not.
                if(mGroup != null && mTmpGroup != null){
                    if(mGroup.DestName == null) mGroup.DestName = "";
                    if(mTmpGroup.DestName == null) mTmpGroup.DestName = "";

                    if(!mGroup.DestName.equals(mTmpGroup.DestName)){
                        drawDirection();
                    }
                    mTmpGroup = mGroup;
                }

                /*MemberList*/
                if(mMemberMarkerMap == null)
                    mMemberMarkerMap = new HashMap<String, MarkerOptions>();
                ArrayList<Member> list = (ArrayList<Member>) bundle.get("MemberListData");
                if (list != null) {
                    Bitmap memberBitmap = Tool.decodeSampledBitmapFromResource(getResources(),
                            R.drawable.member_icon, 30, 30);
                    double nLatitude;
                    double nLongitude;
                    // Any member list re-arms route drawing; the route itself is redrawn on the
                    // next drawDirection call, from a location fix or a waypoint change below.
                    mIsRedrawLines = true;
                    for (Member member : list) {
                        //當前使用者的WayPoint有更新重畫
                        if (member.Mid.equals(sMid) && !sTmpWayPoint.equals(member.LocationName)) {
                            try {
                                Info info = new Info();
                                info.LocationName = member.LocationName;
                                info.Latitude = Double.parseDouble(member.Latitude);
                                info.Longtitude = Double.parseDouble(member.Longitude);
                                mWayPointList.clear();
                                mWayPointList.add(info);
                                mIsRedrawLines = true;
                                drawDirection();
                            } catch (Exception e) {
                                Log.e("Error", "數字轉型錯誤");
                            }

                        }else{

                            // Members with empty current coordinates get no marker.
                            if(!member.CurrentLatitude.isEmpty() && !member.CurrentLongitude.isEmpty()) {
                                try {
                                    // Existing options mean the member is already placed; they are
                                    // updated in place, so markAllMarkers redraws the member at
                                    // the new position.
                                    MarkerOptions options = mMemberMarkerMap.get(member.Mid);

                                    nLatitude = Double.parseDouble(member.CurrentLatitude);
                                    nLongitude = Double.parseDouble(member.CurrentLongitude);
                                    LatLng latLng = new LatLng(nLatitude, nLongitude);
                                    //現在Marker地圖上沒有此人的Marker
                                    if(options == null){
                                        MarkerOptions markerOptions = new MarkerOptions();
                                        markerOptions.position(latLng);
                                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(memberBitmap));
                                        markerOptions.title(member.Name);
                                        markerOptions.snippet("正前往 " + member.LocationName);
                                        mMemberMarkerMap.put(member.Mid,markerOptions);
                                        mMemberMarkers.put(member.Mid, mMap.addMarker(markerOptions));
                                        //移動地圖至指定人員
                                        if(sMemberId.equals(member.Mid)){
                                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
                                            sMemberId = "";
                                        }

                                    }else{
                                        //成員已經存在,更新現在位置座標值,並把地圖上的Marker移到新位置
                                        options.position(latLng);
                                        Marker marker = mMemberMarkers.get(member.Mid);
                                        // No live handle exists for entries that markAllMarkers
                                        // skipped, such as the current user's, so only the stored
                                        // options are updated.
                                        if(marker != null)
                                            marker.setPosition(latLng);
                                    }
                                } catch (Exception e) {
                                    Log.e("Error", "數字轉型錯誤");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 設定或更換目的地
     * */
    private class OnSettingDestinationClickListener implements View.OnClickListener {
        /**
         * Either ModeWaypoint or ModeDestination, fixed for each button when it is built.
         */
        private int nMode = 0;
        public static final int ModeDestination = 1;
        public static final int ModeWaypoint = 0;
        public OnSettingDestinationClickListener(int nMode){
            this.nMode = nMode;
        }
        @Override
        public void onClick(View v) {
            // Stays disabled until onDirectionTaskCompleted re-enables it, or only briefly when
            // the device is offline.
            v.setEnabled(false);
            if (Tool.checkNetworkStatus(mContext)) {
                GroupInfoTask task;
                mSetLocationLayout.setVisibility(View.GONE);
                // Ends the search state so drawDirection can show the banner and the route again.
                mIsSearchingDestination = false;
                mIsRedrawLines = true;
                // Any earlier waypoint is dropped; in waypoint mode the new one replaces it.
                mWayPointList.clear();
                switch (nMode){
                    case ModeWaypoint:
                        //將搜尋到的目的地加進WayPointList
                        mWayPointList.add(mTmpDestination);
                        drawDirection();
                        //加入一個WayPoint
                        task = new GroupInfoTask(mContext,null, 7);
                        SendData sendData = new SendData();
                        sendData.Action = "Group";
                        sendData.V = Tool.getTodayMd5Code();
                        sendData.Gid = mGroup.GID;
                        sendData.Mid = sMid;
                        sendData.MInfo = mTmpDestination;
                        sendData.SmsToken = sToken;
                        task.execute(sendData);
                        break;
                    case ModeDestination:
                        //使用者要將搜尋到的目的地，設置為目的地
                        Group modifyGroup = new Group();
                        modifyGroup.DestName = mTmpDestination.LocationName;
                        modifyGroup.Latitude = String.valueOf(mTmpDestination.Latitude);
                        modifyGroup.Longtitude = String.valueOf(mTmpDestination.Longtitude);
                        SendData modifyDestinationData = new SendData();
                        modifyDestinationData.Action = "Group";
                        modifyDestinationData.V = Tool.getTodayMd5Code();
                        modifyDestinationData.Gid = mGroup.GID;
                        modifyDestinationData.Mid = sMid;
                        modifyDestinationData.ModifyGroup = modifyGroup;
                        modifyDestinationData.SmsToken = sToken;
                        task = new GroupInfoTask(mContext, null, 8);
                        // With this activity as listener, the server's updated group arrives in
                        // onTaskCompleted, which replaces mGroup and redraws toward the new
                        // destination.
                        task.setListener((MapActivity) mContext);
                        task.execute(modifyDestinationData);
                        break;
                }
                // The search box is cleared in both modes.
                mSearchDestination.setText("");

            }else{
                AlertStation.setAlertDialog(mContext, 0);
                v.setEnabled(true);
            }
        }
    }

}
