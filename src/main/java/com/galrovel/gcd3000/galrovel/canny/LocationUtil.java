/*
 * Tracks the device location through both the GPS and network providers and passes each fix to a
 * MapLocationListener. All working state is static: setActivity stores the activity, the listener
 * and the system LocationManager. setActivity must run before isEnabled, startLocationService or
 * stopLocationService, since they use that manager directly. startLocationService registers one
 * shared listener with both providers, and its callbacks forward locations or permission requests;
 * stopLocationService unregisters it.
 */
package com.galrovel.gcd3000.galrovel.canny;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.galrovel.gcd3000.galrovel.canny.listener.MapLocationListener;
import com.galrovel.gcd3000.galrovel.widgets.Log;

public class LocationUtil {

    String TAG = this.getClass().getSimpleName();
    private static LocationManager mLocationManager;
    private static LocationUtil locationUtil;
    /**
     * A later setActivity call replaces this listener, so only the most recent one is notified.
     */
    private static MapLocationListener mapListener;

    /**
     * Minimum time between updates in milliseconds, 30000, used for both providers.
     */
    private static final long refreshTime = 30*1000; // 30秒

    private static Context mContext;


    private LocationUtil() {
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static LocationUtil getLocUtil() {
        if (locationUtil == null)
            locationUtil = new LocationUtil();
        return locationUtil;
    }


    /**
     * Each call overwrites the static context, listener and manager, so they follow the latest
     * activity.
     */
    public void setActivity(Activity activity, MapLocationListener activityContext) {
        mapListener = activityContext;
        mContext = activity;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Returns true when either provider is enabled, checking network before GPS, and false only
     * when both are off.
     */
    public static boolean isEnabled() {
        // check network is enable
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        // check gps is enable
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    public static void startLocationService() {
        // On Android 12 and later, fine or coarse permission must be granted. If both are missing,
        // the pair is handed to the listener to request and no updates are registered. Below that
        // level no check is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mapListener.onCheckPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                return;
            }
        }

        // A minimum distance of 0 means updates are limited by time alone. The same listener
        // object is registered for both providers, so fixes from either arrive in
        // onLocationChanged.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, refreshTime, 0, mLocationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, refreshTime, 0, mLocationListener);
    }

    public static void stopLocationService() {
        // Removing the single shared listener cancels its registrations with both providers.
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * When the user returns from the system location settings screen, the result goes to the
     * activity's onActivityResult with this requestCode.
     */
    public static void openLocationSetting(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Declared static, so it holds no outer instance; its callbacks read the static listener and
     * context at the moment they fire.
     */
    private static final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes are only logged, and values outside the three cases are ignored.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.v("LocationUtil", "GPS狀態可見");
                    break;

                case LocationProvider.OUT_OF_SERVICE:
                    Log.v("LocationUtil", "GPS狀態為服務區外");
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.v("LocationUtil", "GPS暫停服務");
                    break;
            }
        }

        /*位置發生改變*/
        @Override
        public void onLocationChanged(Location location) {
            Log.v("LocationUtil", "onLocationChanged");
            mapListener.onUpdateLocation(location);
        }
        /*GPS_PROVIDER可見*/
        @Override
        public void onProviderEnabled(String provider) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // As in startLocationService, this check stops only when both permissions are
                // missing. Either one alone is enough to continue.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mapListener.onCheckPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                    return;
                }
            }
            Log.v("LocationUtil", "onProviderEnabled");

            // Returns the provider's most recent cached fix, which is null if it has none; the
            // value is forwarded unchanged.
            Location location = mLocationManager.getLastKnownLocation(provider);
            mapListener.onUpdateLocation(location);
        }
        /*GPS_PROVIDER不可見*/
        @Override
        public void onProviderDisabled(String provider) {
            Log.v("LocationUtil", "onProviderDisabled");
        }
    };
}
