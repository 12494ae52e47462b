/*
 * Keeps one process-wide configuration for the location-picker screen: colors, title size, font
 * and text, search hint, send icon, Places API key and a result listener. Callers take the shared
 * object from getInstance, chain the setters (each returns that same object), register the
 * listener and then call build, which swaps each still-unset value for a resource default and
 * starts MapsActivity. MapsActivity reads everything back through the getters and passes the
 * chosen location to the listener's sendLocationMessage. The state is static and build writes the
 * defaults into the fields, so later builds see those defaults as values the caller set.
 */
package com.ixlevan.edmessagingmapssdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class EngageDigitalMessagingMaps {

    /**
     * Sentinels meaning "not set by the caller"; build replaces them. Colors are ARGB ints, so a
     * caller color equal to -2 (0xFFFFFFFE) counts as unset and is swapped for the default, and a
     * title size of 0 also falls back to the resource size.
     */
    private final int NO_COLOR = -2;
    private final int NO_SIZE = 0;

    /**
     * Created lazily in getInstance; the setters return this field rather than the receiver, so
     * chaining goes through the shared object.
     */
    private static EngageDigitalMessagingMaps engageDigitalMessagingMaps;

    private String mapsApiKey = null;
    private int navigationBarTitleColor = NO_COLOR;
    private int navigationBarBackgroundColor = NO_COLOR;
    private int navigationBarBackIconColor = NO_COLOR;
    private int sendButtonBackgroundColor = NO_COLOR;
    private int sendButtonIconColor = NO_COLOR;
    private int navigationBarTitleSize = NO_SIZE;
    private Typeface navigationBarTitleFont = null;
    private String navigationBarTitleText = null;
    private String autoCompleteHintText = null;
    /**
     * Drawable resource id; MapsActivity falls back to this same drawable when the id set here
     * cannot be found.
     */
    private int sendButtonIcon = R.drawable.rc_maps_send_button;
    /**
     * Called by MapsActivity when the user sends a location; null until setMapsListener is called.
     */
    private EngageDigitalMessagingMapsListener mapsListener;

    public static EngageDigitalMessagingMaps getInstance() {
        if (engageDigitalMessagingMaps == null) {
            engageDigitalMessagingMaps = new EngageDigitalMessagingMaps();
        }
        return engageDigitalMessagingMaps;
    }

    public EngageDigitalMessagingMaps setMapsApiKey(String value) {
        mapsApiKey = value;
        return engageDigitalMessagingMaps;
    }

    public String getMapsApiKey() {
        return mapsApiKey;
    }

    public int getNavigationBarTitleColor() {
        return navigationBarTitleColor;
    }

    public EngageDigitalMessagingMaps setNavigationBarTitleColor(int navigationBarTitleColor) {
        this.navigationBarTitleColor = navigationBarTitleColor;
        return engageDigitalMessagingMaps;
    }

    public int getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public EngageDigitalMessagingMaps setNavigationBarBackgroundColor(int navigationBarBackgroundColor) {
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
        return engageDigitalMessagingMaps;
    }

    public Typeface getNavigationBarTitleFont() {
        return navigationBarTitleFont;
    }

    public EngageDigitalMessagingMaps setNavigationBarTitleFont(Typeface navigationBarTitleFont) {
        this.navigationBarTitleFont = navigationBarTitleFont;
        return engageDigitalMessagingMaps;
    }

    public int getNavigationBarBackIconColor() {
        return navigationBarBackIconColor;
    }

    public EngageDigitalMessagingMaps setNavigationBarBackIconColor(int navigationBarBackIconColor) {
        this.navigationBarBackIconColor = navigationBarBackIconColor;
        return engageDigitalMessagingMaps;
    }

    public int getNavigationBarTitleSize() {
        return navigationBarTitleSize;
    }

    public EngageDigitalMessagingMaps setNavigationBarTitleSize(int navigationBarTitleSize) {
        this.navigationBarTitleSize = navigationBarTitleSize;
        return engageDigitalMessagingMaps;
    }

    public int getSendButtonBackgroundColor() {
        return sendButtonBackgroundColor;
    }

    public EngageDigitalMessagingMaps setSendButtonBackgroundColor(int sendButtonBackgroundColor) {
        this.sendButtonBackgroundColor = sendButtonBackgroundColor;
        return engageDigitalMessagingMaps;
    }

    public String getNavigationBarTitleText() {
        return navigationBarTitleText;
    }

    public EngageDigitalMessagingMaps setNavigationBarTitleText(String navigationBarTitleText) {
        this.navigationBarTitleText = navigationBarTitleText;
        return engageDigitalMessagingMaps;
    }

    public String getAutoCompleteHintText() {
        return autoCompleteHintText;
    }

    public EngageDigitalMessagingMaps setAutoCompleteHintText(String autoCompleteHintText) {
        this.autoCompleteHintText = autoCompleteHintText;
        return engageDigitalMessagingMaps;
    }

    public int getSendButtonIcon() {
        return sendButtonIcon;
    }

    public EngageDigitalMessagingMaps setSendButtonIcon(int sendButtonIcon) {
        this.sendButtonIcon = sendButtonIcon;
        return engageDigitalMessagingMaps;
    }

    public int getSendButtonIconColor() {
        return sendButtonIconColor;
    }

    public EngageDigitalMessagingMaps setSendButtonIconColor(int sendButtonIconColor) {
        this.sendButtonIconColor = sendButtonIconColor;
        return engageDigitalMessagingMaps;
    }

    /**
     * Call after the setters, since it fills only values that are still unset and then opens the
     * screen at once; the activity supplies the resources for the defaults and the context for the
     * launch.
     */
    public void build(Activity activity) {

        if (navigationBarTitleColor == NO_COLOR) {
            navigationBarTitleColor = ContextCompat.getColor(activity, R.color.rc_maps_navigation_bar_title_color);
        }
        if (navigationBarBackgroundColor == NO_COLOR) {
            navigationBarBackgroundColor = ContextCompat.getColor(activity, R.color.rc_maps_navigation_bar_backgroung_color);
        }
        if (navigationBarBackIconColor == NO_COLOR) {
            navigationBarBackIconColor = ContextCompat.getColor(activity, R.color.rc_maps_navigation_bar_back_icon_color);
        }
        if (sendButtonBackgroundColor == NO_COLOR) {
            sendButtonBackgroundColor = ContextCompat.getColor(activity, R.color.rc_maps_send_button_background_color);
        }
        if (sendButtonIconColor == NO_COLOR) {
            sendButtonIconColor = ContextCompat.getColor(activity, R.color.rc_maps_send_button_icon_color);
        }
        if (navigationBarTitleSize == NO_SIZE) {
            // getDimension returns pixels for the current density, truncated to an int here;
            // MapsActivity applies it with COMPLEX_UNIT_PX, so it is not scaled again. A 20sp
            // dimension at font scale 2.0 gives 40.0, stored as 40.
            navigationBarTitleSize = (int) activity.getResources().getDimension(R.dimen.rc_maps_navigation_bar_title_text_size);
        }

        if (navigationBarTitleFont != null) {
            navigationBarTitleFont = engageDigitalMessagingMaps.getNavigationBarTitleFont();
        }

        // Only null counts as unset: an empty string set by the caller is kept and shows an empty
        // title.
        if (navigationBarTitleText == null) {
            navigationBarTitleText = activity.getResources().getString(R.string.rc_maps_navigation_bar_title_text);
        }
        if (autoCompleteHintText == null) {
            autoCompleteHintText = activity.getResources().getString(R.string.rc_maps_auto_complete_hint_text);
        }
        // The intent carries no extras; MapsActivity reads its configuration from the singleton.
        Intent placeIntent = new Intent(activity, MapsActivity.class);
        activity.startActivity(placeIntent);

    }


    /**
     * Has no abstract methods; callers subclass it and override sendLocationMessage, whose default
     * body ignores the result.
     */
    public abstract static class EngageDigitalMessagingMapsListener {

        public EngageDigitalMessagingMapsListener() {
        }

        public void sendLocationMessage(Intent data) {
        }

    }

    /**
     * Passing null removes the listener.
     */
    public void setMapsListener(@Nullable EngageDigitalMessagingMapsListener listener) {
        mapsListener = listener;
    }

    @Nullable
    public EngageDigitalMessagingMapsListener getMapsListener() {
        return mapsListener;
    }

}
