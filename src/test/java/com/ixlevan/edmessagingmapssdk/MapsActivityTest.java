/*
 * Drives MapsActivity under Robolectric the way a host app opens it. Each test configures the
 * EngageDigitalMessagingMaps singleton, calls build on a host activity, and starts the Intent that
 * build launched. GeocoderBackend replaces the geocoder, and every address it gives is the point's
 * coordinates formatted by addressOf, so a marker's title can be checked against the marker's own
 * position. Location fixes, location on/off, connectivity and permissions are set through
 * Robolectric shadows, and the picker's private marker and map fields are read by reflection.
 * setUp clears the singleton and places one GPS fix, so every test starts from the same state.
 */
package com.ixlevan.edmessagingmapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The picker's jobs, opened the way a host app opens it. The host's side (positions, location
 * on/off, network, geocoder, permission and settings answers) is played with shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapsActivityTest.GeocoderBackend.class)
public class MapsActivityTest {

    /** The geocoding backend: every point has an address while it is up; one place is known. */
    @Implements(Geocoder.class)
    public static class GeocoderBackend {

        /**
         * Static, so a test can switch it before the activity exists; setUp sets it back to false
         * so one test's value is not seen by the next.
         */
        static boolean down;

        /**
         * Replaces Geocoder.getFromLocation for every Geocoder built during these tests. While
         * down it throws IOException; otherwise it returns one Address whose first line is
         * addressOf the point, so 48.8566, 2.3522 gives "48.8566, 2.3522".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (down) {
                throw new IOException("geocoder down");
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, addressOf(latitude, longitude));
            return Collections.singletonList(address);
        }

        /**
         * Forward lookup knows one name only. Exactly "Eiffel Tower" gives one Address at 48.8584,
         * 2.2945, and any other name gives an empty list.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(48.8584);
            address.setLongitude(2.2945);
            return name.equals("Eiffel Tower") ? Collections.singletonList(address) : Collections.emptyList();
        }
    }

    /**
     * Rounds to four decimals in the US locale, so the separator is a dot whatever the device
     * locale is. assertMarkerAt compares marker titles against this text.
     */
    private static String addressOf(double latitude, double longitude) {
        return String.format(Locale.US, "%.4f, %.4f", latitude, longitude);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests place last known fixes, switch location on or off and simulate new fixes through this
     * shadow.
     */
    private final ShadowLocationManager location = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Set by open. Tests use it later to recreate or destroy the activity under test.
     */
    private ActivityController<MapsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Sets the private static engageDigitalMessagingMaps field to null before each test, so a
        // configuration made through getInstance in one test is not carried into the next.
        Field instance = EngageDigitalMessagingMaps.class.getDeclaredField("engageDigitalMessagingMaps");
        instance.setAccessible(true);
        instance.set(null, null);
        GeocoderBackend.down = false;
        // Every test starts with a GPS fix at 48.8566, 2.3522; tests that grant permission expect
        // the first marker there.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.8566, 2.3522));
    }

    /**
     * Stamps the fix with the current wall time and elapsed-realtime clock. The location stub's
     * getLastLocation keeps the newest fix by getTime, so a fix made later replaces an earlier
     * one.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Grants fine location to the application. Call it before open when the picker should find the
     * permission already given and skip asking.
     */
    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** build(host) as a host app calls it, then the MapsActivity that it started. */
    private MapsActivity open(Activity host, EngageDigitalMessagingMaps maps) {
        maps.build(host);
        // Takes the Intent that build started from the host's started-activity queue, then takes
        // the new MapsActivity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MapsActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Runs work posted to the main looper, so whatever the activity queued during startup has
        // happened before the test reads its state.
        idle();
        return controller.get();
    }

