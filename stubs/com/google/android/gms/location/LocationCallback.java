/*
 * Stand-in for Google Play services' location callback.
 */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
