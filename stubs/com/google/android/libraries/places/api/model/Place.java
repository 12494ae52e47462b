/*
 * Stand-in for Google's Places SDK place: the point that the stand-in search found.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field {
        ADDRESS_COMPONENTS, LAT_LNG, VIEWPORT
    }

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
