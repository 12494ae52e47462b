package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' answer that the location settings fit.
 */
public class LocationSettingsResponse {
}
