/*
 * Stand-in for Google's Places SDK client; the picker calls none of its requests.
 */
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
