package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location callback.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