    private MapsActivity open(EngageDigitalMessagingMaps maps) {
        // Uses a plain Robolectric activity as host when the test does not check what the host
        // receives.
        return open(Robolectric.setupActivity(Activity.class), maps);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private MapsActivity field by reflection. The name must match the declared field, or
     * NoSuchFieldException fails the test.
     */
    private static Object field(MapsActivity activity, String name) throws Exception {
        Field field = MapsActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static Marker marker(MapsActivity activity) throws Exception {
        return (Marker) field(activity, "marker");
    }

    private static float zoom(MapsActivity activity) throws Exception {
        return ((GoogleMap) field(activity, "map")).getCameraPosition().zoom;
    }

    private static ViewGroup mapView(MapsActivity activity) {
        // The map fragment's root view. Tests treat its first child as the my-location button.
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** A tap on the map, dx and dy pixels from its centre. */
    private static void tapMap(MapsActivity activity, float dx, float dy) {
        View map = mapView(activity);
        // Tap point in view pixels. For example, dx 100 and dy 0 on a view 400 wide give x 300,
        // with y at half the height.
        float x = map.getWidth() / 2f + dx;
        float y = map.getHeight() / 2f + dy;
        // Sends a down, then an up 50 ms later at the same point. The map stub acts on the up
        // alone, either hitting a marker or turning the point into a LatLng.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Checks the position to within 1e-6 degrees. The title must be the GeocoderBackend address of
     * exactly that position, so a title left over from an earlier point fails.
     */
    private static void assertMarkerAt(MapsActivity activity, double latitude, double longitude) throws Exception {
        LatLng position = marker(activity).getPosition();
        assertEquals(latitude, position.latitude, 1e-6);
        assertEquals(longitude, position.longitude, 1e-6);
        assertEquals(addressOf(latitude, longitude), marker(activity).getTitle());
    }

    private static Menu menu(MapsActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void opensWithTheSetValuesAndResourceDefaultsForTheRest() {
        // Only some options are set. Title size, toolbar background and send-button background are
        // left unset and must come from the library's resources.
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance()
                .setNavigationBarTitleText("Meet here")
                .setNavigationBarTitleColor(Color.YELLOW)
                .setNavigationBarTitleFont(Typeface.MONOSPACE)
                .setNavigationBarBackIconColor(Color.GREEN)
                .setSendButtonIcon(android.R.drawable.ic_menu_send)
                .setSendButtonIconColor(Color.BLACK));

        TextView title = activity.findViewById(R.id.custom_title_text);
        assertEquals("Meet here", title.getText().toString());
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        assertEquals(Typeface.MONOSPACE, title.getTypeface());
        assertEquals((int) activity.getResources().getDimension(R.dimen.rc_maps_navigation_bar_title_text_size), title.getTextSize(), 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getColor(R.color.rc_maps_navigation_bar_backgroung_color), ((ColorDrawable) toolbar.getBackground()).getColor());
        Drawable back = toolbar.getNavigationIcon();
        // Draws the back icon into a bitmap to read its tint. The centre pixel must be pure green,
        // so the check relies on the icon being opaque at its centre.
        Bitmap arrow = Bitmap.createBitmap(back.getIntrinsicWidth(), back.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        back.setBounds(0, 0, arrow.getWidth(), arrow.getHeight());
        back.draw(new Canvas(arrow));
        assertEquals(Color.GREEN, arrow.getPixel(arrow.getWidth() / 2, arrow.getHeight() / 2));

        FloatingActionButton send = activity.findViewById(R.id.autocomplete_save_button);
        assertEquals(activity.getColor(R.color.rc_maps_send_button_background_color), send.getBackgroundTintList().getDefaultColor());
        // Compares bitmaps pixel by pixel, because two drawables loaded from the same resource are
        // different objects.
        assertTrue(bitmapOf(send.getDrawable()).sameAs(bitmapOf(activity.getDrawable(android.R.drawable.ic_menu_send))));
        assertEquals(Color.BLACK, ((PorterDuffColorFilter) send.getColorFilter()).getColor());
    }

    @Test
    public void anUnknownSendIconFallsBackToTheBundledIcon() {
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance().setSendButtonIcon(0x7f7f0001));

        FloatingActionButton send = activity.findViewById(R.id.autocomplete_save_button);
        assertTrue(bitmapOf(send.getDrawable()).sameAs(bitmapOf(activity.getDrawable(R.drawable.rc_maps_send_button))));
    }

    @Test
    public void withPermissionTheOwnPositionIsMarkedAtZoom17() throws Exception {
        // Permission is granted before open, so no request is made and the setUp fix is marked at
        // once, at zoom 17.
        grantLocation();
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());

        assertMarkerAt(activity, 48.8566, 2.3522);
        assertEquals(17, zoom(activity), 0);
    }

    @Test
    public void withoutPermissionItIsAskedAndOnlyGrantingMarksTheOwnPosition() throws Exception {
        // Runs the flow twice, first denied and then granted, each time with a new picker. The
        // grant is applied to the application before the result call, because the map stub's
        // setMyLocationEnabled throws SecurityException without it.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

            if (answer == PackageManager.PERMISSION_GRANTED) {
                grantLocation();
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
            idle();
            if (answer == PackageManager.PERMISSION_DENIED) {
                assertNull(marker(activity));
                // When denied, there is no marker and the my-location button stays hidden.
                assertEquals(View.GONE, mapView(activity).getChildAt(0).getVisibility());
            } else {
                assertMarkerAt(activity, 48.8566, 2.3522);
                assertEquals(View.VISIBLE, mapView(activity).getChildAt(0).getVisibility());
            }
        }
    }

    @Test
    public void aTapMovesTheMarkerToTheTappedPoint() throws Exception {
        grantLocation();
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());

        // A tap 100 pixels right of the centre lands east of the camera target, so the new
        // longitude is greater than 2.3522.
        tapMap(activity, 100, 0);

        LatLng tapped = marker(activity).getPosition();
        assertTrue(tapped.longitude > 2.3522);
        assertMarkerAt(activity, tapped.latitude, tapped.longitude);
    }

    @Test
    public void aMarkerWithoutAddressIsLookedUpWhenTappedOnline() throws Exception {
        grantLocation();
        // The geocoder fails during open, so the first marker gets the empty title that
        // getAddressFromLocation returns on IOException.
        GeocoderBackend.down = true;
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());
        assertEquals("", marker(activity).getTitle());
        GeocoderBackend.down = false;
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The camera is centred on the marker, so a tap at the centre hits the marker's dot and
        // goes to the marker-click listener. While offline, no lookup happens and the title stays
        // empty.
        tapMap(activity, 0, 0);
        assertEquals("", marker(activity).getTitle());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tapMap(activity, 0, 0);
        // Back online, the same tap looks up the address, and the title becomes the address of the
        // unchanged position.
        assertMarkerAt(activity, 48.8566, 2.3522);
    }

    /** Also the README's example: the host prints what it receives. */
    @Test
    public void sendHandsThePointToTheHostAndCloses() throws Exception {
        // The host's listener stores the sent Intent in received, which the assertions below read.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        MapsActivity activity = open(host, EngageDigitalMessagingMaps.getInstance());
        // No permission is granted here, so no marker exists until this tap places one off the
        // setUp fix.
        tapMap(activity, -40, 60);
        LatLng point = marker(activity).getPosition();

        activity.findViewById(R.id.autocomplete_save_button).performClick();

        assertEquals(addressOf(point.latitude, point.longitude), host.received.getStringExtra("rc_address"));
        assertEquals(point.latitude, host.received.getDoubleExtra("rc_latitude", 0), 0);
        assertEquals(point.longitude, host.received.getDoubleExtra("rc_longitude", 0), 0);
        // The south-west and north-east latitudes must both equal the point's own latitude; the
        // bound longitudes are not checked.
        assertEquals(point.latitude, host.received.getDoubleExtra("rc_south_west_latitude", 0), 0);
        assertEquals(point.latitude, host.received.getDoubleExtra("rc_north_east_latitude", 0), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendWithoutMarkerOrConnectionShowsItsToastAndStaysOpen() {
        // Without permission or a tap there is no marker, so the first click gives the
        // send-location error.
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());
        View send = activity.findViewById(R.id.autocomplete_save_button);

        send.performClick();
        assertEquals(activity.getString(R.string.rc_send_location_error), ShadowToast.getTextOfLatestToast());

        // With no marker and no network, the connection error wins, which shows connectivity is
        // checked before the marker.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(activity.getString(R.string.rc_no_connection_error), ShadowToast.getTextOfLatestToast());
        // Neither failure closes the picker.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void searchOpensAutocompleteWithTheHintAndMarksTheChosenPlace() throws Exception {
        // The key is exactly 39 characters; the next test shows that 38 hides search.
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance()
                .setMapsApiKey("k".repeat(39)).setAutoCompleteHintText("Where to?"));
        assertTrue(menu(activity).findItem(R.id.search).isVisible());

        menu(activity).performIdentifierAction(R.id.search, 0);
        // The search item starts an activity for a result. Its Intent is replayed into a
        // Robolectric-built AutocompleteActivity so the query can be typed there.
        Intent autocomplete = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(AutocompleteActivity.class, autocomplete).setup().get();
        // Takes the query field as the first child of the content view; its hint must be the
        // configured text.
        EditText query = (EditText) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Where to?", query.getHint().toString());
        query.setText("Eiffel Tower");
        // A search action with the known name sets the screen's result, which is handed back to
        // the picker as an activity result.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(activity).receiveResult(autocomplete, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();

        // The chosen place is GeocoderBackend's forward result, marked and titled like any other
        // point at zoom 17.
        assertMarkerAt(activity, 48.8584, 2.2945);
        assertEquals(17, zoom(activity), 0);
    }

    @Test
    public void anyKeyButA39CharacterOneHidesSearch() {
        // One character short of 39 is enough to hide the search item.
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance().setMapsApiKey("k".repeat(38)));

        assertFalse(menu(activity).findItem(R.id.search).isVisible());
    }

