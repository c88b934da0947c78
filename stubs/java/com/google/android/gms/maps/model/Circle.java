// Stand-in for Google Play services maps: a circle held by a GoogleMap; its state can be read back.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Circle {
    private final GoogleMap map;
    private final String id;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean clickable;
    private List<PatternItem> strokePattern;
    private Object tag;

    public Circle(GoogleMap map, String id, CircleOptions o) {
        this.map = map;
        this.id = id;
        this.center = o.getCenter();
        this.radius = o.getRadius();
        this.strokeWidth = o.getStrokeWidth();
        this.strokeColor = o.getStrokeColor();
        this.fillColor = o.getFillColor();
        this.zIndex = o.getZIndex();
        this.visible = o.isVisible();
        this.clickable = o.isClickable();
        this.strokePattern = o.getStrokePattern();
    }

    public String getId() { return id; }

    /** Takes the circle off its map. */
    public void remove() {
        map.removeOverlay(this);
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { this.strokeWidth = width; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { this.strokeColor = color; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { this.fillColor = color; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public List<PatternItem> getStrokePattern() { return strokePattern; }
    public void setStrokePattern(List<PatternItem> pattern) { this.strokePattern = pattern; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
}
