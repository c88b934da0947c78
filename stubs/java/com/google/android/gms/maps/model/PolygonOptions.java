// Stand-in for Google Play services maps: the settings of a polygon to add (used by android-maps-utils data layers).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
    private float strokeWidth = 10f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0;
    private float zIndex;
    private boolean visible = true;
    private boolean geodesic;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<LatLng>();
        for (LatLng p : points) {
            hole.add(p);
        }
        holes.add(hole);
        return this;
    }

    public PolygonOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
    public PolygonOptions strokeColor(int color) { this.strokeColor = color; return this; }
    public PolygonOptions fillColor(int color) { this.fillColor = color; return this; }
    public PolygonOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolygonOptions visible(boolean visible) { this.visible = visible; return this; }
    public PolygonOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }

    public List<LatLng> getPoints() { return points; }
    public List<List<LatLng>> getHoles() { return holes; }
    public float getStrokeWidth() { return strokeWidth; }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }
    public boolean isGeodesic() { return geodesic; }
}
