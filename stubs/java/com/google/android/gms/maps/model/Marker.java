// Stand-in for Google Play services maps: a marker held by a GoogleMap; its state can be read back.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private boolean draggable;
    private boolean visible;
    private boolean flat;
    private float rotation;
    private float alpha;
    private float zIndex;
    private Object tag;

    public Marker(GoogleMap map, String id, MarkerOptions o) {
        this.map = map;
        this.id = id;
        this.position = o.getPosition();
        this.title = o.getTitle();
        this.snippet = o.getSnippet();
        this.icon = o.getIcon();
        this.anchorU = o.getAnchorU();
        this.anchorV = o.getAnchorV();
        this.infoWindowAnchorU = o.getInfoWindowAnchorU();
        this.infoWindowAnchorV = o.getInfoWindowAnchorV();
        this.draggable = o.isDraggable();
        this.visible = o.isVisible();
        this.flat = o.isFlat();
        this.rotation = o.getRotation();
        this.alpha = o.getAlpha();
        this.zIndex = o.getZIndex();
    }

    public String getId() { return id; }

    /** Takes the marker off its map. */
    public void remove() {
        map.removeOverlay(this);
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    /** Stand-in only: the info window anchor (u, v) as last set. */
    public float[] getInfoWindowAnchor() {
        return new float[]{infoWindowAnchorU, infoWindowAnchorV};
    }

    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public boolean isFlat() { return flat; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " at " + position + (visible ? "" : " hidden") + "}";
    }
}
