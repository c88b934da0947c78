/*
 * Recycles map markers: obtainMarker reuses a hidden pooled marker when one exists and only calls
 * addMarker on the map when the pool is empty, while releaseMarker hides a marker and returns it
 * to the pool. clearMarkers removes only the pooled markers from the map, not ones still handed
 * out.
 */
package com.ui.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Vector;

class MarkerPool {
	private final Vector<Marker> markers = new Vector<Marker>();
	private int allocationCount = 0;

	Marker obtainMarker(MarkerOptions opts, GoogleMap map) {
		Marker marker;

		synchronized (markers) {
			if (markers.isEmpty()) {
				marker = map.addMarker(opts);
				++allocationCount;

				com.welvelix.client.log.Logger.logInfo("MarkerPool :: allocation count = " + allocationCount);
			} else {
				// Reused markers come from the front, so the oldest released one goes out first;
				// every option is copied over and the tag is cleared so data from the marker's
				// previous use does not leak.
				marker = markers.remove(0);
				marker.setPosition(opts.getPosition());
				marker.setAlpha(opts.getAlpha());
				marker.setIcon(opts.getIcon());
				marker.setDraggable(opts.isDraggable());
				marker.setFlat(opts.isFlat());
				marker.setAnchor(opts.getAnchorU(), opts.getAnchorV());
				marker.setInfoWindowAnchor(opts.getInfoWindowAnchorU(), opts.getInfoWindowAnchorV());
				marker.setRotation(opts.getRotation());
				marker.setTitle(opts.getTitle());
				marker.setTag(null);
				marker.setSnippet(opts.getSnippet());
				marker.setZIndex(opts.getZIndex());
			}

			marker.setVisible(true);
		}

		return marker;
	}

	public void releaseMarker(Marker marker) {
		marker.setVisible(false);

		synchronized (markers) {
			markers.add(marker);
		}
	}

	public void clearMarkers() {
		for (Marker marker : markers)
			marker.remove();

		markers.clear();
	}

}
