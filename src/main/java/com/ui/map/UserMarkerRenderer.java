/*
 * Customises cluster rendering for user items: it sets each marker's anchor, icon and z-index
 * before creation, hands the created marker back to its UserMarker so the picture loads, and
 * clears the markers of the selected or collapsing users when a cluster absorbs them. Clustering
 * needs a zoom below a resource threshold and a minimum size from the MapHandler. After detach
 * drops the handler, every hook falls back to the base renderer's behaviour.
 */
package com.ui.map;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.selralix.socialafire.R;

import java.util.ArrayList;

class UserMarkerRenderer extends BaseClusterRenderer<MapItem>
        implements GoogleMap.OnCameraIdleListener
{
    /**
     * Null after detach; each hook checks it before touching user markers.
     */
    private MapHandler listener;
    private Context context;
    private boolean isOnline;
    private float onlineZIndex, selectedZIndex;

    private GoogleMap.OnCameraIdleListener cameraIdleListener;

    UserMarkerRenderer(Context context, GoogleMap map, ClusterManager<MapItem> clusterManager,
                       MapHandler handler,
                       boolean online)
    {
        super(context, map, clusterManager, online);
        listener = handler;
        this.context = context;
        this.isOnline = online;
        // Z-order levels are stored as strings in resources and parsed here; online and offline
        // renderers use different base levels, and selected users use their own level.
        onlineZIndex = Float.valueOf(context.getString(online? R.string.ONLINE_USER_MARKER_Z_INDEX: R.string.OFFLINE_USER_MARKER_Z_INDEX));
        selectedZIndex = Float.valueOf(context.getString(R.string.SELECTED_USER_MARKER_Z_INDEX));
    }

    @Override
    protected void onItemRendered(MapItem item, Marker marker)
    {
        // Follows the same split as UserMarker.setMarker, except that an offline unselected user
        // keeps the icon set in the marker options.
        if(listener != null && item.getItemType() == MapItem.TYPE_USER)
        {
            UserMarker user = (UserMarker) item;

            if(user.isDot())
            {
                user.setMarker(marker, true);
                if(user.isSelected())
                {
                    listener.setSelectedUser(user);
                }
            }
            else
            {
                if(user.hasUserPicture())
                {
                    user.attachMarker(marker);
                }
            }
        }
        super.onItemRendered(item, marker);
    }

    @Override
    protected void onBeforeItemRendered(MapItem item, MarkerOptions markerOptions)
    {
        if (listener != null)
        {
            if(((UserMarker) item).getUser() != null)
            {
                UserMarker user = (UserMarker) item;
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.draggable(false);
                markerOptions.icon(user.getMarkerIcon());
                markerOptions.flat(true);
                markerOptions.zIndex(user.isSelected() ? selectedZIndex : onlineZIndex);
            }
        }
        super.onBeforeItemRendered(item, markerOptions);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions)
    {
        // When the selected user falls into this cluster its marker is cleared, keeping its data,
        // and it is handed back to selectUser; any user still collapsing inside the cluster is
        // cleared too, so its animation stops drawing.
        if (listener != null)
        {
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.zIndex(onlineZIndex);
            MapItem user = listener.getSelectedUser();
            if(user != null && cluster.getItems().contains(user) && user.getItemType() == MapItem.TYPE_USER)
            {
                ((UserMarker)user).clearMarker(false);
                listener.selectUser((UserMarker)user);
            }
            // clearMarker removes the user from collapsingUsers, so walk a copy.
            for(UserMarker userMarker : new ArrayList<>(UserMarker.collapsingUsers))
            {
                if(cluster.getItems().contains(userMarker))
                {
                    userMarker.clearMarker(false);
                }
            }
        }

        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    @Override
    protected void onClusterRendered(Cluster<MapItem> cluster, Marker marker)
    {
        super.onClusterRendered(cluster, marker);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MapItem> cluster, float zoom)
    {
        boolean ret = true;
        if(listener != null)
        {
            // With a threshold of 15, zoom 12 lets clusters of at least the handler's minimum size
            // form, while zoom 16 or the -1 value never clusters.
            boolean clusterZoom = (zoom != -1) && (!(zoom < Float.valueOf(context.getString(R.string.MIN_ZOOM_LEVEL_FOR_CLUSTERING))));
            ret = (!clusterZoom && cluster.getSize() >= listener.getMinClusterSize(isOnline));
        }
        else
        {
            ret = super.shouldRenderAsCluster(cluster, zoom);
        }
        return ret;
    }

    /**
     * Only one forwarding target is kept; onCameraIdle does nothing while it is null.
     */
    void setCameraIdleListener(GoogleMap.OnCameraIdleListener listener)
    {
        cameraIdleListener = listener;
    }

    @Override
    public void onCameraIdle()
    {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /**
     * The handler is dropped first so later hooks skip user handling.
     */
    public void detach()
    {
        listener = null;
        release();
    }

    @Override
    protected int getClusterColor(int bucketIndex)
    {
        // Online clusters get a mostly opaque green and offline ones a grey-blue, whatever the
        // bucket index.
        return isOnline ? Color.argb(220, 4, 118, 44) :

                Color.argb(240, 128, 130, 159);
    }
}
