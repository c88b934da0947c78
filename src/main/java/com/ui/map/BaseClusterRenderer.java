package com.ui.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * maps-utils' DefaultClusterRenderer with the hooks UserMarkerRenderer overrides: item hooks under
 * the names onBeforeItemRendered/onItemRendered, a cluster test that also gets the zoom the
 * clusters were computed for (-1 before the first computation), a colour per bucket and release().
 */
class BaseClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;
    private final boolean online;
    private volatile float zoom = -1;
    private final Map<Marker, Boolean> renderedMarkers = new WeakHashMap<>();

    BaseClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager, boolean online) {
        super(context, map, clusterManager);
        this.map = map;
        this.clusterManager = clusterManager;
        this.online = online;
    }

    boolean isOnline() {
        return online;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Runs on the main thread; the cluster test below runs on the renderer's worker thread.
        zoom = map.getCameraPosition().zoom;
        super.onClustersChanged(clusters);
    }

    @Override
    protected final void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        onBeforeItemRendered(item, markerOptions);
    }

    protected void onBeforeItemRendered(T item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    /**
     * The renderer keeps one marker per item and hands it back on every later render. An item that
     * was moved while out of the manager (MapHandler animates moves with a marker of its own) gets
     * that marker put at its new position here; a new marker keeps the place it animates from.
     */
    @Override
    protected final void onClusterItemRendered(T item, Marker marker) {
        if (renderedMarkers.put(marker, Boolean.TRUE) != null && item.getPosition() != null
                && !item.getPosition().equals(marker.getPosition())) {
            marker.setPosition(item.getPosition());
        }
        onItemRendered(item, marker);
    }

    protected void onItemRendered(T item, Marker marker) {
        super.onClusterItemRendered(item, marker);
    }

    @Override
    protected final boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return shouldRenderAsCluster(cluster, zoom);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster, float zoom) {
        return super.shouldRenderAsCluster(cluster);
    }

    @Override
    protected final int getColor(int clusterSize) {
        return getClusterColor(clusterSize);
    }

    protected int getClusterColor(int bucketIndex) {
        return super.getColor(bucketIndex);
    }

    /**
     * Detaches this renderer from the manager's marker collections; the manager no longer reports
     * marker clicks to it.
     */
    public void release() {
        onRemove();
    }
}
