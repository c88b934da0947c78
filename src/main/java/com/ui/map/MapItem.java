package com.ui.map;

import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.welvelix.location.GeoPoint;
import com.welvelix.location.LocationsInfo;
import com.welvelix.util.ProfileUtils;

/**
 * An item that MapHandler places on the map through its cluster managers. The item keeps two
 * positions: the one it is shown at (getPosition, getLocation, getTargetPosition; the cluster
 * managers read it, so it changes only through setPosition while the item is out of the manager)
 * and the latest one reported for it (getCurrentLocation), towards which MapHandler animates it.
 */
public abstract class MapItem implements ClusterItem {

    public static final int TYPE_USER = 1;

    private String id;
    private LatLng position;
    private LatLng currentLocation;
    private boolean forcedVisible = false;
    private boolean cleared = false;

    protected MapItem(LocationsInfo info, Handler handler, long timestamp) {
        update(info, handler, timestamp);
    }

    /**
     * Takes the id and the reported (virtual) location from the info. The first location also
     * becomes the shown position. Returns true when the reported location changed.
     */
    public boolean update(LocationsInfo info, Handler handler, long timestamp) {
        boolean moved = false;
        if (info != null) {
            if (info.getJid() != null) {
                id = idOf(info);
            }
            GeoPoint point = info.getVirtualLocation();
            if (point != null) {
                LatLng location = new LatLng(point.getLatitudeDegrees(), point.getLongitudeDegrees());
                moved = !location.equals(currentLocation);
                currentLocation = location;
                if (position == null) {
                    position = location;
                }
            }
        }
        return moved;
    }

    /**
     * The user id of an info: its jid without the domain part, when it has one.
     */
    public static String idOf(LocationsInfo info) {
        String jid = info.getJid();
        return jid != null && jid.indexOf('@') > 0 ? ProfileUtils.stripDomain(jid) : jid;
    }

    public abstract int getItemType();

    public int getType() {
        return getItemType();
    }

    public String getId() {
        return id;
    }

    public String getItemId() {
        return id;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return id;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public LatLng getLocation() {
        return position;
    }

    public LatLng getTargetPosition() {
        return position;
    }

    public LatLng getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Moves the shown position; the item must not be inside a cluster manager meanwhile.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Sets the reported location directly, for items whose location does not come from an info.
     */
    public void setCurrentLocation(LatLng location) {
        this.currentLocation = location;
        if (position == null) {
            position = location;
        }
    }

    public boolean isForcedVisible() {
        return forcedVisible;
    }

    public void setForcedVisible(boolean forcedVisible) {
        this.forcedVisible = forcedVisible;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }
}
