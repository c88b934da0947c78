// Stand-in for Google Play services maps: a ground overlay held by a GoogleMap (used by android-maps-utils KML layers).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;
    private final String id;
    private final LatLngBounds bounds;
    private boolean visible;

    public GroundOverlay(GoogleMap map, String id, GroundOverlayOptions o) {
        this.map = map;
        this.id = id;
        this.bounds = o.getBounds();
        this.visible = o.isVisible();
    }

    public String getId() { return id; }
    public LatLngBounds getBounds() { return bounds; }

    public void remove() {
        map.removeOverlay(this);
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
