/*
 * Thin static pass-throughs that forward permission checks, runtime permission requests and
 * flagged broadcast receiver registration to the given activity, returning whatever the activity
 * returns. Each overload takes one concrete activity type, so a call such as
 * registerReceiver(this, ...) from MapActivity is matched to its overload at compile time. The
 * helper keeps no state and needs no order of calls. MapActivity uses the flagged registerReceiver
 * only behind a check for TIRAMISU or later and calls the two-argument form itself otherwise.
 */
package com.galrovel.gcd3000.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.galrovel.gcd3000.galrovel.activity.BTUpload;
import com.galrovel.gcd3000.galrovel.activity.MapsActivity;
import com.galrovel.gcd3000.galrovel.cover.activity.CoverPowerActivity;
import com.galrovel.gcd3000.galrovel.cover.activity.CoverSearchHP9Activity;
import com.galrovel.gcd3000.galrovel.cover.activity.CoverUpdateActivity;
import com.galrovel.gcd3000.galrovel.cover.activity.CoverUpdateHP9Activity;
import com.galrovel.gcd3000.galrovel.cover.activity.NetworkStatusActivity;
import com.galrovel.gcd3000.galrovel.cover.activity.UpdateModeActivity;

/**
 * Static wrappers for permission checks, permission requests and receiver registration.
 * Callers do their own SDK version checks.
 */
public final class ApiCompatHelper {

    /**
     * Returns the activity's own check result unchanged, to be compared with the PackageManager
     * grant constants such as PERMISSION_GRANTED.
     */
    public static int checkSelfPermission(MainActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int checkSelfPermission(MapsActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int checkSelfPermission(CoverSearchHP9Activity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int checkSelfPermission(CoverUpdateActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int checkSelfPermission(CoverUpdateHP9Activity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * Forwards the three-argument registerReceiver, whose flags value (MapActivity passes
     * RECEIVER_NOT_EXPORTED) decides whether other apps may send to the receiver; the returned
     * Intent is the current sticky broadcast matching the filter, or null when there is none.
     */
    public static Intent registerReceiver(AddNewFeedActivity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * The remaining registerReceiver overloads differ only in the activity type taken and behave
     * the same way.
     */
    public static Intent registerReceiver(MainActivity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(MapActivity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(BTUpload context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(CoverPowerActivity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(CoverSearchHP9Activity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(CoverUpdateActivity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(CoverUpdateHP9Activity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(NetworkStatusActivity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(UpdateModeActivity context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * Only starts the asynchronous permission request; the outcome reaches the activity later
     * through onRequestPermissionsResult with the same requestCode, not as a return value.
     */
    public static void requestPermissions(MainActivity context, String[] permission, int requestCode) {
        context.requestPermissions(permission, requestCode);
    }

    public static void requestPermissions(MapsActivity context, String[] permission, int requestCode) {
        context.requestPermissions(permission, requestCode);
    }

    public static void requestPermissions(CoverSearchHP9Activity context, String[] permission, int requestCode) {
        context.requestPermissions(permission, requestCode);
    }

    public static void requestPermissions(CoverUpdateActivity context, String[] permission, int requestCode) {
        context.requestPermissions(permission, requestCode);
    }

    public static void requestPermissions(CoverUpdateHP9Activity context, String[] permission, int requestCode) {
        context.requestPermissions(permission, requestCode);
    }
}
