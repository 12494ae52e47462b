/*
 * Stand-in for Google's Places SDK search screen: one text field showing the hint. The typed text
 * is looked up with Android's Geocoder and the first address found is returned as the place;
 * when nothing is found the screen closes cancelled.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText query = new EditText(this);
        query.setHint(getIntent().getStringExtra(Autocomplete.EXTRA_HINT));
        query.setSingleLine();
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> {
            search(view.getText().toString());
            return true;
        });
        setContentView(query);
    }

    private void search(String text) {
        try {
            List<Address> found = new Geocoder(this).getFromLocationName(text, 1);
            if (found != null && !found.isEmpty()) {
                LatLng place = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
            }
        } catch (IOException e) {
            Log.w("Autocomplete", "search failed", e);
        }
        finish();
    }
}