    @Test
    public void myLocationWithLocationOnMarksTheOwnPositionAgain() throws Exception {
        grantLocation();
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());
        // Moves the marker away first, so the button's effect can be told apart from the first
        // placement.
        tapMap(activity, 100, 100);
        // This newer fix is placed after open, so the button must read the location again rather
        // than reuse the first fix.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.86, 2.34));

        mapView(activity).getChildAt(0).performClick();
        idle();

        assertMarkerAt(activity, 48.86, 2.34);
    }

    @Test
    public void myLocationWithLocationOffAsksForSettingsThenMarksOnlyTheFirstFix() throws Exception {
        grantLocation();
        // With location off, no marker is placed at open even though permission is granted.
        location.setLocationEnabled(false);
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());
        assertNull(marker(activity));

        mapView(activity).getChildAt(0).performClick();
        idle();
        // The button leads to a settings resolution. The stub SettingsClient resolves to the
        // system location settings screen, so the IntentSender must match one built for that
        // action.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE).getIntentSender(), request.intentSender);

        location.setLocationEnabled(true);
        // Turning location on and answering RESULT_OK makes the picker ask for updates; the first
        // simulated fix is then marked.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        location.simulateLocation(fix(48.85, 2.35));
        idle();
        assertMarkerAt(activity, 48.85, 2.35);
        // After the user taps elsewhere, SystemClock.sleep advances Robolectric's clock, and a fix
        // five seconds later must leave the chosen marker in place, so only the first fix is
        // marked.
        tapMap(activity, 100, 0);
        Marker chosen = marker(activity);
        SystemClock.sleep(5000);
        location.simulateLocation(fix(48.87, 2.36));
        idle();
        assertSame(chosen, marker(activity));

        // Closed before a fix arrives: the updates end with the screen.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        // Destroying the screen before a fix arrives must end its updates; a later fix must not
        // change the old activity's marker.
        controller.pause().stop().destroy();
        SystemClock.sleep(5000);
        location.simulateLocation(fix(48.88, 2.37));
        idle();
        assertSame(chosen, marker(activity));
    }

    @Test
    public void recreationKeepsTheMarkerAndItsTitle() throws Exception {
        grantLocation();
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());
        tapMap(activity, 0, 120);
        LatLng point = marker(activity).getPosition();

        // Recreation must restore both the position and its address title, not only the position.
        activity = controller.recreate().get();
        idle();

        assertMarkerAt(activity, point.latitude, point.longitude);
    }

    @Test
    public void theUpArrowCloses() {
        MapsActivity activity = open(EngageDigitalMessagingMaps.getInstance());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Clicks every ImageButton child of the toolbar, which includes the navigation (up)
        // button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }

        assertTrue(activity.isFinishing());
    }
}
