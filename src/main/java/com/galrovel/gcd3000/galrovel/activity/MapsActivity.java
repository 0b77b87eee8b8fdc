/*
 * Lets the user pick a point on a map. Each resume runs the location permission check unless a
 * request is already open. Once permission is settled, start() checks the network, hands this
 * activity to LocationUtil, starts location updates or opens the location settings, and sets up
 * the map fragment once. The first location fix centres the camera and places a marker there. Each
 * tap replaces the marker and stores the point in the static clickPosition. The Next button opens
 * TypeActivity only when the network is up and onMapReady has run. onPause stops location updates
 * if start() began them.
 */
package com.galrovel.gcd3000.galrovel.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.MyActivity;
import com.galrovel.gcd3000.galrovel.canny.LocationUtil;
import com.galrovel.gcd3000.galrovel.canny.listener.MapLocationListener;
import com.galrovel.gcd3000.galrovel.widgets.Log;
import com.galrovel.gcd3000.util.Tool;

/**
 * An activity that displays a Google map with a marker (pin) to indicate a particular location.
 */
public class MapsActivity extends MyActivity implements OnMapReadyCallback, MapLocationListener {
    String TAG = this.getClass().getSimpleName();

    /**
     * Lets onRequestPermissionsResult pick out the answer to its own permission request.
     */
    private static final int REQUEST_CODE = 1001;

    private Button mBtnNext;
    /**
     * Taken from getMap() in start(). Used for tap handling and markers, while googleMap, set in
     * onMapReady, moves the camera.
     */
    private GoogleMap mMap;
    private ImageButton mBtnBack = null;
    /**
     * Set only by onMapReady; until then the Next button does nothing.
     */
    private boolean isMapReady;
    /**
     * Static, so the last chosen point stays readable from other classes after this screen closes.
     * Only showMarker sets it.
     */
    public static LatLng clickPosition;
    private LatLng currentPosition;
    GoogleMap googleMap;
    /**
     * Zoom level used for the one automatic camera move.
     */
    int zoom = 16;
    /**
     * True only when start() actually started the location service, so onPause stops only what was
     * started.
     */
    boolean isGetGoogleService;

    /**
     * Cleared only once googleMap exists. Fixes that arrive before the map is ready therefore do
     * not use up the first automatic centring.
     */
    boolean firstTime = true;
    private AlertDialog permissionNotify = null;
    /**
     * Set while a permission request is open. It keeps onResume and onCheckPermission from asking
     * again.
     */
    private boolean isPermissionsFlow = false;

