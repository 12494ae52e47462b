/*
 * Stand-in for Google Play services' answer that the location settings fit.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
