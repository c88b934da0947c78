/*
 * Callback for taps on map cluster items, with or without a screen point.
 */
package com.ui.map;

import android.graphics.Point;

public interface ClusterClickListener {
    void onItemClick(int position, MapItem item);
    void onItemClickAt(int position, MapItem item, Point point);
}
