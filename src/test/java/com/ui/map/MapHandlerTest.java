package com.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.selralix.socialafire.R;
import com.ui.ChatContracts;
import com.util.AppHelper;
import com.util.FirebaseConfigHelper;
import com.welvelix.location.LocationsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The MapHandler rules the discovery page rests on (SocialDiscoveryFragment is the controller in the app). */
@RunWith(RobolectricTestRunner.class)
public class MapHandlerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, UserMarker> users = new HashMap<>();
    private final GoogleMap map = new GoogleMap(1080, 1920);
    private final List<UserMarker> shown = new ArrayList<>();
    private MapHandler mapHandler;

    /** The page's side of the map: users by id, the remote config. */
    private class Page implements ChatContracts.MapController {
        final FirebaseConfigHelper config = new FirebaseConfigHelper(R.xml.remote_config, ctx);
        public void zoomTo(LatLng l, float z) { }
        public void addItem(Cluster c) { }
        public void showUser(UserMarker u) { shown.add(u); }
        public void showUserAt(UserMarker u, LatLng p) { }
        public void showUserDelayed(UserMarker u, long d) { }
        public void setUserSelected(UserMarker u, boolean s) { }
        public void moveTo(LatLng l) { }
        public void showMessage(String m) { }
        public UserMarker findUser(String id) { return users.get(id); }
        public FirebaseConfigHelper getMapState() { return config; }
        public void setUserVisible(UserMarker u, boolean s) { }
        public void clearMap() { }
        public void setMapEnabled(boolean e) { }
        public boolean isBusy() { return true; }
        public void refresh() { }
        public void onUserRemoved(String uid) { users.remove(uid); }
        public void onRatingSubmitted(int r, String c) { }
    }

    private MapHandler start() {
        AppHelper.getInstance(ctx);
        mapHandler = new MapHandler(ctx, map, new Page());
        return mapHandler;
    }

    /** A user as the nearby list reports it (virtual location = where it is shown; offline = last seen an hour ago). */
    private static LocationsInfo info(String id, double lat, double lng, boolean online) {
        return LocationsInfo.createFromDegrees(id, null, null, null, null, lat, lng, null, null, null, null, 0,
                online, true, "Fn" + id, "Ln", null, "01/01/1990", null, "female", 0xFF, -1, -1,
                null, null, null, null, null, System.currentTimeMillis() - (online ? 0 : 3600000));
    }

    private UserMarker user(String id, double lat, double lng, boolean online, boolean self) {
        UserMarker user = new UserMarker(info(id, lat, lng, online), Glide.with(ctx), self, null, 300000, handler);
        user.setThumbnail(true); // within the own age/gender filter, as the page marks it
        users.put(id, user);
        return user;
    }

    private Marker markerAt(LatLng at) {
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible() && marker.getAlpha() > 0 && marker.getPosition().equals(at)) {
                return marker;
            }
        }
        return null;
    }

    /** Lets the renderer (own threads) and the animations (main looper clock) finish; at most 200 rounds. */
    private void settle(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out, markers: " + map.getMarkers(), done.getAsBoolean());
    }

    /** The logged user movement event (its action parameter is Move_Finished or Move_Cancelled), or null. */
    private Pair<String, Bundle> movement() {
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(ctx).getLoggedEvents()) {
            if (event.second != null && String.valueOf(event.second.getString("action")).startsWith("Move_")) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void circleIsDrawnAroundYourself() {
        MapHandler mh = start();
        UserMarker self = user("me", 48.85, 2.35, true, true);
        mh.placeUser(self, true);
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        assertEquals(new LatLng(48.85, 2.35), circle.getCenter());
        assertEquals(180000.0, circle.getRadius(), 0);
        assertNotNull(markerAt(new LatLng(48.85, 2.35)));
        // Offline users are shown at first: hiding them turns the circle red, showing them green again (alpha kept).
        int alpha = circle.getFillColor() >>> 24;
        assertFalse(mh.toggleOfflineUsers());
        assertEquals(ContextCompat.getColor(ctx, android.R.color.holo_red_light) & 0xFFFFFF, circle.getFillColor() & 0xFFFFFF);
        assertTrue(mh.toggleOfflineUsers());
        assertEquals(ContextCompat.getColor(ctx, R.color.finish_green) & 0xFFFFFF, circle.getFillColor() & 0xFFFFFF);
        assertEquals(alpha, circle.getFillColor() >>> 24);
        // The circle follows you when you move.
        self.setCurrentLocation(new LatLng(48.90, 2.40));
        mh.setAnimated(false);
        mh.updateUser(self);
        settle(() -> new LatLng(48.90, 2.40).equals(circle.getCenter()));
        assertEquals(1, map.getCircles().size());
        // The finished move is logged under its own event name (Analytics.logUserMovement).
        settle(() -> movement() != null);
        assertEquals("Move_Finished", movement().first);
    }

    @Test
    public void markersAreAddedMovedAndRemovedAsTheListChanges() {
        MapHandler mh = start();
        mh.placeUser(user("me", 48.85, 2.35, true, true), true);
        UserMarker online = user("a", 48.86, 2.36, true, false);
        UserMarker offline = user("b", 48.84, 2.34, false, false);
        mh.placeUser(online, false);
        mh.placeUser(offline, false);
        mh.refreshClusters();
        // Added: both users; offline ones leave the map while offline users are hidden, and come back.
        settle(() -> markerAt(new LatLng(48.86, 2.36)) != null && markerAt(new LatLng(48.84, 2.34)) != null);
        mh.toggleOfflineUsers();
        settle(() -> markerAt(new LatLng(48.84, 2.34)) == null);
        assertNotNull(markerAt(new LatLng(48.86, 2.36)));
        mh.toggleOfflineUsers();
        settle(() -> markerAt(new LatLng(48.84, 2.34)) != null);

        // Moved: the next list puts the user elsewhere and its marker walks there.
        online.update(info("a", 48.87, 2.37, true), handler, 300000);
        mh.setAnimated(false);
        mh.updateUser(online);
        mh.refreshClusters(); // as the page does after each list
        settle(() -> markerAt(new LatLng(48.87, 2.37)) != null && markerAt(new LatLng(48.86, 2.36)) == null);
        assertEquals(new LatLng(48.87, 2.37), online.getPosition());
        // The next walk takes its marker from the pool the first one returned it to.
        online.update(info("a", 48.88, 2.38, true), handler, 300000);
        mh.updateUser(online);
        mh.refreshClusters();
        settle(() -> markerAt(new LatLng(48.88, 2.38)) != null && markerAt(new LatLng(48.87, 2.37)) == null);

        // Removed: a user the list no longer holds fades out and leaves the map.
        mh.removeUser(online);
        settle(() -> markerAt(new LatLng(48.88, 2.38)) == null);
        // A removed user far from the camera is also forgotten by the page.
        UserMarker far = user("c", 10.0, 10.0, true, false);
        mh.placeUser(far, true);
        settle(() -> markerAt(new LatLng(10.0, 10.0)) != null);
        mh.removeUser(far);
        settle(() -> !users.containsKey("c"));
        assertTrue(users.containsKey("a"));
        // Markers the pool handed out again took the options' info window anchor (above the marker), not U and V swapped.
        for (Marker marker : map.getMarkers()) {
            assertArrayEquals(new float[]{0.5f, 0f}, marker.getInfoWindowAnchor(), 0);
        }
    }

    @Test
    public void clearDuringYourOwnMoveLogsAndCallsNothing() {
        MapHandler mh = start();
        UserMarker self = user("me", 48.85, 2.35, true, true);
        mh.placeUser(self, true);
        self.setCurrentLocation(new LatLng(48.90, 2.40));
        mh.setAnimated(false);
        mh.updateUser(self); // a one-second move, under way until the page goes
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(ctx).getLoggedEvents();
        shown.clear();
        // the page is torn down: the move is neither logged nor handed back to the page
        mh.clear();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        List<Pair<String, Bundle>> after = FirebaseAnalytics.getInstance(ctx).getLoggedEvents();
        for (Pair<String, Bundle> event : after.subList(events.size(), after.size())) {
            assertFalse(event.first, event.second != null && String.valueOf(event.second.getString("action")).startsWith("Move_"));
        }
        assertTrue(shown.isEmpty());
    }
}
