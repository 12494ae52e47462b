/*
 * Stand-in for Google Play services' map UI settings: only the my-location button's flag.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.showMyLocationButton();
    }
}
