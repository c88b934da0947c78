// Stand-in for Google Play services maps: one element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_DOT = 1;
    public static final int TYPE_GAP = 2;

    private final int type;
    private final Float length;

    PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }

    public int getType() {
        return type;
    }

    /** Length in pixels, or null for a dot. */
    public Float getLength() {
        return length;
    }
}
