/*
 * Callback interface that receives a list of map coordinates.
 */
package com.galrovel.gcd3000.listener;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface OnDirectionTaskCompleted {
    void onDirectionTaskCompleted(List<LatLng> routes);
}
