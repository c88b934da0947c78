// Stand-in for Google Play services places: one place suggestion of an autocomplete query.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    String getPlaceId();

    /** The full description; matched parts take the style when it is not null. */
    CharSequence getFullText(CharacterStyle matchStyle);
}
