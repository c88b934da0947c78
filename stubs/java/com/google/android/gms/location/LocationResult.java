// Stand-in for Google Play services location: a batch of locations, also read from an update broadcast Intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<Location>(locations));
    }

    /** Oldest first. */
    public List<Location> getLocations() {
        return locations;
    }

    /** The newest location, or null. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    /** True when the Intent is a location update (as sent to a PendingIntent given to FusedLocationApi). */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED) != null;
    }

    /** The location of an update Intent, or null if it holds none. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return new LocationResult(Collections.singletonList(location));
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }
}
