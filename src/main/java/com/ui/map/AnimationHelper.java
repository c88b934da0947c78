package com.ui.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interpolates a map position between two points for marker animations.
 */
public interface AnimationHelper {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Linear in latitude and longitude, taking the shorter way across the 180th meridian.
     */
    class AnimationCallback implements AnimationHelper {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
