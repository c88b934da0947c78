/*
 * Drives a GoogleMap that shows the local user, nearby users and three star markers, and turns
 * taps, camera changes and animator callbacks into selection state and calls on the MapController
 * listener. Other users sit in one of two ClusterManagers, chosen by hasUserPicture, until they
 * move. A moving user is taken out of its manager, drawn by a pooled standalone marker kept in
 * userMarkers, and put back when its AnimatorSet ends. Selecting a user sets selectedItem and adds
 * a shadow marker plus three spring-animated popup markers, which onCameraMove and each move frame
 * keep in place. animatorSets and animatorUsers index running move animations both ways and must
 * change together, and clear() tears everything down so the handler cannot be used again.
 */
package com.ui.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.talmetec.Analytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.ClusterManager;
import com.ui.RemoveAdsActivity;
import com.util.FirebaseConfigHelper;
import com.util.RatingDialogHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.UserPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class MapHandler implements
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraIdleListener,
        ClusterManager.OnClusterItemClickListener,
        ClusterManager.OnClusterClickListener,
        Animator.AnimatorListener {

    /**
     * Shared by the static helpers, so every handler draws its random positions from one
     * generator.
     */
    private static Random random = new Random();
    /**
     * Reused output buffer for Location.distanceBetween in isFarFromCamera; element 0 receives the
     * distance in meters, and the second slot lets the call also write the initial bearing.
     */
    private final float[] distanceResult = new float[2];
    /**
     * A single marker reused for every tapped map location: setSelectedLocation moves and shows it
     * instead of adding a new one, and onAnimationEnd hides it once the self user arrives there.
     */
    private Marker popupMarker;
    private GoogleMap map;
    /**
     * Dot-and-gap stroke pattern built in the constructor, with the gap width read from a
     * dimension resource.
     */
    private ArrayList<PatternItem> patternItems = new ArrayList<>();
    /**
     * Holds users whose hasUserPicture is true; users without one go to offlineClusterManager
     * instead.
     */
    private ClusterManager<MapItem> clusterManager;
    private UserMarkerRenderer clusterRenderer;
    /**
     * The local user, set by placeUser when isSelf is true and nulled by clear.
     */
    private UserMarker selfUser;
    /**
     * Last tapped location or marker position; getTargetLocation prefers a pending cluster and the
     * selected user's marker over it.
     */
    private LatLng targetLocation;
    /**
     * Set only when a cluster is tapped at maximum zoom; a popup tap on the map or a tap on a
     * cluster item clears it.
     */
    private com.google.maps.android.clustering.Cluster pendingCluster;
    /**
     * The current selection; getSelectedUser returns it only when its type is TYPE_USER.
     */
    private
    MapItem selectedItem;
    /**
     * Maps each running move AnimatorSet to its user's id, the reverse index of animatorSets;
     * startMoveAnimation asserts both maps are the same size before adding to each.
     */
    private HashMap<Animator, String> animatorUsers = new HashMap<>(10);
    /**
     * Running move animation per user id. A user with an entry is treated as moving: removeUser
     * skips it and onMapClick ignores taps while the self user has one.
     */
    private HashMap<String, AnimatorSet> animatorSets = new HashMap<>(10);
    /**
     * Standalone pooled markers, keyed by user id, for other users taken out of their cluster
     * manager to animate a move; onAnimationEnd and removeUser release them to markerPool.
     */
    private HashMap<String, Marker> userMarkers = new HashMap<>(10);
    private Marker selfMarkerMain = null;
    /**
     * Camera zoom captured when a self move starts; the move's end handler returns the camera to
     * it, and 0 means no zoom is restored.
     */
    private float lastZoom = 0f;
    /**
     * When false, every move lasts 1000 ms instead of the distance-based duration.
     */
    private boolean animated = true;
    /**
     * Guards logMovement so each self move is logged once, whether it ends or is cancelled;
     * animateUserMove resets it.
     */
    private boolean movementLogged = false;
    private Handler handler = new Handler();
    /**
     * Ids of users without a picture, kept even while offline users are hidden so
     * toggleOfflineUsers can place them again.
     */
    private HashSet<String> offlineUserIds = new HashSet<>();
    private boolean showOffline = true;
    private PolylineStore polylineStore = new PolylineStore();
    /**
     * Posted only through handler; clear removes it from the queue.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MapHandler.this.onPendingRefresh();
        }
    };
    /**
     * Extra radial distance in meters that moveDirectionMarkers adds to the popup radius;
     * updateAnchorOffsets recomputes it from the current zoom and latitude.
     */
    private float pixelScale = 0;
    /**
     * Bearing in degrees of the left and right popup markers from the selected user; the
     * constructor overwrites this default from a string resource.
     */
    float popupItemsAngle  = 50;
    /**
     * Bearing used instead of popupItemsAngle for the top and right popups when the selected user
     * is the self user.
     */
    float selfPopupItemsAngle  = 19;
    /**
     * True while the popup springs run, so that moveDirectionMarkers leaves the popup markers to
     * them; set false when the right-hand spring comes to rest.
     */
    private boolean directionsActive = false;
    private float myMarkerZ;
    private float popupMarkerZ;
    private float offlineMarkerZ;
    private float onlineMarkerZ;
    private Context context;
    /**
     * Popup markers around the selected user and the shadow circle under it; onMarkerClick matches
     * each of them by identity.
     */
    private Marker topMarker, leftMarker, rightMarker, shadowMarker;
    private float selectedMarkerZ;
    private float minZoom;
    private float anchorPoint;
    private float zoomInLevel;
    /**
     * Distance in meters from the self marker and from its destination, used to build the camera
     * bounds in animateUserMove.
     */
    private double zoomInDistance;
    ValueAnimator colorAnimator;
    /**
     * genderCode input for the user the self user moved toward, used in the movement analytics
     * label; 0 when no user was selected.
     */
    private int lastMoveFrom;
    /**
     * Length in ms of the fade-out in removeUser, read from an integer resource.
     */
    private int removalDuration;
    private Marker ratingMarker;
    private MarkerPool markerPool;
    private ClusterManager<MapItem> offlineClusterManager;
    private UserMarkerRenderer offlineRenderer;
    private float starMarkerZ;
    private boolean infoWindowsHidden;
    /**
     * Last toast shown by toggleOfflineUsers, kept so the next toggle can cancel it first.
     */
    Toast toast;

    /**
     * Each star marker has its own animator, and that animator is cancelled before a new one is
     * assigned so two animations never drive the same marker.
     */
    private ValueAnimator ratingAnimator;
    private Marker removeAdMarker;
    private ValueAnimator removeAdAnimator;
    private com.ui.ChatContracts.MapController listener;
    private Marker reportMarker;
    private ValueAnimator reportAnimator;

    /**
     * Reads the marker z-indexes, the anchor point, the zoom-in distance and the popup bearings
     * from resources, and takes the zoom limits from the listener's map state. It then configures
     * the map UI and wires both cluster managers and all map callbacks to this handler.
     */
    public MapHandler(Context context, GoogleMap map, com.ui.ChatContracts.MapController listener) {

        FirebaseConfigHelper config = listener.getMapState();
        MapIconCache.init(context);
        // Values are parsed with Float.valueOf, so a resource that is not a float throws
        // NumberFormatException while the handler is being built.
        myMarkerZ = Float.valueOf(context.getString(R.string.MY_MARKER_DEFAULT_Z_INDEX));
        popupMarkerZ = Float.valueOf(context.getString(R.string.POPUP_MARKER_INDEX));
        offlineMarkerZ = Float.valueOf(context.getString(R.string.OFFLINE_USER_MARKER_Z_INDEX));
        onlineMarkerZ = Float.valueOf(context.getString(R.string.ONLINE_USER_MARKER_Z_INDEX));
        starMarkerZ = Float.valueOf(context.getString(R.string.STAR_MARKER_DEFAULT_Z_INDEX));
        selectedMarkerZ = Float.valueOf(context.getString(R.string.SELECTED_USER_MARKER_Z_INDEX));
        minZoom = config.getMinZoom();
        float maxZoom = config.getMaxZoom();
        anchorPoint = Float.valueOf(context.getString(R.string.MARKER_ANCHOR_POINT));
        zoomInLevel = config.getLaunchZoomLevel();
        zoomInDistance = Float.valueOf(context.getString(R.string.MOVEMENT_ZOOMIN_DISTANCE));
        removalDuration = context.getResources().getInteger(R.integer.USER_REMOVAL_ANIMATION_DURATION);
        popupItemsAngle = Float.valueOf(context.getResources().getString(R.string.popup_items_angle));
        selfPopupItemsAngle = Float.valueOf(context.getResources().getString(R.string.self_popup_items_angle));
        this.context = context;
        this.map = map;
        this.map.getUiSettings().setMapToolbarEnabled(false);
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setTiltGesturesEnabled(false);

        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // A max zoom of 0 or less from the config leaves the map's own limit in place.
        if (maxZoom > 0) {
            this.map.setMaxZoomPreference(maxZoom);
        }
        // A missing or invalid style resource is only printed, and the map keeps its default look.
        try {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // assign
        this.listener = listener;

        // Two independent cluster managers share one map, each with its own renderer; the online
        // renderer is built with true and the offline one with false.
        clusterManager = new ClusterManager<>(this.context, map);
        clusterRenderer = new UserMarkerRenderer(this.context, this.map, clusterManager, this, true);
        // This handler's onCameraIdle goes to the renderer, while the map itself gets the
        // forwarding listener below.
        clusterRenderer.setCameraIdleListener(this);
        // The map holds one idle listener, so this one forwards the event to both managers; it
        // reads offlineClusterManager when the event fires, not when it is created.
        GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                clusterManager.onCameraIdle();
                offlineClusterManager.onCameraIdle();
            }
        };
        this.map.setOnCameraIdleListener(cameraIdleListener);
        // Both managers report clicks to this handler, so onClusterItemClick and onClusterClick
        // serve online and offline users alike.
        clusterManager.setOnClusterItemClickListener((ClusterManager.OnClusterItemClickListener) this);
        clusterManager.setOnClusterClickListener((ClusterManager.OnClusterClickListener) this);
        clusterManager.setRenderer(clusterRenderer);

        offlineClusterManager = new ClusterManager<>(this.context, map);
        offlineRenderer = new UserMarkerRenderer(this.context, this.map, offlineClusterManager, this, false);
        offlineRenderer.setCameraIdleListener(this);
        this.map.setOnCameraIdleListener(cameraIdleListener);
        offlineClusterManager.setOnClusterItemClickListener((ClusterManager.OnClusterItemClickListener) this);
        offlineClusterManager.setOnClusterClickListener((ClusterManager.OnClusterClickListener) this);
        offlineClusterManager.setRenderer(offlineRenderer);

        // Marker taps reach this class first; onMarkerClick passes the ones it does not handle on
        // to the cluster managers.
        this.map.setOnCameraMoveListener(this);
        this.map.setOnMarkerClickListener(this);
        this.map.setOnMapLongClickListener(this);
        this.map.setOnMapClickListener(this);
        this.map.setOnInfoWindowClickListener(this);
        this.map.setInfoWindowAdapter(new MapInfoWindowAdapter(context, this));

        // Standalone user markers are taken from and returned to this pool rather than being added
        // to and removed from the map directly.
        markerPool = new MarkerPool();
        patternItems.add(new Dot());
        patternItems.add(new Gap(context.getResources().getDimensionPixelSize(R.dimen.circle_stroke_gap_width)));

    }

    /**
     * Maps 0 to "L", 1 to "M", and every other value, negatives included, to "F"; logMovement
     * builds its analytics label from it.
     */
    public static String genderCode(int code) {
        return code == 0 ? "L" : (code == 1 ? "M" : "F");
    }

    /**
     * Uniform value in [min, max), since nextDouble lies in [0, 1): for min 4000 and max 5000, a
     * draw of 0.25 gives 4250.
     */
    public static double randomBetween(double min, double max) {
        return (max - min) * random.nextDouble() + min;
    }

    /**
     * Point at a random distance in [distance - 1000, distance) meters and on a random bearing
     * from the given point; with distance 5000, as the star markers use, the result lies 4000 to
     * 5000 meters away.
     */
    public static LatLng randomLocation(double distance, LatLng from) {

        // set random distance here
        double d = randomBetween(distance - 1000, distance);

        // set bearing randomly
        double s = randomBetween(0, 359);
        // Folds the bearing from [0, 359) into [-180, 180): 200 becomes -160, the same compass
        // direction.
        s = s < 180 ? s : s - 360;

        return com.google.maps.android.SphericalUtil.computeOffset(from, d, s);
    }

    /**
     * Shifts a position by offset screen pixels in the direction angle + 90 degrees, working in
     * screen coordinates through the projection. It does so only when compass is true, a cluster
     * is pending or a user is selected; otherwise the position comes back unchanged. With angle 0,
     * cos 90 is 0 and sin 90 is 1, so the point moves straight down the screen by offset pixels.
     */
    public LatLng offsetLocation(double angle, float offset, LatLng originalPosition, boolean compass) {
        float useOffset = offset;
        if (compass
                || getPendingCluster() != null
                || getSelectedUser() != null) {
            Point p = map.getProjection().toScreenLocation(originalPosition);
            // The int cast truncates, so fractions of a pixel are dropped before converting back
            // to LatLng.
            Point p_new = new Point((int) (p.x + useOffset * Math.cos(Math.toRadians((angle + 90)))), (int) (p.y + useOffset * Math.sin(Math.toRadians(angle + 90))));
            originalPosition = map.getProjection().fromScreenLocation(p_new);
        }
        return originalPosition;
    }

    public void setAnimated(boolean b) {
        this.animated = b;
    }

    // create user marker
    private Marker createMarker(MapItem item, boolean startPositionFromTargetPosition) {

        // Builds a flat marker for the item and takes it from markerPool. It starts at the item's
        // target position when the flag is true, otherwise at its current location. Icon and
        // z-index are set only for TYPE_USER items, and users with a picture get the online
        // z-index.
        MarkerOptions options = new MarkerOptions();
        options.anchor(anchorPoint, anchorPoint);
        options.draggable(false);
        options.position(startPositionFromTargetPosition ? item.getTargetPosition() : item.getCurrentLocation());
        if (item.getType() == MapItem.TYPE_USER) {
            UserMarker userMarker = (UserMarker) item;
            options.icon(MapIconCache.getInstance().getMarkerIcon(context, userMarker.getGender(), userMarker.isUserOnline(), !userMarker.isThumbnail()));
            options.zIndex((userMarker.hasUserPicture() ? onlineMarkerZ : offlineMarkerZ));
        }
        options.flat(true);
        options.visible(true);

        return markerPool.obtainMarker(options, map);
    }

    /**
     * Adds a user to the map. The self user gets its own pooled marker, a search-radius drawing
     * and a camera move at the launch zoom. Any other user goes into the cluster manager for its
     * picture state, and one without a picture is recorded in offlineUserIds even while offline
     * users are hidden. Pass false to add several users and then call refreshClusters once, as
     * toggleOfflineUsers does.
     */
    public void placeUser(UserMarker userMarker, boolean flag) {
        if (userMarker.isSelf()) {
            selfMarkerMain = createMarker(userMarker, false);
            selfUser = userMarker;
            MapMarkerRenderer.drawSearchRadius(context, map, selfUser);
            selfMarkerMain.setZIndex(myMarkerZ);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(selfUser.getCurrentLocation(), zoomInLevel));
            updateAnchorOffsets(userMarker);

        } else {
            if (userMarker.hasUserPicture()) {
                clusterManager.addItem(userMarker);
            } else {
                offlineUserIds.add(userMarker.getId());
                if (showOffline) {
                    offlineClusterManager.addItem(userMarker);
                }
            }
            // Remove-on-collapse is set exactly when the user was put into a manager above.
            userMarker.setRemoveOnCollapse(userMarker.hasUserPicture() || showOffline);
            if (flag) {
                refreshClusters();
            }
        }
    }

    /**
     * Animates the camera to the self marker at the current zoom and returns true. Until the self
     * user has been placed and has both locations, it does nothing and returns false.
     */
    public boolean centerOnSelf(boolean animate) {
        boolean handled = false;
        // check if not null.
        if (selfUser != null && selfMarkerMain != null) {
            if (selfUser.getCurrentLocation() != null && selfUser.getLocation() != null) {
                LatLng selfPosition = selfMarkerMain.getPosition();
                if (selfPosition != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(selfPosition, map.getCameraPosition().zoom);
                    map.animateCamera(update);
                    handled = true;
                }
            }
        }
        return handled;
    }

    // map callbacks
    @Override
    public void onMapClick(LatLng p) {
        // Taps are acted on only while listener.isBusy() is true, and are ignored while the self
        // move animation runs, so a tap cannot retarget a moving self user.
        if (listener.isBusy()) {
            if (selfUser != null && animatorSets.get(selfUser.getId()) != null) {
                Logger.logInfo("SDMapHandler ::: Ignore map click since user is moving.");
            } else {
                setSelectedLocation(p, true);
            }
        }
    }

    /**
     * Clears any user selection, records the location and hands it to listener.moveTo. With popup
     * true, the single popupMarker is shown there, added on first use, and any pending cluster is
     * dropped. With false the popup is hidden, which onClusterClick relies on when targeting a
     * cluster.
     */
    private void setSelectedLocation(LatLng p, boolean popup) {
        deselectUser();
        targetLocation = p;
        if (popup) {
            pendingCluster = null;
            if (popupMarker != null) {
                popupMarker.setPosition(p);
                popupMarker.setVisible(true);
            } else {
                popupMarker = map.addMarker(new MarkerOptions()
                        .draggable(false)
                        .icon(MapIconCache.getInstance().getMarkerMapIcon())
                        .position(p)
                        .zIndex(popupMarkerZ));
                popupMarker.setVisible(true);
            }
        } else {
            if (popupMarker != null) {
                popupMarker.setVisible(false);
            }
        }
        if (listener != null) {
            listener.moveTo(targetLocation);
        }
    }

    /**
     * Dispatches a tap by marker identity. The popup, the star markers, the popup buttons and the
     * shadow are checked first, then the standalone moving-user markers, the self marker, and
     * finally the two cluster managers. Returning true consumes the tap, which stops the map's
     * default centering and info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean handled = true;
        // Recorded before dispatch, so a tap on a button marker also updates targetLocation.
        targetLocation = marker.getPosition();
        if (popupMarker != null && marker.equals(popupMarker)) {
            // the popup marker itself consumes the click
        }
        else if (ratingMarker != null && marker.equals(ratingMarker)) {
            showRatingDialog();
        } else if (removeAdMarker != null && marker.equals(removeAdMarker)) {
            openRemoveAds();
        } else if (topMarker != null && marker.equals(topMarker)) {
            onProfileClick();
        } else if (rightMarker != null && marker.equals(rightMarker)) {
            // The right popup marker and the shadow both close the selection.
            deselectUser();
        } else if (leftMarker != null && marker.equals(leftMarker)) {
            if (getSelectedUser() != null) {
                // The left popup button behaves like a tap on the selected user's info window.
                onInfoWindowClick(getMarkerFor(getSelectedUser()));
            }
        } else if (reportMarker != null && marker.equals(reportMarker)) {
            onReportUser();
        } else if (shadowMarker != null && marker.equals(shadowMarker)) {
            deselectUser();
        } else {
            handled = false;
            // A reverse lookup, linear in userMarkers: the loop finds the id whose standalone
            // marker was tapped and selects that user.
            if (userMarkers.containsValue(marker)) {
                handled = true;
                Iterator<Map.Entry<String, Marker>> iterator = userMarkers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Marker> pair = iterator.next();
                    if (pair.getValue().equals(marker)) {
                        onClusterItemClick((com.google.maps.android.clustering.ClusterItem) listener.findUser(pair.getKey()));
                        break;
                    }
                }
            }
            // Not an else-if, so the self marker is checked even after the moving-user lookup.
            if (marker.equals(selfMarkerMain)) {
                onClusterItemClick((com.google.maps.android.clustering.ClusterItem) selfUser);
                handled = true;
            }
            if (!handled) {
                // Markers drawn by a cluster renderer are recognised only by their own manager, so
                // each manager is asked in turn.
                handled = clusterManager.onMarkerClick(marker);
            }
            if (!handled) {
                handled = offlineClusterManager.onMarkerClick(marker);
            }
        }
        return handled;
    }

    private void onProfileClick() {
        listener.refresh();
    }

    /**
     * Reads the self user's gender, so placeUser must have run for the self user.
     */
    private void openRemoveAds() {
        Intent i = new Intent(context, RemoveAdsActivity.class);
        String gender = selfUser.getUser().getGender();
        i.putExtra("intent_data_user_gender", gender);
        context.startActivity(i);
    }

    /**
     * Logs the tap with the self user's gender, then asks the listener to clear the map.
     */
    private void onReportUser() {
        Analytics.logJumpStarClick(context, selfUser.getUser().getGender());
        listener.clearMap();
    }

    /**
     * Adds the rating star 4000 to 5000 meters from the self marker, at the star z-index, unless a
     * visible one already exists. Requires the self marker to have been placed.
     */
    public void showRatingMarker() {
        if (ratingMarker == null || !ratingMarker.isVisible()) {
            Logger.assertTrue(ratingMarker == null, "FIXME :: rating marker already created. ");
            LatLng location = randomLocation(5000, selfMarkerMain.getPosition());
            ratingMarker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .anchor(0.5f, 0.5f)
                    .visible(true)
                    .zIndex(starMarkerZ)
                    .icon(MapIconCache.getInstance().getRatingStarIcon()));
        }
    }

    /**
     * Placed the same way as the rating star, but with the remove-ad icon.
     */
    public void showRemoveAdMarker() {
        if (removeAdMarker == null || !removeAdMarker.isVisible()) {
            Logger.assertTrue(removeAdMarker == null, "FIXME :: remove ad marker already created. ");
            LatLng location = randomLocation(5000, selfMarkerMain.getPosition());
            removeAdMarker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .anchor(0.5f, 0.5f)
                    .visible(true)
                    .zIndex(starMarkerZ)
                    .icon(MapIconCache.getInstance().getRemoveAdStarIcon()));
        }
    }

    /**
     * Placed the same way as the rating star, but with the nearest-city icon.
     */
    public void showReportMarker() {
        if (reportMarker == null || !reportMarker.isVisible()) {
            LatLng location = randomLocation(5000, selfMarkerMain.getPosition());
            Logger.assertTrue(reportMarker == null, "FIXME :: remove ad marker already created. ");
            reportMarker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .anchor(0.5f, 0.5f)
                    .visible(true)
                    .zIndex(starMarkerZ)
                    .icon(MapIconCache.getInstance().getNearestCityIcon()));
        }
    }

    /**
     * When a rating is submitted, the star's animation is cancelled first so it stops moving the
     * marker. The star is then hidden, released and forgotten before the rating is logged and
     * passed to the listener.
     */
    private void showRatingDialog() {
        RatingDialogHelper.getInstance().showRatingDialog(context, new RatingDialogHelper.RatingListener() {
            @Override
            public void onRatingSubmitted(int rating, String comments) {
                if (ratingAnimator != null && ratingAnimator.isRunning()) {
                    ratingAnimator.cancel();
                }
                hideMarker(ratingMarker);
                ratingMarker = null;
                String genderLabel = Analytics.getGenderLabel(selfUser.getUser().getGender());
                String action = String.format("rating_%1$s", genderLabel);
                Analytics.logRating(context, action, rating);
                listener.onRatingSubmitted(rating, comments);
            }
        });
    }

    /**
     * Picks a point around the camera target, at up to the far-edge width divided by 2.2, scaled
     * by a random factor from 0.00 to 1.00; a 10 km far edge gives an upper limit of about 4545 m.
     * randomLocation then takes up to 1000 m off, and the point is not guaranteed to be in view;
     * the result is only logged.
     */
    private LatLng randomVisibleLocation() {
        VisibleRegion region = map.getProjection().getVisibleRegion();
        double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(region.farLeft, region.farRight) / 2.2 * (random.nextInt(101) / 100f);
        LatLng newPosition = randomLocation(distance, map.getCameraPosition().target);
        if (map.getProjection().getVisibleRegion().latLngBounds.contains(newPosition)) {
            Logger.logError("RRR _> found in visible rgion ");
        } else {
            Logger.logError("RRR -> not in visible region");
        }
        return newPosition;
    }

    /**
     * Brings each star marker that has left the visible bounds back into view: any running
     * animator is cancelled and the marker glides to randomVisibleLocation over 4000 ms with
     * deceleration. onCameraIdle calls this last.
     */
    public void refreshOffscreenMarkers() {

        // star marker
        if (ratingMarker != null) {
            if (!map.getProjection().getVisibleRegion().latLngBounds.contains(ratingMarker.getPosition())) {
                if (ratingAnimator != null && ratingAnimator.isRunning()) {
                    ratingAnimator.cancel();
                }
                LatLng newPosition = randomVisibleLocation();
                ratingAnimator = MarkerAnimator.animateMarker(null, ratingMarker, newPosition, new AnimationHelper.AnimationCallback());
                ratingAnimator.setInterpolator(new DecelerateInterpolator());
                ratingAnimator.setDuration(4000).start();
            }
        }

        // ad
        if (removeAdMarker != null) {
            if (!map.getProjection().getVisibleRegion().latLngBounds.contains(removeAdMarker.getPosition())) {
                if (removeAdAnimator != null && removeAdAnimator.isRunning()) {
                    removeAdAnimator.cancel();
                }
                LatLng newPosition = randomVisibleLocation();
                removeAdAnimator = MarkerAnimator.animateMarker(null, removeAdMarker, newPosition, new AnimationHelper.AnimationCallback());
                removeAdAnimator.setInterpolator(new DecelerateInterpolator());
                removeAdAnimator.setDuration(4000).start();
            }
        }

        // report marker
        if (reportMarker != null) {
            if (!map.getProjection().getVisibleRegion().latLngBounds.contains(reportMarker.getPosition())) {
                if (reportAnimator != null && reportAnimator.isRunning()) {
                    reportAnimator.cancel();
                }
                LatLng newPosition = randomVisibleLocation();
                reportAnimator = MarkerAnimator.animateMarker(null, reportMarker, newPosition, new AnimationHelper.AnimationCallback());
                reportAnimator.setInterpolator(new DecelerateInterpolator());
                reportAnimator.setDuration(4000).start();
            }
        }
    }

    /**
     * Jumps or animates the rating star to a new point 4000 to 5000 meters from the self marker.
     * The animated duration is distance / (multiplier × 3), rounded to whole seconds: 3000 m with
     * multiplier 5 gives round(200), so 200000 ms; with animated false it is 1000 ms. The self
     * marker, self user and rating marker must all exist.
     */
    public void moveRatingMarker(boolean immediate) {
        if (ratingAnimator != null && ratingAnimator.isRunning()) {
            ratingAnimator.cancel();
        }
        LatLng newPosition = randomLocation(5000, selfMarkerMain.getPosition());
        if (immediate) {
            ratingMarker.setPosition(newPosition);
        } else {
            double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(ratingMarker.getPosition(), newPosition);
            boolean male = selfUser.getGender() == 1;
            long duration = Math.round(distance / (listener.getMapState().getUmsMultiplier(male, true) * 3.0)) * 1000;
            duration = animated ? duration : 1000;
            ratingAnimator = MarkerAnimator.animateMarker(null, ratingMarker, newPosition, new AnimationHelper.AnimationCallback());
            ratingAnimator.setInterpolator(new LinearInterpolator());
            ratingAnimator.setDuration(duration).start();
        }
    }

    /**
     * Same as moveRatingMarker, applied to the remove-ad star.
     */
    public void moveRemoveAdMarker(boolean immediate) {
        if (removeAdAnimator != null && removeAdAnimator.isRunning()) {
            removeAdAnimator.cancel();
        }
        LatLng newPosition = randomLocation(5000, selfMarkerMain.getPosition());
        if (immediate) {
            removeAdMarker.setPosition(newPosition);
        } else {
            double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(removeAdMarker.getPosition(), newPosition);
            boolean male = selfUser.getGender() == 1;
            long duration = Math.round(distance / (listener.getMapState().getUmsMultiplier(male, true) * 3.0)) * 1000;
            duration = animated ? duration : 1000;
            removeAdAnimator = MarkerAnimator.animateMarker(null, removeAdMarker, newPosition, new AnimationHelper.AnimationCallback());
            removeAdAnimator.setInterpolator(new LinearInterpolator());
            removeAdAnimator.setDuration(duration).start();
        }
    }

    /**
     * Same as moveRatingMarker, applied to the report star.
     */
    public void moveReportMarker(boolean immediate) {
        if (reportAnimator != null && reportAnimator.isRunning()) {
            reportAnimator.cancel();
        }
        LatLng newPosition = randomLocation(5000, selfMarkerMain.getPosition());
        if (immediate) {
            reportMarker.setPosition(newPosition);
        } else {
            double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(reportMarker.getPosition(), newPosition);
            boolean male = selfUser.getGender() == 1;
            long duration = Math.round(distance / (listener.getMapState().getUmsMultiplier(male, true) * 3.0)) * 1000;
            duration = animated ? duration : 1000;
            reportAnimator = MarkerAnimator.animateMarker(null, reportMarker, newPosition, new AnimationHelper.AnimationCallback());
            reportAnimator.setInterpolator(new LinearInterpolator());
            reportAnimator.setDuration(duration).start();
        }
    }


    /**
     * Finds the marker currently drawing a user. A standalone marker in userMarkers comes first,
     * then the self marker, then the renderer matching the user's picture state. The result may be
     * null, and callers check for that.
     */
    private Marker getMarkerFor(UserMarker item) {
        Marker marker = userMarkers.get(item.getId());
        if (marker == null) {
            if (item.isSelf()) {
                marker = selfMarkerMain;
            } else if (item.hasUserPicture()) {
                marker = clusterRenderer.getMarker(item);
            } else {
                marker = offlineRenderer.getMarker(item);
            }
        }
        return marker;
    }

    /**
     * Starts moving a user's marker toward getCurrentLocation. For another user with no standalone
     * marker yet, whose target position differs from its current location, a pooled marker is
     * created at the target position and stored in userMarkers. The user is then removed from its
     * cluster manager, so only that marker is drawn during the move.
     */
    public void updateUser(UserMarker userMarker) {
        Marker marker = userMarker.isSelf() ? selfMarkerMain : userMarkers.get(userMarker.getId());
        if (marker == null && !userMarker.isSelf()) {
            boolean movedImmediately = (userMarker.getTargetPosition() != null && !userMarker.getTargetPosition().equals(userMarker.getCurrentLocation()));
            if (movedImmediately) {
                marker = createMarker(userMarker, true);
                userMarkers.put(userMarker.getId(), marker);
                setUserVisible(userMarker, false);
                if(userMarker.hasUserPicture()){
                    userMarker.setMarkerOnly(marker);
                }
                if (userMarker.hasUserPicture()) {
                    clusterManager.removeItem(userMarker);
                } else {
                    offlineClusterManager.removeItem(userMarker);
                }
            }
        }
        if (marker != null && !marker.getPosition().equals(userMarker.getCurrentLocation())) {
            // The duration is distance / multiplier in seconds, rounded: 420 m with multiplier 4
            // gives 105 s. animateUserMove is passed at least 1000 ms, and with animated false the
            // duration is exactly 1000 ms.
            double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(marker.getPosition(), userMarker.getCurrentLocation());
            boolean male = userMarker.getGender() == 1;
            long duration = Math.round(distance / (listener.getMapState().getUmsMultiplier(male, userMarker.isSelf()))) * 1000;
            duration = animated ? duration : 1000;
            Logger.logError("SDMapHandler :::  Move user from position = " + marker.getPosition() + " to position " + userMarker.getCurrentLocation() + " distance = " + distance);
            // For a self move, the selected user's gender is stored as the move's origin for the
            // analytics label.
            if (userMarker.isSelf()) {
                UserMarker selectedUser = getSelectedUser();
                if (selectedUser != null) {
                    lastMoveFrom = selectedUser.getGender();
                } else {
                    lastMoveFrom = 0;
                }
            }
            animateUserMove(userMarker, marker, userMarker.getCurrentLocation(), Math.max(1000, duration));
        }
    }

    /**
     * Replaces any running move for the user. For other users the old set loses its map entries
     * and listeners before cancel, so this class's cancel and end callbacks never see it. For the
     * self user, cancel still reaches onAnimationCancel and then onAnimationEnd, which log the
     * cancelled move and remove the map entries.
     */
    private void animateUserMove(UserMarker user, Marker marker, LatLng to, long duration) {
        AnimatorSet animatorSet = animatorSets.get(user.getId());
        boolean isSelf = user.isSelf();
        if (animatorSet != null) {
            if (!isSelf) {
                animatorUsers.remove(animatorSet);
                animatorSets.remove(user.getId());
                animatorSet.removeAllListeners();
            }
            animatorSet.cancel();
        }
        if (isSelf) {
            // For the self user, four points zoomInDistance meters from the start and from the
            // destination, at bearings 235 and 45, must all be in view. If any is outside, the
            // camera animates to bounds containing all four, with no padding.
            LatLngBounds viewport = map.getProjection().getVisibleRegion().latLngBounds;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng left = com.google.maps.android.SphericalUtil.computeOffset(marker.getPosition(), zoomInDistance, 235);
            LatLng right = com.google.maps.android.SphericalUtil.computeOffset(marker.getPosition(), zoomInDistance, 45);
            LatLng left_2 = com.google.maps.android.SphericalUtil.computeOffset(to, zoomInDistance, 45);
            LatLng right_2 = com.google.maps.android.SphericalUtil.computeOffset(to, zoomInDistance, 235);
            if (!viewport.contains(left)
                    || !viewport.contains(right_2)
                    || !viewport.contains(right)
                    || !viewport.contains(left_2)) {
                builder.include(left).include(right_2).include(right).include(left_2);
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
                map.animateCamera(update);
            }
            // Read just after any camera update starts; the move's end handler animates back to
            // this zoom.
            lastZoom = map.getCameraPosition().zoom;
        }
        if (user.isSelf()) {
            // A new self move: logMovement may log once more.
            movementLogged = false;
            Logger.assertTrue(marker.isVisible(), "FIXME :: self marker invisible");
        }
        startMoveAnimation(user, marker, to, duration);
    }

    /**
     * Logs only the first end or cancel of a self move. The label joins genderCode of the self
     * user and of lastMoveFrom: self gender 1 with nothing selected (0) gives "act_move_M2L".
     * Requires the self user to be set.
     */
    private void logMovement(LatLng start, LatLng end, boolean canceled) {
        if (!movementLogged) {
            movementLogged = true;
            double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(start, end);
            Logger.logInfo("Analytics : Logging user movement : distance = " + distance);
            int gender = getSelfUser().getGender();
            String action = canceled ? "Move_Cancelled" : "Move_Finished";
            String label = String.format("act_move_%1$s2%2$s", genderCode(gender), genderCode(lastMoveFrom));
            Analytics.logUserMovement(context, action, label, distance);
        }
    }


    /**
     * Builds the AnimatorSet for one move. A linear ValueAnimator yields the marker position; its
     * end listener restores the camera after a self move, and its update listener keeps the circle
     * and the popup markers on the moving marker. The set is recorded in animatorSets and
     * animatorUsers and reports to this class's AnimatorListener methods.
     */
    private void startMoveAnimation(final UserMarker user, Marker marker, final LatLng to, long duration) {
        // A running removal fade would otherwise keep changing the marker's alpha during the move.
        if (user.getSizeAnimator() != null) {
            user.getSizeAnimator().cancel();
            user.setSizeAnimator(null);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator valueAnimator = MarkerAnimator.animateMarker(user, marker, to, new AnimationHelper.AnimationCallback());
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When a self move finishes, it is logged, and the zoom saved in animateUserMove
                // is restored before showUser. showUser runs whether the camera animation finishes
                // or is cancelled.
                if (user.isSelf()) {
                    logMovement(user.getLocation(), selfMarkerMain.getPosition(), false);
                    if (lastZoom > 0) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(selfMarkerMain.getPosition()).zoom(lastZoom).build());
                        map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                listener.showUser(user);
                            }

                            @Override
                            public void onCancel() {
                                listener.showUser(user);
                            }
                        });

                    } else {
                        listener.showUser(user);

                    }
                }
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator from MarkerAnimator.animateMarker must provide a LatLng value named
                // "position".
                LatLng position = (LatLng) animation.getAnimatedValue("position");
                if (user.isSelf()) {
                    onMoveUpdate();
                } else {
                    onUserLocation(user.getUser().getJid(), position);
                }
                onSelectedLocation(user, position);
                Circle circle = user.getCircle();
                if (circle != null) {
                    circle.setCenter(position);
                }
                if (user.isSelected()) {
                    // Web Mercator meters per screen pixel at this latitude and zoom: the equator
                    // length, 2π × 6378137 m, scaled by cos(latitude), over the world width of 256
                    // × 2^zoom pixels. At the equator and zoom 15 this is 40075017 / 8388608,
                    // about 4.78 m per pixel.
                    double a = 256 * java.lang.Math.pow(2, map.getCameraPosition().zoom);
                    double x = java.lang.Math.cos(position.latitude * java.lang.Math.PI / 180);
                    double pixelMeterMercator = (x * 2 * java.lang.Math.PI * 6378137) / a;
                    moveDirectionMarkers(pixelMeterMercator, position);
                }
            }
        });
        // This class listens on the set, not on its child animator; onAnimationEnd and
        // onAnimationCancel find the user through animatorUsers.
        animatorSet.addListener(this);
        Logger.assertTrue(animatorUsers.size() == animatorSets.size(), "mAnimatingMarkers & mAnimatorSet must be of same size");
        animatorUsers.put(animatorSet, user.getId());
        animatorSets.put(user.getId(), animatorSet);
        valueAnimator.setDuration(duration);
        animatorSet.play(valueAnimator);
        if (listener != null) {
            // The listener receives the move duration before the set starts.
            listener.showUserDelayed(user, valueAnimator.getDuration());
        }
        animatorSet.start();
        // A self move hides the info window of whatever is selected, or of the popup marker when
        // no user is selected.
        if (user.isSelf()) {
            Marker selected;
            if (getSelectedUser() != null) {
                selected = getMarkerFor(getSelectedUser());
            } else {
                selected = popupMarker;
            }
            if (selected != null && selected.isVisible()) {
                selected.hideInfoWindow();
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Runs when a move set ends, also after a cancel. For the self user, the position snaps to the
     * marker, and the popup is hidden when the marker reached it or a user is selected. Another
     * user more than 100 km from the camera target is removed; a nearer one returns its standalone
     * marker to the pool and goes back into its cluster manager at its current location. If the
     * user is no longer found, only the pooled marker is released.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        String userEventId = animatorUsers.get(animation);
        // selfUser must still be set here; any other id is looked up through the listener and may
        // come back null.
        UserMarker user = selfUser.getId().equals(userEventId) ? selfUser : listener.findUser(userEventId);
        // Removes the animatorUsers entry and uses the returned id to drop the animatorSets entry,
        // so both maps stay the same size.
        animatorSets.remove(animatorUsers.remove(animation));
        if (user != null) {
            if (user.isSelf()) {
                if (popupMarker != null) {
                    if (popupMarker.getPosition().equals(selfMarkerMain.getPosition())
                            || getSelectedUser() != null) {
                        popupMarker.setVisible(false);
                        if (getSelectedUser() == null) {
                            targetLocation = null;
                        }
                    }
                }
                user.setPosition(selfMarkerMain.getPosition());
            } else {
                if (isFarFromCamera(user.getCurrentLocation())) {
                    removeUser(user);
                } else {
                    boolean markerExists = userMarkers.get(user.getId()) != null;
                    if (markerExists) {
                        Marker old_marker = userMarkers.remove(user.getId());
                        markerPool.releaseMarker(old_marker);
                    } else {
                        Logger.assertTrue(false, "FIXME:: Marker is always removed from cluster before starting animation");
                    }
                    user.setPosition(user.getCurrentLocation());
                    if (user.hasUserPicture()) {
                        clusterManager.addItem(user);
                        clusterManager.cluster();
                    } else {
                        offlineClusterManager.addItem(user);
                        offlineClusterManager.cluster();
                    }
                }
            }
        } else {

            boolean markerExists = userMarkers.get(userEventId) != null;
            if (markerExists) {
                Marker old_marker = userMarkers.remove(userEventId);
                markerPool.releaseMarker(old_marker);
            }
        }
    }

    /**
     * True when the location is more than 100000 m (100 km) from the camera target, and also when
     * the location is null.
     */
    private boolean isFarFromCamera(LatLng location) {
        boolean isFar = true;
        if (location != null) {
            LatLng cameraPosition = map.getCameraPosition().target;
            Location.distanceBetween(cameraPosition.latitude, cameraPosition.longitude, location.latitude, location.longitude, distanceResult);
            isFar = distanceResult[0] > 100000;
        }
        return isFar;
    }

    /**
     * Called by cancel, before onAnimationEnd, and only the self user is handled. The move is
     * logged as cancelled, and the user's position, circle and listener view are set to where the
     * marker stopped. findUser must not return null here, and the self user's circle must exist.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        String userId = animatorUsers.get(animation);
        UserMarker user = selfUser.getId().equals(userId) ? selfUser : listener.findUser(userId);
        if (user.isSelf()) {
            LatLng lastPosition = selfMarkerMain.getPosition();
            logMovement(selfUser.getLocation(), lastPosition, true);
            selfUser.setPosition(lastPosition);
            user.getCircle().setCenter(lastPosition);
            if (listener != null) {
                listener.showUserAt(user, lastPosition);
            }
        }
    }

    /**
     * Hides the popup marker unless the self user is moving toward it, then clears the selection;
     * restoring the selected user's marker is deselectUser's job.
     */
    private void clearSelectedItem() {
        if (popupMarker != null && selfUser != null && animatorSets.get(selfUser.getId()) == null) {
            popupMarker.setVisible(false);
        }
        selectedItem = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Null unless the selected item is a user.
     */
    public UserMarker getSelectedUser() {
        return selectedItem != null && selectedItem.getType() == MapItem.TYPE_USER ? (UserMarker) selectedItem : null;
    }

    /**
     * A forced-visible user stays visible even when false is passed.
     */
    public void setUserVisible(UserMarker user, boolean visible) {
        user.setMarker(getMarkerFor(user), visible || user.isForcedVisible());
    }

    /**
     * For a user with no standalone marker, moves it between the two managers to match its
     * picture, dot and thumbnail state, updates offlineUserIds and reclusters. A user with a
     * picture leaves the offline manager if it is a dot while offline users are shown, and joins
     * the online manager if it is a thumbnail. A user without one joins the offline manager only
     * when offline users are shown and it is a thumbnail, is deselected while they are hidden, and
     * always leaves the online manager.
     */
    public void addUser(UserMarker user) {
        Marker userMarker = userMarkers.get(user.getId());
        if (userMarker == null) {
            if (user.hasUserPicture()) {
                if (showOffline && user.isDot()) {
                    offlineClusterManager.removeItem(user);
                    user.setRemoveOnCollapse(false);
                }
                if (user.isThumbnail()) {
                    clusterManager.addItem(user);
                    user.setRemoveOnCollapse(true);
                }
                offlineUserIds.remove(user.getId());
            } else {
                if (showOffline) {
                    if (user.isThumbnail()) {
                        this.offlineClusterManager.addItem(user);
                        user.setRemoveOnCollapse(true);
                    } else {
                        user.setRemoveOnCollapse(false);
                    }
                } else {
                    if (user.isSelected()) {
                        deselectUser();
                    }
                    user.setRemoveOnCollapse(false);
                }
                clusterManager.removeItem(user);
                offlineUserIds.add(user.getId());
            }
            refreshClusters();
        }
    }

    public UserMarker getSelfUser() {
        return selfUser;
    }

    /**
     * Requires the self marker, so it throws NullPointerException before placeUser or after clear.
     */
    public LatLng getSelfPosition() {
        return selfMarkerMain.getPosition();
    }

    /**
     * Tapping the user who is already selected deselects them, so a second tap toggles the
     * selection off. Any other item replaces the current selection, and popup markers are shown
     * only for TYPE_USER items. Returning true consumes the click.
     */
    @Override
    public boolean onClusterItemClick(com.google.maps.android.clustering.ClusterItem item) {
        pendingCluster = null;
        if (selectedItem != null) {
            if (((MapItem) item).getType() == MapItem.TYPE_USER
                    && selectedItem.getId().equals(((UserMarker) item).getId())) {
                deselectUser();
                clearSelectedItem();
                return true;
            }
            deselectUser();
        }
        clearSelectedItem();
        selectedItem = (MapItem) item;
        if (selectedItem.getType() == MapItem.TYPE_USER) {
            showSelectedUser();
        }
        return true;
    }

    /**
     * Recomputes pixelScale from the meters per pixel at the marker's latitude and the current
     * zoom, then repositions the popup markers if the user is selected. pixelScale is shared state
     * that moveDirectionMarkers adds to its radius, so this must run whenever the zoom changes.
     */
    public void updateAnchorOffsets(UserMarker user) {
        Marker marker = null;
        if (user.isSelf()) {
            marker = selfMarkerMain;
        } else {
            marker = getMarkerFor(user);
        }
        if (marker != null) {
            float zoomLevel = map.getCameraPosition().zoom;
            double a = 256 * java.lang.Math.pow(2, zoomLevel);
            double x = java.lang.Math.cos(marker.getPosition().latitude * java.lang.Math.PI / 180);
            double pixelMeterMercator = (x * 2 * java.lang.Math.PI * 6378137) / a;
            // 46 / 1.5 equals the 30.666... pixel factor used in showDirectionMarkers, so the
            // popups rest exactly where the springs ended; at 4.78 m per pixel this gives about
            // 146.5 m.
            pixelScale = (float) pixelMeterMercator * 46.0f / 1.5f;
            if (user.isSelected()) {
                moveDirectionMarkers(pixelMeterMercator, marker.getPosition());
            }
        }
    }

    /**
     * Marks the selected user, lifts its marker above the other users (the self marker keeps its
     * own z-index), tells the listener, starts the popup springs and puts a shadow marker under
     * it. The shadow is created once and afterwards only moved and shown. It is given the icon for
     * the user's gender, compared with "male" ignoring case.
     */
    private void showSelectedUser() {
        if (selectedItem.getType() == MapItem.TYPE_USER) {
            UserMarker selectedUser = (UserMarker) selectedItem;
            selectedUser.setSelected(true);
            final Marker userMarker = getMarkerFor(selectedUser);
            if (userMarker != null) {
                if (!selectedUser.isSelf()) {
                    userMarker.setZIndex(selectedMarkerZ);
                }
            }
            selectedUser.setMarker(userMarker, true);
            listener.setUserSelected(selectedUser, selectedUser.isSelected());
            showDirectionMarkers();
            updateAnchorOffsets(selectedUser);
            final BitmapDescriptor shadowCircle = selectedUser.getUser().getGender().equalsIgnoreCase("male")
                    ? MapIconCache.getInstance().getShadowCircleA() : MapIconCache.getInstance().getShadowCircleB();
            if (shadowMarker == null) {
                float selectedUserN = Float.valueOf(context.getString(R.string.SHADOW_MARKER_DEFAULT_Z_INDEX));
                shadowMarker = map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(selectedUser.getLocation())
                        .zIndex(selectedUserN)
                );
            }
            shadowMarker.setVisible(true);
            shadowMarker.setPosition(selectedUser.getLocation());
            shadowMarker.setIcon(shadowCircle);
            setSelectedMarkerState(selectedUser, true);
        }
    }

    /**
     * Adds the three popup markers at the selected item's location, or moves existing ones there,
     * then springs each outward to its end point. Top and right stay hidden until their springs
     * start; left is shown at once unless the self user is selected. Requires a selected user,
     * since getSelectedUser is dereferenced.
     */
    private void showDirectionMarkers() {
        if (selectedItem != null) {
            Marker selectedMarker = getSelectedMarker();
            LatLng location = selectedMarker != null ? selectedMarker.getPosition() : selectedItem.getLocation();
            double a = 256 * java.lang.Math.pow(2, map.getCameraPosition().zoom);
            double x = java.lang.Math.cos(location.latitude * java.lang.Math.PI / 180);
            // The radius below covers 30.67 + 24 pixels at this zoom: at 4.78 m per pixel about
            // 261 m, the same radius moveDirectionMarkers later computes as 24 pixels plus
            // pixelScale.
            double pixelMeterMercator = (x * 2 * java.lang.Math.PI * 6378137) / a;
            // distance of the popup items from the marker centre
            double distance = 30.666666666666668 * pixelMeterMercator + pixelMeterMercator * 24.0;
            final UserMarker user = getSelectedUser();
            // left
            final LatLng left = com.google.maps.android.SphericalUtil.computeOffset(location, distance, -popupItemsAngle);
            // Top goes due north (bearing 0) for other users. For the self user, top and right use
            // -selfPopupItemsAngle and selfPopupItemsAngle, and left, which stays hidden for self,
            // keeps -popupItemsAngle.
            final LatLng mid = com.google.maps.android.SphericalUtil.computeOffset(location, distance, user.isSelf()? -selfPopupItemsAngle : 0 );
            // right
            final LatLng right  = com.google.maps.android.SphericalUtil.computeOffset(location, distance, user.isSelf()? selfPopupItemsAngle : popupItemsAngle);
            int gender = getSelectedUser().getGender();
            if (topMarker == null) {
                topMarker = map.addMarker(new MarkerOptions()
                        .position(selectedItem.getLocation())
                        .anchor(0.5f, 0.5f)
                        .icon(MapIconCache.getInstance().getPopInfoIcon(gender)));
            } else {
                topMarker.setPosition(selectedItem.getLocation());
            }
            if (leftMarker == null) {
                leftMarker = map.addMarker(new MarkerOptions()
                        .position(selectedItem.getLocation())
                        .anchor(0.5f, 0.5f)
                        .icon(MapIconCache.getInstance().getPopChatIcon(gender)));
            } else {
                leftMarker.setPosition(selectedItem.getLocation());
            }
            if (rightMarker == null) {
                rightMarker = map.addMarker(new MarkerOptions()
                        .position(selectedItem.getLocation())
                        .anchor(0.5f, 0.5f)
                        .icon(MapIconCache.getInstance().getPopCloseIcon(gender)));
            } else {
                rightMarker.setPosition(selectedItem.getLocation());
            }
            topMarker.setVisible(false);
            leftMarker.setVisible(!getSelectedUser().isSelf());
            rightMarker.setVisible(false);
            topMarker.setZIndex(popupMarkerZ);
            leftMarker.setZIndex(popupMarkerZ);
            rightMarker.setZIndex(popupMarkerZ);
            directionsActive = true;
            // A new spring system per call drives three springs from 0 to 1; the shared callback
            // turns each value into a point between the item location and that marker's end point.
            com.facebook.rebound.SpringSystem springSystem = com.facebook.rebound.SpringSystem.create();

            com.facebook.rebound.Spring spring = springSystem.createSpring();
            final AnimationHelper.AnimationCallback animationCallback = new AnimationHelper.AnimationCallback();
            spring.addListener(new com.facebook.rebound.SpringListener() {
                @Override
                public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    // Each update moves the marker to the interpolated point between the item
                    // location and its end point. Once the selection or marker is gone, the
                    // listener calls spring.setAtRest() instead.
                    if (selectedItem != null && leftMarker != null) {
                        float value = (float) spring.getCurrentValue();
                        LatLng animatedPosition = animationCallback.interpolate(value, selectedItem.getLocation(), left);
                        leftMarker.setPosition(animatedPosition);
                    } else {
                        spring.setAtRest();
                    }
                }

                @Override
                public void onSpringActivate(com.facebook.rebound.Spring spring) {
                }

                @Override
                public void onSpringAtRest(com.facebook.rebound.Spring spring) {

                }

                @Override
                public void onSpringEndStateChange(com.facebook.rebound.Spring spring) {

                }
            });
            // Setting the current value 0 and then end value 1 starts the spring; the listener
            // above moves the left marker on each update.
            spring.setCurrentValue(0);
            spring.setEndValue(1);

            // spring effect for top
            com.facebook.rebound.Spring spring2 = springSystem.createSpring();
            spring2.addListener(new com.facebook.rebound.SpringListener() {
                @Override
                public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    if (selectedItem != null && topMarker != null) {
                        float value = (float) spring.getCurrentValue();
                        LatLng animatedPosition = animationCallback.interpolate(value, selectedItem.getLocation(), mid);
                        topMarker.setPosition(animatedPosition);
                    } else {
                        spring.setAtRest();
                    }
                }

                @Override
                public void onSpringAtRest(com.facebook.rebound.Spring spring) {

                }

                @Override
                public void onSpringActivate(com.facebook.rebound.Spring spring) {
                    // The top marker was hidden above and appears once its spring starts moving.
                    topMarker.setVisible(true);
                }

                @Override
                public void onSpringEndStateChange(com.facebook.rebound.Spring spring) {

                }
            });

            spring2.setCurrentValue(0);
            spring2.setEndValue(1);

            // spring effect for right
            com.facebook.rebound.Spring spring3 = springSystem.createSpring();
            spring3.addListener(new com.facebook.rebound.SpringListener() {
                @Override
                public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                    if (selectedItem != null && rightMarker != null) {
                        float value = (float) spring.getCurrentValue();
                        LatLng animatedPosition = animationCallback.interpolate(value, selectedItem.getLocation(), right);
                        rightMarker.setPosition(animatedPosition);
                    } else {
                        spring.setAtRest();
                    }
                }

                @Override
                public void onSpringAtRest(com.facebook.rebound.Spring spring) {
                    // Only this spring clears the flag; the top and left spring listeners do not
                    // touch it.
                    directionsActive = false;
                }

                @Override
                public void onSpringActivate(com.facebook.rebound.Spring spring) {
                    rightMarker.setVisible(true);
                }

                @Override
                public void onSpringEndStateChange(com.facebook.rebound.Spring spring) {

                }
            });

            spring3.setCurrentValue(0);
            spring3.setEndValue(1);
        }
    }

    /**
     * Keeps the popup markers and the shadow on a marker that moves or a camera that zooms. It
     * uses a radius of 24 pixels plus pixelScale meters and the same bearings as
     * showDirectionMarkers. It does nothing while the springs are active, and moves only popup
     * markers that are visible.
     */
    private void moveDirectionMarkers(double pixelMeterMercator, LatLng location) {
        if (selectedItem != null) {
            if (!directionsActive) {
                double distance = pixelMeterMercator * 24.0;
                final UserMarker user = getSelectedUser();
                // left
                LatLng left = com.google.maps.android.SphericalUtil.computeOffset(location, distance + pixelScale, -popupItemsAngle);
                // top
                LatLng top = com.google.maps.android.SphericalUtil.computeOffset(location, distance + pixelScale, user.isSelf()? -selfPopupItemsAngle : 0);
                // right
                LatLng bottom = com.google.maps.android.SphericalUtil.computeOffset(location, distance + pixelScale, user.isSelf()? selfPopupItemsAngle : popupItemsAngle);

                // apply to markers
                if (topMarker != null && topMarker.isVisible()) {
                    topMarker.setPosition(top);
                }
                if (leftMarker != null && leftMarker.isVisible()) {
                    leftMarker.setPosition(left);
                }
                if (rightMarker != null && rightMarker.isVisible()) {
                    rightMarker.setPosition(bottom);
                }
                if(shadowMarker != null){
                    shadowMarker.setPosition(location);
                }
            }
        }
    }

    /**
     * Clears selectedItem first, then restores the user's marker. Other users get their normal
     * z-index back, their info window hidden and their circle removed; the self marker returns to
     * myMarkerZ. Afterwards the marker stays visible only for the self user. The shadow is hidden
     * and the popup markers are removed even when no user was selected.
     */
    public void deselectUser() {
        if (selectedItem != null && selectedItem.getType() == MapItem.TYPE_USER) {
            final UserMarker selectedUser = (UserMarker) selectedItem;
            selectedItem = null;
            if (listener != null) {
                listener.setUserSelected(selectedUser, false);
            }
            selectedUser.setSelected(false);
            Marker userMarker = getMarkerFor(selectedUser);
            if (!selectedUser.isSelf()) {
                if (userMarker != null) {
                    userMarker.hideInfoWindow();
                    userMarker.setZIndex(selectedUser.hasUserPicture() ? onlineMarkerZ : offlineMarkerZ);
                }
                if (selectedUser.getCircle() != null) {
                    selectedUser.getCircle().remove();
                }
                selectedUser.setCircle(null);
            } else {
                selfMarkerMain.setZIndex(myMarkerZ);
            }
            selectedUser.setMarker(userMarker, selectedUser.isSelf());
            setSelectedMarkerState(selectedUser, false);
        } else {
            selectedItem = null;
        }
        if (shadowMarker != null) {
            shadowMarker.setVisible(false);
        }
        removeDirectionMarkers();
    }

    /**
     * Marks the user as selected after clearing the previous selection, without drawing popup
     * markers or changing z-indexes.
     */
    void selectUser(UserMarker selectedUser) {
        // de-select if we already had
        deselectUser();

        // then select the new one
        selectedItem = selectedUser;
        selectedUser.setSelected(true);
    }

    /**
     * Removes the popup markers from the map and nulls them; the spring listeners see the nulls
     * and come to rest.
     */
    private void removeDirectionMarkers() {
        if (topMarker != null) {
            topMarker.remove();
            topMarker = null;
        }
        if (leftMarker != null) {
            leftMarker.remove();
            leftMarker = null;
        }
        if (rightMarker != null) {
            rightMarker.remove();
            rightMarker = null;
        }
    }

    /**
     * Below the map's maximum zoom, zooms to the bounds of all users in the cluster with 100
     * pixels of padding. At maximum zoom the cluster cannot split further, so it becomes the
     * target: pendingCluster is set before setSelectedLocation, which hides the popup and leaves
     * it in place, and the cluster goes to listener.addItem. Items are cast to UserMarker, so a
     * cluster must contain only users.
     */
    @Override
    public boolean onClusterClick(com.google.maps.android.clustering.Cluster cluster) {
        if (map.getCameraPosition().zoom < map.getMaxZoomLevel()) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (UserMarker userMarker : (Collection<UserMarker>) cluster.getItems()) {
                builder.include(userMarker.getLocation());
            }
            final LatLngBounds bounds = builder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
            map.animateCamera(cameraUpdate);
        } else {
            this.pendingCluster = cluster;
            setSelectedLocation(cluster.getPosition(), false);
            listener.addItem(cluster);
        }
        return true;
    }

    public com.google.maps.android.clustering.Cluster getPendingCluster() {
        return this.pendingCluster;
    }

    /**
     * Handed to both renderers as their idle listener; the map's own idle listener is the
     * forwarding one from the constructor. Reports the camera to the listener, pulls the zoom back
     * up to minZoom, enables the map only while the self marker is in view, and glides the self
     * circle toward the camera target over 2000 ms.
     */
    @Override
    public void onCameraIdle() {
        listener.zoomTo(map.getCameraPosition().target, map.getCameraPosition().zoom);
        float zoom = map.getCameraPosition().zoom;
        if (zoom < minZoom) {
            map.animateCamera(CameraUpdateFactory.zoomTo(minZoom));
        }
        if (selfMarkerMain != null) {
            LatLngBounds viewport = map.getProjection().getVisibleRegion().latLngBounds;
            boolean enable = viewport.contains(selfMarkerMain.getPosition());
            listener.setMapEnabled(enable);
        }
        if (selfUser != null && selfUser.getCircle() != null) {
            // The fill alpha fades with zoom: zoomAlpha is 4 × zoomPercent, capped at 100, and the
            // alpha drops by that percentage. With alpha 200 at 10% of the zoom range, zoomAlpha
            // is 40 and alpha becomes 200 − 40 × 200 / 100 = 120; at 25% or more it reaches 0.
            int zoomAlpha = Math.min(100, zoomPercent(zoom) * 4);
            int color = selfUser.getDotSize();
            int alpha = Color.alpha(color);
            alpha = alpha - zoomAlpha * alpha / 100;
            // A previous glide is cancelled with its listeners removed, so two animators never
            // move the circle at once.
            if (colorAnimator != null && colorAnimator.isRunning()) {
                colorAnimator.removeAllListeners();
                colorAnimator.cancel();
            }
            colorAnimator = ValueAnimator.ofObject(new TypeEvaluator<LatLng>() {
                @Override
                public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                    double lat = startValue.latitude + (endValue.latitude
                            - startValue.latitude)
                            * fraction;

                    // fix to shortest (cheapest route)
                    double diff = endValue.longitude - startValue.longitude;
                    // Takes the shorter way across the antimeridian: from 170 to −170, the raw
                    // difference −340 becomes 20, so the circle moves 20 degrees east, and LatLng
                    // wraps the resulting longitude back into range.
                    double normalized = Math.abs(diff) > 180 ? diff - Math.signum(diff) * 360 : diff;
                    double lng = normalized * fraction + startValue.longitude;
                    return new LatLng(lat, lng);
                }
            }, selfUser.getCircle().getCenter(), map.getCameraPosition().target);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LatLng position = (LatLng) animation.getAnimatedValue();
                    if (selfUser != null
                            && selfUser.getCircle() != null) {
                        selfUser.getCircle().setCenter(position);
                    }
                }
            });
            // Green while offline users are shown, red otherwise, the same choice
            // toggleOfflineUsers makes.
            int sizeColor = android.support.v4.content.ContextCompat.getColor(context, showOffline ? R.color.finish_green : android.R.color.holo_red_light);
            colorAnimator.setInterpolator(new DecelerateInterpolator());
            colorAnimator.setDuration(2000);
            colorAnimator.start();
            selfUser.getCircle().setFillColor(Color.argb(alpha, Color.red(sizeColor), Color.green(sizeColor), Color.blue(sizeColor)));
        }
        refreshOffscreenMarkers();
    }

    /**
     * Zoom as a percentage between the configured min zoom and the map's max: min 3, max 21 and
     * zoom 12 give round(100 × 9 / 18) = 50; below min zoom the result is negative.
     */
    private int zoomPercent(float zoom) {
        // zoom percent based on settings
        float minZoom = listener.getMapState().getMinZoom();
        return Math.round(100 * (zoom - minZoom) / (map.getMaxZoomLevel() - minZoom));
    }

    @Override
    public void onMapLongClick(LatLng point) {
    }


    /**
     * Priority goes to a pending cluster's position, then the selected user's marker position (or
     * its current location when no marker is drawn), then the last tapped location, which may be
     * null.
     */
    public LatLng getTargetLocation() {
        LatLng latLng = targetLocation;
        if (pendingCluster != null) {
            latLng = pendingCluster.getPosition();
        } else if (selectedItem != null && selectedItem.getType() == MapItem.TYPE_USER) {
            UserMarker selectedUser = (UserMarker) selectedItem;
            Marker marker = getMarkerFor(selectedUser);
            latLng = marker != null ? marker.getPosition() : selectedUser.getCurrentLocation();
        }
        return latLng;
    }

    public void onUserUpdated(UserMarker user) {
        updateUser(user);
    }

    /**
     * Fades a user out, then either takes it off the map or puts it back. Nothing happens while
     * the user has a move or a fade running. A user that keeps its place (not remove-on-collapse,
     * within 100 km, thumbnail) gets alpha 1 back and is re-added at its current location.
     * Otherwise it leaves its manager, and when more than 100 km away also offlineUserIds and the
     * listener's list.
     */
    public void removeUser(final UserMarker user) {
        if (animatorSets.get(user.getId()) == null && user.getSizeAnimator() == null) {
            if (selectedItem != null && selectedItem.getType() == MapItem.TYPE_USER) {
                UserMarker selectedUser = (UserMarker) selectedItem;
                if (selectedUser != null && selectedUser.getId().equals(user.getId())) {
                    deselectUser();
                }
            }
            user.setCleared(false);
            // A standalone marker taken here goes back to the pool only after the fade ends.
            final Marker pooledMarker = userMarkers.remove(user.getId());
            Marker marker;
            if (pooledMarker != null) {
                marker = pooledMarker;
            } else if (user.hasUserPicture()) {
                marker = clusterRenderer.getMarker(user);
            } else {
                marker = offlineRenderer.getMarker(user);
            }
            if (marker != null) {
                // fade the marker out before it leaves the map
                ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
                user.setSizeAnimator(fadeAnimator);
                final Marker fadingMarker = marker;
                fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        fadingMarker.setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                fadeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The manager is picked from the user's picture state at the moment the
                        // fade ends.
                        ClusterManager<MapItem> manager;
                        if (user.hasUserPicture()) {
                            manager = clusterManager;
                        } else {
                            manager = offlineClusterManager;
                        }
                        boolean far = isFarFromCamera(user.getCurrentLocation());
                        if (manager != null) {
                            // A user that stays returns its standalone marker to the pool, or is
                            // removed and re-added so its cluster position is reset.
                            if (!user.shouldRemoveOnCollapse() && !far && user.isThumbnail()) {
                                fadingMarker.setAlpha(1.0f);
                                if (pooledMarker != null) {
                                    markerPool.releaseMarker(pooledMarker);
                                } else {
                                    manager.removeItem(user);
                                }
                                user.setPosition(user.getCurrentLocation());
                                manager.addItem(user);
                                refreshClusters();
                            } else {
                                manager.removeItem(user);
                                refreshClusters();
                                if (pooledMarker != null) {
                                    markerPool.releaseMarker(pooledMarker);
                                }
                                onUserEvent(user.getUser().getJid());
                                if (listener != null && far) {
                                    offlineUserIds.remove(user.getId());
                                    listener.onUserRemoved(user.getId());
                                }
                                user.setRemoveOnCollapse(false);
                            }
                        } else if (far) {
                            offlineUserIds.remove(user.getId());
                            if (listener != null) {
                                listener.onUserRemoved(user.getId());
                            }
                        }
                        // Clearing the fade animator lets the next removeUser or move go ahead.
                        user.setSizeAnimator(null);
                    }
                });
                fadeAnimator.setDuration(removalDuration);
                fadeAnimator.start();
            } else {
                // With no marker drawn, the user leaves its manager at once; an offline user while
                // offline users are hidden has no manager to leave.
                onUserEvent(user.getUser().getJid());
                ClusterManager<MapItem> manager;
                if (user.hasUserPicture()) {
                    manager = clusterManager;
                } else if (showOffline) {
                    manager = offlineClusterManager;
                } else {
                    manager = null;
                }
                user.setRemoveOnCollapse(false);
                boolean far = isFarFromCamera(user.getCurrentLocation());
                if (manager != null) {
                    manager.removeItem(user);
                }
                if (listener != null && far) {
                    offlineUserIds.remove(user.getId());
                    listener.onUserRemoved(user.getId());
                }
                refreshClusters();
            }
        }
    }


    /**
     * Tears down the handler: posted callbacks, animations, cluster managers, renderers, markers
     * and map listeners are cleared and most fields nulled, so no other method may be called
     * afterwards. If the self user is mid-move, its current marker position is first saved to
     * preferences as the last virtual location.
     */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(refreshRunnable);
        selectedItem = null;
        setSelectedMarkerState((UserMarker) selectedItem, false);
        // Requires selfUser whenever any move animation runs, since its id is looked up.
        if (animatorSets.size() > 0) {
            if (animatorSets.get(selfUser.getId()) != null) {
                String latText = String.valueOf(selfMarkerMain.getPosition().latitude);
                String lngText = String.valueOf(selfMarkerMain.getPosition().longitude);
                Logger.logVerbose("SDMapHandler :::  onClear() user movement animation is in progress set lat " + latText + " Lng " + lngText + " onMap = " + MapHandler.this);
                UserPrefs.setStringPreference(context, "preference_last_set_virtual_location_lng", lngText);
                UserPrefs.setStringPreference(context, "preference_last_set_virtual_location_lat", latText);
            }
            // Listeners of the set and of its child animations are removed before cancel, so the
            // end and cancel callbacks of this class never run during teardown.
            for (HashMap.Entry<String, AnimatorSet> entry : animatorSets.entrySet()) {
                for (Animator child : entry.getValue().getChildAnimations()) {
                    child.removeAllListeners();
                }
                entry.getValue().removeAllListeners();
                entry.getValue().cancel();
            }
        }
        animatorSets = null;
        if (animatorUsers.size() > 0) {
            // The keys here are the same sets, already stripped of their listeners above, so these
            // calls only repeat the cancel.
            for (HashMap.Entry<Animator, String> entry : animatorUsers.entrySet()) {
                entry.getKey().removeAllListeners();
                entry.getKey().cancel();
            }
        }
        if (ratingAnimator != null) {
            ratingAnimator.cancel();
            ratingAnimator = null;
        }
        if (removeAdAnimator != null) {
            removeAdAnimator.cancel();
            removeAdAnimator = null;
        }
        if (reportAnimator != null) {
            reportAnimator.cancel();
            reportAnimator = null;
        }
        animatorUsers = null;

        MapMarkerRenderer.noOp();

        // Click listeners are detached before the managers are dropped, so later clicks do not
        // reach this handler.
        clusterManager.clearItems();
        clusterManager.setOnClusterItemClickListener((ClusterManager.OnClusterItemClickListener) null);
        clusterManager.setOnClusterClickListener((ClusterManager.OnClusterClickListener) null);
        clusterManager = null;
        clusterRenderer.setCameraIdleListener(null);
        clusterRenderer.detach();

        offlineClusterManager.clearItems();
        offlineClusterManager.setOnClusterItemClickListener((ClusterManager.OnClusterItemClickListener) null);
        offlineClusterManager.setOnClusterClickListener((ClusterManager.OnClusterClickListener) null);
        offlineClusterManager = null;
        offlineRenderer.setCameraIdleListener(null);
        offlineRenderer.detach();
        offlineRenderer = null;

        clusterRenderer = null;

        polylineStore = null;

        if (colorAnimator != null && colorAnimator.isRunning()) {
            colorAnimator.removeAllListeners();
            colorAnimator.cancel();
            colorAnimator = null;
        }
        if(selfUser != null){
            selfUser.setCleared(true);
            selfUser = null;
        }
        // The self marker goes back to the pool; the standalone user markers follow below, and the
        // pool is cleared only after all releases.
        if (selfMarkerMain != null) {
            markerPool.releaseMarker(selfMarkerMain);
        }
        if (topMarker != null) {
            topMarker.remove();
            topMarker = null;
        }
        if (leftMarker != null) {
            leftMarker.remove();
            leftMarker = null;
        }

        selfMarkerMain = null;
        for (Marker m : userMarkers.values()) {
            markerPool.releaseMarker(m);
        }
        if (ratingMarker != null) {
            ratingMarker.remove();
            ratingMarker = null;
        }
        if (removeAdMarker != null) {
            removeAdMarker.remove();
            removeAdMarker = null;
        }
        if (reportMarker != null) {
            reportMarker.remove();
            reportMarker = null;
        }
        if (shadowMarker != null) {
            shadowMarker.remove();
            shadowMarker = null;
        }
        userMarkers.clear();

        markerPool.clearMarkers();

        // Map listeners are removed before map.clear, so no callback reaches the nulled fields.
        map.setOnCameraMoveListener(null);
        map.setOnCameraIdleListener(null);
        map.setOnMarkerClickListener(null);
        map.setOnMapLongClickListener(null);
        map.setOnMapClickListener(null);
        map.setOnInfoWindowClickListener(null);
        map.clear();
        map = null;

    }

    /**
     * Cancelling triggers onAnimationCancel and then onAnimationEnd for the self move, which log
     * it as cancelled and leave the self user where the marker stopped.
     */
    public void cancelMoveAnimation() {
        AnimatorSet animatorSet = animatorSets.get(selfUser.getId());
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    public Projection getProjection() {
        return map.getProjection();
    }

    /**
     * Makes the selected user visible through the listener; taps on the self marker's info window
     * are ignored. selectedItem is cast to UserMarker, so the selection must be a user or null.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (listener != null
                && !marker.equals(selfMarkerMain)) {
            UserMarker selectedUser = (UserMarker) selectedItem;
            listener.setUserVisible(selectedUser, true);
        }
    }

    /**
     * Acts like a tap on the location, which takes effect only while the listener is busy, then
     * pans there at the current zoom.
     */
    public void moveCameraTo(LatLng latLng) {
        onMapClick(latLng);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, map.getCameraPosition().zoom);
        map.animateCamera(cameraUpdate);
    }

    public void moveCameraToLocation(Location location, float zoomLevel) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
        map.animateCamera(cameraUpdate, 2000, null);
    }

    /**
     * Sets the selection directly, without deselecting the previous user or drawing popup markers,
     * and hides the popup marker.
     */
    public void selectItem(MapItem item) {
        selectedItem =item;
        targetLocation = item.getLocation();
        if(popupMarker != null
                && popupMarker.isVisible()){
            popupMarker.setVisible(false);
        }
    }

    /**
     * Runs on every camera frame: the popup markers follow the selected other user, and the self
     * user's anchors are recomputed for the new zoom.
     */
    @Override
    public void onCameraMove() {
        if (selfUser != null) {
            UserMarker selectedUser = getSelectedUser();
            if (selectedUser != null && !selectedUser.isSelf()) {
                updateAnchorOffsets(selectedUser);
            }
            if (selfUser != null) {
                updateAnchorOffsets(selfUser);
            }
        }
    }

    public void zoomToDefault() {
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoomInLevel);
        map.animateCamera(cameraUpdate);
    }

    /**
     * Both managers recluster; called after any add or remove that should show at once.
     */
    public void refreshClusters() {
        clusterManager.cluster();
        offlineClusterManager.cluster();
    }

    Marker getPopupMarker() {
        return popupMarker;
    }

    /**
     * deselectUser runs only when something is selected; clearSelectedItem then hides the popup
     * unless the self user is moving.
     */
    public void resetSelection() {
        if (selectedItem != null) {
            deselectUser();
        }
        clearSelectedItem();
    }

    /**
     * Hiding closes the info window of the marker getSelectedMarker returns.
     */
    public void setInfoWindowsHidden(boolean hide) {
        infoWindowsHidden = hide;
        Marker marker = getSelectedMarker();
        if (marker != null) {
            if (hide) {
                marker.hideInfoWindow();
            } else {
                if (getSelectedUser() != null
                        && !getSelectedUser().isSelf()) {
                }
            }
        }
    }

    int getMinClusterSize(boolean online) {
        return listener.getMapState().getClusterECount(online);
    }

    /**
     * A visible popup marker wins. Otherwise the selected user's marker is returned, or the hidden
     * popup marker, possibly null, when no user is selected.
     */
    public Marker getSelectedMarker() {
        Marker popupMarker = getPopupMarker();
        Marker selectedMarker = popupMarker;
        if ((popupMarker == null || !popupMarker.isVisible())
                && getSelectedUser() != null) {
            selectedMarker = getMarkerFor(getSelectedUser());
        }
        return selectedMarker;
    }

    /**
     * Zooms to level 16 on the user's marker, or on its location if no marker is drawn, then
     * selects the user through onClusterItemClick. findUser must return a user for the id.
     */
    public void trackUser(String userId) {

        UserMarker user = listener.findUser(userId);
        Logger.assertTrue(user != null, "FIXME :: The user just joined us not found in our near by list.");
        Marker marker = getMarkerFor(user);
        final LatLng to = marker != null ? marker.getPosition() : user.getLocation();
        Logger.logError("RRR -> Request for tracking user = " + userId + " user name = " + user.getDisplayName());
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(to, 16);
        map.animateCamera(update);
        onClusterItemClick((com.google.maps.android.clustering.ClusterItem) user);
    }

    /**
     * Turning on replays the spring animation from the selected user; turning off removes the
     * popup markers.
     */
    public void toggleDirections(boolean on) {
        if (on) {
            showDirectionMarkers();
        } else {
            removeDirectionMarkers();
        }
    }

    public boolean isRatingVisible() {
        return isVisibleMarker(ratingMarker);
    }

    public boolean isRemoveAdVisible() {
        return isVisibleMarker(removeAdMarker);
    }

    public boolean isReportVisible() {
        return isVisibleMarker(reportMarker);
    }

    private boolean isVisibleMarker(Marker marker) {
        return marker != null && marker.isVisible();
    }

    /**
     * Hides the marker and hands it to markerPool; callers null their own field afterwards.
     */
    private void hideMarker(Marker reportMarker) {
        if (reportMarker != null) {
            reportMarker.setVisible(false);
            markerPool.releaseMarker(reportMarker);
        }
    }

    /**
     * The animator is cancelled before the marker is released, so it stops moving it.
     */
    public void clearRemoveAdMarker() {
        if (removeAdAnimator != null && removeAdAnimator.isRunning()) {
            removeAdAnimator.cancel();
            removeAdAnimator = null;
        }
        hideMarker(removeAdMarker);
        removeAdMarker = null;
    }

    public void clearReportMarker() {
        if (reportAnimator != null && reportAnimator.isRunning()) {
            reportAnimator.cancel();
            reportAnimator = null;
        }
        hideMarker(reportMarker);
        reportMarker = null;
    }

    private void onPendingRefresh() {

    }

    private void setSelectedMarkerState(UserMarker user, boolean selected) {

    }

    public void onProfileChanged(CachedProfile profile, Double lat, Double lng) {

    }

    private void onUserEvent(String s) {

    }

    private void onUserLocation(String userEventId, LatLng location) {

    }

    private void onSelectedLocation(UserMarker user, LatLng location) {

    }

    private void onMoveUpdate() {
    }

    /**
     * Flips whether offline users are shown and returns the new state. Showing re-places each
     * remembered offline user that is a thumbnail and not remove-on-collapse, then reclusters
     * once. Hiding deselects an offline selection, empties the offline manager and clears
     * remove-on-collapse for all of them. A toast then reports the mode, and the self circle is
     * recoloured, keeping its alpha. Requires the self user.
     */
    public boolean toggleOfflineUsers() {
        showOffline = !showOffline;
        if (showOffline) {
            for (String userId : offlineUserIds) {
                UserMarker user = listener.findUser(userId);
                // placeUser gets false so the clusters are rebuilt once, after the loop.
                if (showOffline && !user.shouldRemoveOnCollapse() && user.isThumbnail()) {
                    placeUser(user, false);
                }
            }
            refreshClusters();
        } else {
            UserMarker setOfflineTo = getSelectedUser();
            if (setOfflineTo != null && !setOfflineTo.hasUserPicture()) {
                deselectUser();
            }
            offlineClusterManager.clearItems();
            // findUser must return a user for every remembered id here.
            for (String userId : offlineUserIds) listener.findUser(userId).setRemoveOnCollapse(false);
            offlineClusterManager.cluster();
        }

        // The previous toast is cancelled so rapid toggles do not queue messages.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, showOffline ? R.string.toast_show_offline_users : R.string.toast_show_only_online_users, Toast.LENGTH_SHORT);
        toast.show();

        if (selfUser.getCircle() != null) {
            int sizeColor = android.support.v4.content.ContextCompat.getColor(context, showOffline ? R.color.finish_green : android.R.color.holo_red_light);
            int alpha = Color.alpha(selfUser.getCircle().getFillColor());
            selfUser.getCircle().setFillColor(Color.argb(alpha, Color.red(sizeColor), Color.green(sizeColor), Color.blue(sizeColor)));
        }
        return showOffline;
    }

    /**
     * Drops the id so toggleOfflineUsers no longer restores that user.
     */
    public void forgetUser(String userId) {
        offlineUserIds.remove(userId);
    }

    public boolean isShowingOffline() {
        return showOffline;
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * When this user is the one already selected and the popup markers were removed, the selection
     * is shown again. For any other user, only the unselected state and a visible marker are
     * applied, and the current selection is left as it is.
     */
    public void setSelectedUser(UserMarker userMarker) {
        if (selectedItem != null && selectedItem.getId().equals(userMarker.getId())) {
            if (rightMarker == null) {
                showSelectedUser();
            }
        } else {
            userMarker.setSelected(false);
            userMarker.setMarker(getMarkerFor(userMarker), true);
        }
    }
}
