/*
 * Shows a map where the user picks one location and returns it through the listener held by
 * EngageDigitalMessagingMaps. onCreate styles the toolbar and send button from the singleton's
 * values, which build filled in, and requests the map asynchronously; onMapReady then wires the
 * click handlers, asks for fine location permission, and places a marker at the device's last
 * location or restores one saved across recreation. The marker field is the shared selection: map
 * taps, the Places autocomplete result, the location fix after the settings dialog and the
 * my-location button each replace it. sendAddress packs its title and coordinates into an Intent,
 * calls the listener and finishes. The settings prompt must run before onActivityResult requests
 * updates, because it creates the request reused there.
 */
package com.ixlevan.edmessagingmapssdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;
import java.util.List;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set in onMapReady; null until the asynchronous map load finishes.
     */
    private GoogleMap map;
    /**
     * The current selection, which sendAddress sends and onSaveInstanceState saves.
     */
    private Marker marker;
    /**
     * Bundle keys for saving the marker across recreation; onCreate restores only when both are
     * present.
     */
    private static final String KEY_LOCATION = "rc_location";
    private static final String KEY_ADDRESS = "rc_address";
    /**
     * Restored values, consumed once: onMapReady re-adds the marker from them and the first
     * getAndCompareLocations callback clears them.
     */
    private LatLng lastKnownLocation;
    private String lastKnownTitle;
    private EngageDigitalMessagingMaps engageDigitalMessagingMaps;
    /**
     * Kept so a repeated no-connection message cancels the earlier toast instead of queuing behind
     * it.
     */
    private Toast mToast;
    private MenuItem searchMenuItem;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Built in displayLocationSettingsRequest and reused in onActivityResult, so the settings
     * check has to run before updates are requested.
     */
    private LocationRequest locationRequest;
    /**
     * Kept so onDestroy can stop updates that the first fix has not already ended.
     */
    private LocationCallback locationCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // The map and location APIs used below come from Google Play services; without them the
        // activity is finished.
        if (!RcUtils.isGooglePlayServicesAvailable(this)) {
            finish();
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(MapsActivity.this);

        // Both keys must be present, and onSaveInstanceState writes them only when a marker
        // exists. A null title still stores its key, but onMapReady then skips the restore.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LOCATION) && savedInstanceState.containsKey(KEY_ADDRESS)) {
            lastKnownLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            lastKnownTitle = savedInstanceState.getString(KEY_ADDRESS);
        }

        engageDigitalMessagingMaps = EngageDigitalMessagingMaps.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(engageDigitalMessagingMaps.getNavigationBarBackgroundColor());

        // Customize button back color
        Drawable navBackButton = toolbar.getNavigationIcon();
        if (navBackButton != null) {
            navBackButton.setTint(engageDigitalMessagingMaps.getNavigationBarBackIconColor());
        }

        TextView toolbarText = toolbar.findViewById(R.id.custom_title_text);
        customizeTitleToolBar(toolbarText);

        // Places is set up only for a key of exactly 39 characters; onCreateOptionsMenu uses the
        // same test to show the search item, so search is offered only when Places was initialized
        // here.
        String apiKey = engageDigitalMessagingMaps.getMapsApiKey();
        if (apiKey != null && apiKey.length() == 39) {
            if (!Places.isInitialized()) {
                Places.initialize(getApplicationContext(), apiKey);
            }
            Places.createClient(this);
        }

        // getMapAsync returns at once; all map-dependent setup waits for onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        final FloatingActionButton sendButton = findViewById(R.id.autocomplete_save_button);
        customizeSendButton(sendButton);

    }

    private void customizeTitleToolBar(TextView toolbarText) {
        toolbarText.setText(engageDigitalMessagingMaps.getNavigationBarTitleText());
        // The size from build is already in pixels, so the PX unit keeps it from being scaled
        // again.
        toolbarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, engageDigitalMessagingMaps.getNavigationBarTitleSize());
        toolbarText.setTextColor(engageDigitalMessagingMaps.getNavigationBarTitleColor());
        // A null font leaves the typeface from the layout.
        if (engageDigitalMessagingMaps.getNavigationBarTitleFont() != null && toolbarText.getTypeface() != engageDigitalMessagingMaps.getNavigationBarTitleFont()) {
            toolbarText.setTypeface(engageDigitalMessagingMaps.getNavigationBarTitleFont());
        }
    }

    private void customizeSendButton(FloatingActionButton sendButton) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sendButton.setBackgroundTintList(ColorStateList.valueOf(engageDigitalMessagingMaps.getSendButtonBackgroundColor()));
        } else {
            ViewCompat.setBackgroundTintList(sendButton, ColorStateList.valueOf(engageDigitalMessagingMaps.getSendButtonBackgroundColor()));
        }
        // If the configured drawable id does not exist, setImageResource throws NotFoundException
        // and the bundled icon is used instead.
        try {
            sendButton.setImageResource(engageDigitalMessagingMaps.getSendButtonIcon());
        } catch (Resources.NotFoundException notFoundException) {
            sendButton.setImageResource(R.drawable.rc_maps_send_button);
        }
        // Tints the icon with the configured icon color.
        sendButton.setColorFilter(engageDigitalMessagingMaps.getSendButtonIconColor());
        sendButton.setOnClickListener(this::sendAddress);
    }

    private boolean isNetworkAvailable() {
        return RcUtils.checkInternetConnection(this);
    }

    /**
     * Checks in order for a connection and then a selected marker; each failure shows a toast and
     * leaves the screen open.
     */
    private void sendAddress(View view) {

        if (!isNetworkAvailable()) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(this, getResources().getString(R.string.rc_no_connection_error), Toast.LENGTH_SHORT);
            mToast.show();
            return;
        }

        if (marker == null) {
            Toast.makeText(this, getResources().getString(R.string.rc_send_location_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Retries the address lookup when the marker has no title, so the sent rc_address carries
        // one if the lookup now succeeds.
        if (marker != null && (marker.getTitle() == null || marker.getTitle().length() == 0)  && RcUtils.checkInternetConnection(this)) {
            String address = RcUtils.getAddressFromLocation(marker.getPosition().latitude,
                    marker.getPosition().longitude, getBaseContext());
            marker.setTitle(address);
        }

        // Stops a second tap from sending twice before finish takes effect.
        view.setClickable(false);

        // Bounds built from a single point collapse to that point, so both corner latitudes equal
        // the marker latitude; a marker at 48.85, 2.35 gives 48.85 for both rc_south_west_latitude
        // and rc_north_east_latitude.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(marker.getPosition());
        LatLngBounds latLngBounds = builder.build();

        Intent data = new Intent();
        data.putExtra("rc_address", marker.getTitle());
        data.putExtra("rc_latitude", marker.getPosition().latitude);
        data.putExtra("rc_longitude", marker.getPosition().longitude);
        data.putExtra("rc_south_west_latitude", latLngBounds.southwest.latitude);
        data.putExtra("rc_north_east_latitude", latLngBounds.northeast.latitude);
        // The listener receives the Intent directly; it is not set as the activity result.
        engageDigitalMessagingMaps.getMapsListener().sendLocationMessage(data);
        finish();
    }

    /**
     * The lint permission check is suppressed here. The my-location layer is turned on only with
     * the permission, which is requested in checkLocationPermissions.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {

        this.map = map;

        // Turns the layer on only if fine location is already granted; otherwise the permission
        // launcher turns it on after a grant.
        this.map.setMyLocationEnabled(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        this.map.getUiSettings().setMyLocationButtonEnabled(true);

        // getLastLocation answers asynchronously, so the restore block below runs before that
        // callback and still sees the saved location.
        checkLocationPermissions();
        mapsClick();
        markerClick();

        // After a recreation, the saved point gets its marker back and the camera zooms to it at
        // level 17.
        if (lastKnownLocation != null && lastKnownTitle != null) {
            if (marker!= null) {
                marker.remove();
            }
            this.marker = map.addMarker(new MarkerOptions().position(lastKnownLocation).title(lastKnownTitle));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 17));
        }

        // Returning true consumes the click, so the map does not run its own centering. With
        // location on, this handler drops every map overlay and the marker and then places a new
        // one at the last fix; with location off it asks the user to enable it.
        map.setOnMyLocationButtonClickListener(() -> {

            if (isLocationEnabled(MapsActivity.this)) {
                if (marker != null) {
                    map.clear();
                    marker = null;
                }
                getAndCompareLocations();
            } else {
                displayLocationSettingsRequest();
            }

            return true;
        });

    }

    /**
     * With the permission already granted it places the device marker at once; otherwise the
     * launcher's grant callback does that.
     */
    private void checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getAndCompareLocations();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @SuppressLint("MissingPermission")
    private void displayLocationSettingsRequest() {

        // A high-accuracy request with a 30 s interval and a 5 s fastest interval (milliseconds);
        // the same object drives the updates after the user accepts the dialog.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(MapsActivity.this);

        // Checks whether the device settings satisfy the request; a failure that carries a
        // resolution opens the system dialog.
        Task<LocationSettingsResponse> result = settingsClient.checkLocationSettings(locationSettingsRequest);

        result.addOnSuccessListener(MapsActivity.this, null);

        result.addOnFailureListener(MapsActivity.this, e -> {
            Log.i("TAG", "displayLocationSettingsRequest: " + e);
            // Only resolvable failures can prompt the user. The answer arrives in onActivityResult
            // under REQUEST_CHECK_SETTINGS.
            if (e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(MapsActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendException) {
                    // Ignore the error
                }
            }

        });
    }

    /**
     * Places a marker at the last known device location and zooms to 17, but only when no restored
     * location is pending. Otherwise, or when there is no last fix, it clears the restored values
     * so the next call can place one.
     */
    @SuppressLint("MissingPermission")
    private void getAndCompareLocations() {

        // Add a marker in actual location and move the camera
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    // that's called when the location manager has found a location
                    // and we're able to know the users position again

                    if (location != null && lastKnownLocation == null) {
                        map.moveCamera(CameraUpdateFactory.
                                newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 17));
                        String address = RcUtils.getAddressFromLocation(location.getLatitude(), location.getLongitude(), getBaseContext());
                        // Anchor (0.5, 0.9) centers the icon horizontally and puts the point 90%
                        // down the image on the location.
                        MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.9f);
                        markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
                        markerOptions.title(address);
                        marker = map.addMarker(markerOptions);
                    } else {
                        lastKnownLocation = null;
                        lastKnownTitle = null;
                    }
                });
    }

    /**
     * Reads the device-wide location switch, which is separate from the app's permission.
     */
    private boolean isLocationEnabled(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Each tap replaces the marker with a new one at the tapped point, keeping the current zoom.
     */
    private void mapsClick() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (marker != null) {
                    if (marker.getPosition() == latLng) {
                        return;
                    } else {
                        marker.remove();
                    }
                }
                addMarker(latLng.latitude, latLng.longitude);
            }
        });
    }

    /**
     * Fills a missing title on tap when online; returning false keeps the map's default
     * marker-click behavior, which shows the info window and centers the camera.
     */
    private void markerClick() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {
                if ((marker.getTitle() == null || marker.getTitle().length() == 0) && RcUtils.checkInternetConnection(getApplicationContext())) {
                    String address = RcUtils.getAddressFromLocation(marker.getPosition().latitude, marker.getPosition().longitude, getBaseContext());
                    marker.setTitle(address);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Takes the search entry as the first item of R.menu.menu.
        searchMenuItem = menu.getItem(0);
        searchMenuItem.setVisible(engageDigitalMessagingMaps.getMapsApiKey() != null && engageDigitalMessagingMaps.getMapsApiKey().length() == 39);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both handled items return false after acting; home finishes without calling the
        // listener, so nothing is sent.
        int menuId = item.getItemId();
        if (menuId == R.id.search) {
            startAutocompleteIntent();
            return false;
        } else if (menuId == android.R.id.home) {
            finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves only a selected marker, and its title may be null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (marker != null) {
            outState.putParcelable(KEY_LOCATION, marker.getPosition());
            outState.putString(KEY_ADDRESS, marker.getTitle());
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Re-enables search, which startAutocompleteIntent disables so the autocomplete screen cannot
     * be launched twice while it is open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (searchMenuItem != null) {
            searchMenuItem.setEnabled(true);
        }
    }

    private void startAutocompleteIntent() {

        if (searchMenuItem != null) {
            searchMenuItem.setEnabled(false);
        }

        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        List<Place.Field> fields = Arrays
                .asList(Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG, Place.Field.VIEWPORT);

        // Full-screen Places autocomplete with the configured hint; its result arrives in
        // startAutocomplete.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .setHint(engageDigitalMessagingMaps.getAutoCompleteHintText())
                .build(this);
        startAutocomplete.launch(intent);
    }

    /**
     * Registered in a field initializer because launchers must be registered before the activity
     * reaches STARTED. A denial leaves the map without a location marker and my-location layer.
     * After a recreation the result can come before the map, and onMapReady then turns the layer on.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (map != null) {
                        map.setMyLocationEnabled(true);
                    }
                    getAndCompareLocations();
                }
            }
    );

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1002;

    /**
     * A cancel or a missing Intent leaves the current marker. A chosen place replaces it with a
     * marker titled from its coordinates, at zoom 17.
     */
    private final ActivityResultLauncher<Intent> startAutocomplete = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent == null) {
                        return;
                    }

                    if (marker != null) {
                        marker.remove();
                    }

                    Place place = Autocomplete.getPlaceFromIntent(intent);
                    String placeAddress = RcUtils.getAddressFromLocation(place.getLatLng().latitude,
                            place.getLatLng().longitude, getBaseContext());
                    marker = map.addMarker( new MarkerOptions().position(place.getLatLng()).title(placeAddress));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 17));
                }
            });


    @SuppressLint("MissingPermission")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user accepted the settings change. Updates start with locationRequest; the first fix
        // replaces the marker and ends them, so a point chosen later stays. onDestroy ends them too.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {

                // The callback is kept in locationCallback for onDestroy; a null Looper delivers
                // results on the calling thread, here the main thread, so the map can be updated
                // directly.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(@NonNull LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        fusedLocationClient.removeLocationUpdates(this);
                        if (marker != null) {
                            marker.remove();
                            marker = null;
                        }
                        addMarker(locationResult.getLastLocation().getLatitude(),
                                locationResult.getLastLocation().getLongitude());
                    }
                }, null);

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Null when the settings dialog was never accepted, in which case no updates were
        // requested.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    /**
     * Adds a marker without removing the previous one, so both callers remove it first; the camera
     * moves to the point but keeps the current zoom, so zoom 12 stays 12.
     */
    void addMarker(double lat, double lng) {
        String address = RcUtils.getAddressFromLocation(lat, lng, getBaseContext());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(lat, lng));
        markerOptions.title(address);
        marker = map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lng), map.getCameraPosition().zoom));
    }

}
