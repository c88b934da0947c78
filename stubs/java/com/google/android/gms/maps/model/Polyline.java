// Stand-in for Google Play services maps: a polyline held by a GoogleMap; its state can be read back.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final String id;
    private final List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private boolean clickable;

    public Polyline(GoogleMap map, String id, PolylineOptions o) {
        this.map = map;
        this.id = id;
        this.points = new ArrayList<LatLng>(o.getPoints());
        this.width = o.getWidth();
        this.color = o.getColor();
        this.zIndex = o.getZIndex();
        this.visible = o.isVisible();
        this.geodesic = o.isGeodesic();
        this.clickable = o.isClickable();
    }

    public String getId() { return id; }

    /** Takes the polyline off its map. */
    public void remove() {
        map.removeOverlay(this);
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isGeodesic() { return geodesic; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
