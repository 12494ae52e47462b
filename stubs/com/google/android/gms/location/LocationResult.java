package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location result: one fix from Android's LocationManager.
 */
public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
