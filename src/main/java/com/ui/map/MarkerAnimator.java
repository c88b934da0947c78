/*
 * Builds an animator that slides a map marker to a new position by interpolating its LatLng, and
 * hands it back unstarted for the caller to start. Property.of binds the "position" property to
 * the marker's getPosition and setPosition; since only the end value is given, the start is read
 * from the marker when the animation begins.
 */
package com.ui.map;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimator {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static ValueAnimator animateMarker(final UserMarker mapMarker, final Marker marker, final LatLng toPosition,
                               final AnimationHelper listener) {

        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return interpolate(fraction, startValue, endValue);
            }
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;

                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // Example: from longitude 170 to -170 the delta is -340, which becomes 20, so
                    // at fraction 0.5 the longitude is 180 rather than 0.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        };
        // Animates the marker's "position" property towards toPosition
        return ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"), typeEvaluator, toPosition);

    }
}
