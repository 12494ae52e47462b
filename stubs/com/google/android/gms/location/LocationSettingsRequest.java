/*
 * Stand-in for Google Play services' location settings request. The stand-in settings check
 * asks only whether location is on, so the request holds nothing.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
