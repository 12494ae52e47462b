/*
 * Stand-in for Google Play services' marker: a point and a title on the map that holds it.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private final View mapView;
    private final LatLng position;
    private String title;

    public Marker(List<Marker> markers, View mapView, MarkerOptions options) {
        this.markers = markers;
        this.mapView = mapView;
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        mapView.invalidate();
    }

    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }
}