    /**
     * One listener serves both buttons and switches on the view id.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnNext:
                    // The network is checked again at tap time, because it may have dropped since
                    // start() ran.
                    if (!Tool.checkNetworkStatus(MapsActivity.this)) {
                        Toast.makeText(MapsActivity.this, R.string.open_network, Toast.LENGTH_SHORT).show();
                    } else {
                        if (isMapReady) {
                            startActivity(new Intent(getApplicationContext(), TypeActivity.class));
                        }
                    }
                    break;

                case R.id.btnBack:
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        isMapReady = false;
        findUI();

    }

    public void onStart() {
        super.onStart();
        Log.v(TAG, "===MAP  onStart===");


    }

    public void onStop() {
        super.onStop();
        Log.v(TAG, "===MAP  onStop===");

    }


    /**
     * Reached only through checkPermission, so the map's my-location layer is enabled only after
     * location permission is settled.
     */
    private void start() {
        isGetGoogleService = false;
        if (!Tool.checkNetworkStatus(MapsActivity.this)) {
            Toast.makeText(MapsActivity.this, R.string.open_network, Toast.LENGTH_SHORT).show();
        } else {
            // Passes this activity to LocationUtil, which calls back into onUpdateLocation and
            // onCheckPermission.
            LocationUtil.getLocUtil().setActivity(this, this);
            if (LocationUtil.isEnabled()) {
                isGetGoogleService = true;
                LocationUtil.startLocationService();
            } else {
                // With location off, the settings screen is opened instead. isGetGoogleService
                // stays false, so onPause has nothing to stop.
                LocationUtil.openLocationSetting(this, 0);
            }

            // The map is set up on the first successful start() only; later resumes keep the
            // existing listener and settings.
            if (mMap == null) {
                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.maps);
                mapFragment.getMapAsync(this);
                // getMap() returns synchronously so the tap listener can be attached now.
                // getMapAsync above delivers googleMap later through onMapReady.
                mMap = mapFragment.getMap();
                mMap.setOnMapClickListener(mapClickListener);
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "===MAP  onResume===");

        // Skips the check while a request is open, so the resume that follows the system dialog
        // does not ask again.
        if (!isPermissionsFlow){
            checkPermission();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.v(TAG, "===Map ready===");
        isMapReady = true;
        this.googleMap = googleMap;
    }

    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            // Shows the tapped latitude and longitude before the marker moves there.
            Toast.makeText(MapsActivity.this, "點擊位置 \n緯度：" + point.latitude + "\n經度：" + point.longitude, Toast.LENGTH_SHORT).show();

            showMarker(point);
        }
    };

    private void showMarker(LatLng currentLatLng) {
        // Clearing the map first keeps at most one marker on it.
        mMap.clear();
        clickPosition = currentLatLng;
        mMap.addMarker(new MarkerOptions()
                .position(currentLatLng));

        Log.v(TAG, "  point   lat " + currentLatLng.latitude + " long " + currentLatLng.longitude);
    }
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "===MAP  onPause===");
        // Pairs with startLocationService in start(), so updates stop while the screen is not in
        // front.
        if (isGetGoogleService) {
            LocationUtil.stopLocationService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "===MAP  onDestroy===");
        // Closes a dialog that is still showing, so it does not outlive the activity's window.
        dismissPermissionNotify();
    }

    private void findUI() {
        mBtnNext = findViewById(R.id.btnNext);
        mBtnNext.setOnClickListener(btnClickListener);

        mBtnBack = findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(btnClickListener);

    }

    @Override
    public void onCheckPermission(String[] permissions) {
        // The permission list passed in is not used; the same check as onResume runs, unless a
        // request is open.
        if (!isPermissionsFlow) {
            checkPermission();
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        if (location != null) {
            currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
            // Moves the camera only once. Later fixes just update currentPosition and leave the
            // camera and marker alone.
            if (firstTime) {
                if (googleMap != null) {
                    Log.v(TAG, "第一次自動設定位置");
                    firstTime = false;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(currentPosition.latitude, currentPosition.longitude), zoom);
                    googleMap.moveCamera(cu);
                    showMarker(currentPosition);
                }
            }
            Log.v(TAG, "  currentPosition   lat " + currentPosition.latitude + " long " + currentPosition.longitude);
        } else {
            // A null location only shows a toast; currentPosition keeps its previous value.
            Toast.makeText(MapsActivity.this, R.string.unavailable_location, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 顯示權限通知dialog
     *
     * @param title          dialog title
     * @param message        dialog message
     * @param confirmBtnText 確定按鈕文字
     */
    private void displayDialogOfPermissionNotify(String title, String message, String confirmBtnText) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(title);
        ab.setMessage(message);
        // Not cancelable, so the only way out is the button, which also closes the activity.
        ab.setCancelable(false);
        ab.setPositiveButton(confirmBtnText, ((dialog, which) -> {
            dialog.dismiss();
            finish();
        }));
        // Dismisses any dialog already showing before the new one replaces it, so at most one is
        // on screen.
        if (this.permissionNotify != null && this.permissionNotify.isShowing()) {
            this.permissionNotify.dismiss();
        }
        this.permissionNotify = ab.create();
        this.permissionNotify.show();
    }

    /**
     * 關閉權限通知dialog
     */
    private void dismissPermissionNotify() {
        if (this.permissionNotify != null && this.permissionNotify.isShowing()) {
            this.permissionNotify.dismiss();
        }
    }

    /**
     * 檢查權限
     */
    private void checkPermission(){
        // Runtime location permission is requested on API 23 (M) and above, when neither fine nor
        // coarse is granted; coarse alone is enough. Below that, start() runs directly. While a
        // request is open, isPermissionsFlow is set, so the resume that follows the system dialog
        // does not request again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isPermissionsFlow = true;
                // Request the permission
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
                return;
            }
        }
        start();
    }

    /**
     * On a refusal (fine alone may be refused, as coarse is enough), a non-cancelable dialog is
     * shown whose button closes the activity. isPermissionsFlow stays set, so no further request
     * is made. Otherwise the flag is cleared, also for an interrupted request with no results, and
     * start() or a new request then runs through the next checkPermission call from onResume or
     * onCheckPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            Log.v(TAG, "REQUEST_CODE: 1001 ,權限長度: " + grantResults.length);
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    Log.v(TAG, "權限名稱: " + permissions[i]);
                    Log.v(TAG, "同意狀態: " + grantResults[i]);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && !Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        //定位權限被拒絕
                        displayDialogOfPermissionNotify(getString(R.string.string_maps_dialog_title_app_name)
                                , getString(R.string.string_maps_dialog_msg_not_location_permission)
                                , getString(R.string.string_maps_dialog_btn_confirm));
                        return;
                    }
                }
            }
            isPermissionsFlow = false;
        }
    }
}
