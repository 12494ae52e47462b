/*
 * Stand-in for Google's Places SDK autocomplete: the intent opens {@link AutocompleteActivity},
 * the stand-in search screen, and its result carries the place found.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_HINT = "hint";
    static final String EXTRA_PLACE = "place";

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getParcelableExtra(EXTRA_PLACE));
    }

    /**
     * The stand-in screen is always full screen and returns the place's LatLng alone.
     */
    public static class IntentBuilder {

        private String hint;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class).putExtra(EXTRA_HINT, hint);
        }
    }
}
