package com.google.android.libraries.places.widget.model;

/**
 * Stand-in for Google's Places SDK autocomplete screen modes.
 */
public enum AutocompleteActivityMode {
    FULLSCREEN
}
