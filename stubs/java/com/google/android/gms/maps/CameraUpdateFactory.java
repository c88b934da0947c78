// Stand-in for Google Play services maps: builds CameraUpdates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit in the view less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(CameraPosition current, int width, int height) {
                double west = Projection.unitX(bounds.southwest.longitude);
                double east = Projection.unitX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0;
                }
                double north = Projection.unitY(bounds.northeast.latitude);
                double south = Projection.unitY(bounds.southwest.latitude);
                double w = Math.max(1, width - 2 * padding);
                double h = Math.max(1, height - 2 * padding);
                double dx = (east - west) * 256.0;
                double dy = (south - north) * 256.0;
                double zoomX = dx > 0 ? Math.log(w / dx) / Math.log(2) : Double.POSITIVE_INFINITY;
                double zoomY = dy > 0 ? Math.log(h / dy) / Math.log(2) : Double.POSITIVE_INFINITY;
                double zoom = Math.min(zoomX, zoomY);
                if (Double.isInfinite(zoom)) {
                    zoom = 21.0;
                }
                LatLng center = Projection.fromUnit((west + east) / 2.0, (north + south) / 2.0);
                return new CameraPosition(center, (float) zoom, current.tilt, current.bearing);
            }
        };
    }
}
