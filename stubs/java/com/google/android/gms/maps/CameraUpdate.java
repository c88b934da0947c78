// Stand-in for Google Play services maps: a camera change, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this update, from the current one and the view size in pixels. */
    abstract CameraPosition resolve(CameraPosition current, int width, int height);
}
