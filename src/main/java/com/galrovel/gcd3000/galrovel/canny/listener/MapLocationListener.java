/*
 * Callbacks for a new Location and for an array of permission names.
 */
package com.galrovel.gcd3000.galrovel.canny.listener;

import android.location.Location;

public interface MapLocationListener {
    void onUpdateLocation(Location location);

    void onCheckPermission(String[] permissions);
}
