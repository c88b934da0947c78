// Stand-in for Google Play services maps: a polygon held by a GoogleMap (used by android-maps-utils data layers).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final String id;
    private final List<LatLng> points;
    private float zIndex;
    private boolean visible;
    private boolean clickable;

    public Polygon(GoogleMap map, String id, PolygonOptions o) {
        this.map = map;
        this.id = id;
        this.points = new ArrayList<LatLng>(o.getPoints());
        this.zIndex = o.getZIndex();
        this.visible = o.isVisible();
    }

    public String getId() { return id; }

    public void remove() {
        map.removeOverlay(this);
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
