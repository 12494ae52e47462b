/*
 * Stand-in for Google Play services' marker options.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /**
     * The stand-in draws a dot centred on the position, so there is no icon point to anchor.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
