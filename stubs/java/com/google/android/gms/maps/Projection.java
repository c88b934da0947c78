// Stand-in for Google Play services maps: screen <-> LatLng conversion (Web Mercator, 256 px tiles) for one camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** Size of the whole world in pixels at the zoom. */
    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    /** x in [0, 1) of the world for a longitude. */
    static double unitX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y in [0, 1] of the world for a latitude (0 is the north edge). */
    static double unitY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return 0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI);
    }

    static LatLng fromUnit(double x, double y) {
        y = Math.max(0.0, Math.min(1.0, y));
        double lat = 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)) / Math.PI;
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize(camera.zoom);
        double dx = (unitX(location.longitude) - unitX(camera.target.longitude)) * size;
        // Take the nearer copy of the world horizontally.
        if (dx >= size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        double dy = (unitY(location.latitude) - unitY(camera.target.latitude)) * size;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom);
        double x = unitX(camera.target.longitude) + (point.x - width / 2.0) / size;
        double y = unitY(camera.target.latitude) + (point.y - height / 2.0) / size;
        return fromUnit(x, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds;
        if (width >= worldSize(camera.zoom)) {
            // The view shows the whole width of the world.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farRight.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
