/*
 * Keeps two synchronized vectors, created empty with capacity ten: one of general items and,
 * inside a private inner bucket, one of map polylines.
 */
package com.ui.map;

import com.google.android.gms.maps.model.Polyline;

import java.util.Vector;

public class PolylineStore {

    private PolylineBucket polylineBucket;

    private Vector<Object> items;

    public PolylineStore() {
        polylineBucket = new PolylineBucket();
        items = new Vector<>(10);
    }

    private class PolylineBucket {
        private Vector<Polyline> polylines;

        PolylineBucket() {
            polylines = new Vector<>(10);
        }
    }

}
