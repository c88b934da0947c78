package com.ui.map;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.ui.ServiceEngine;
import com.ui.components.fragments.ChatFragment;
import com.ui.components.fragments.MainViewFragment;
import com.ui.editprofile.EditProfileActivity;
import com.welvelix.client.e2e.XmppHarness;
import com.welvelix.client.iq.NearbyUsersIQ;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.location.LocationsInfo;
import com.welvelix.util.ProfileUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The map page of MainActivity shows the users that the XMPP stand-in reports near the device. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryPageTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceEngine service = new ServiceEngine();
    private final XmppHarness peers = new XmppHarness();
    private ActivityController<MainActivity> page;

    @After
    public void stop() {
        // The page goes first: its receivers would otherwise hear the next test's service.
        page.pause().stop().destroy();
        XmppServiceHandler engine = XmppServiceHandler.getInstance();
        if (engine != null && engine.isLoggedIn()) {
            // Logged out first: stopping joins the service thread, which must not be waiting for the main thread then.
            engine.sendLogout();
            ServiceEngine.await(() -> !engine.isLoggedIn());
        }
        service.stop();
        peers.stop();
    }

    static Marker markerAt(GoogleMap map, UserMarker user) {
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible() && marker.getPosition().equals(user.getPosition())) {
                return marker;
            }
        }
        return null;
    }

    /** A peer's app reports where it is (real, random and virtual location, as NearbyMapHandler.setRandomLocation sends them). */
    private static void report(XMPPTCPConnection peer, String id, double lat, double lng) throws Exception {
        HashMap<String, LocationsInfo> own = new HashMap<>();
        own.put(id, LocationsInfo.createFromDegrees(id, lat, lng, lat, lng, lat, lng, null, null, null, null, 0, true, true,
                null, null, null, null, null, null, 0, -1, -1, null, null, null, null, null, 0L));
        peer.createPacketCollectorAndSend(new NearbyUsersIQ(own, ProfileUtils.toJid(id), "xmpp.example", IQ.Type.set, -1,
                null, null, "loc-" + id, false)).nextResultOrThrow();
    }

    /** Signed in (the state sign-in leaves), the service running, the device at lat/lng: MainActivity with its map page. */
    private MainActivity open(String me, boolean login, double lat, double lng) {
        ServiceEngine.signIn(app, me);
        XmppServiceHandler engine = service.start(app, me);
        if (login) {
            engine.sendLogin(me);
            ServiceEngine.await(engine::isLoggedIn);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        page = Robolectric.buildActivity(MainActivity.class).setup();
        return page.get();
    }

    @Test
    public void nearbyUsersAppearAndOpenChatAndProfile() throws Exception {
        // Two peers near a place of this test's own; the device is there too.
        double lat = -30 + 60 * Math.random(), lng = -170 + 340 * Math.random();
        String a = XmppHarness.unique("dpa"), b = XmppHarness.unique("dpb");
        report(peers.peer(a), a, lat + 0.01, lng);
        report(peers.peer(b), b, lat - 0.01, lng + 0.01);
        MainActivity activity = open("1" + System.nanoTime(), true, lat, lng);

        // The page asks the service for the location, sends it to the server and puts the users it reports on the map.
        GoogleMap map = activity.getMapHandler().getMap();
        ServiceEngine.await(() -> {
            service.deliverStarts();
            return activity.getUser(a) != null && activity.getUser(b) != null
                    && markerAt(map, activity.getUser(a)) != null && markerAt(map, activity.getUser(b)) != null;
        });
        assertEquals("Fn" + a, activity.getUser(a).getDisplayName());

        // Tapping one opens its info window (tap to chat, female colours).
        map.clickMarker(markerAt(map, activity.getUser(a)));
        ShadowLooper.idleMainLooper();
        assertEquals(a, activity.getMapHandler().getSelectedUser().getId());
        TextView text = (TextView) map.getInfoWindowView().findViewById(R.id.online_text);
        assertEquals(activity.getString(R.string.tap_to_chat), text.getText().toString());

        // The header the tap filled opens the user's profile ...
        activity.findViewById(R.id.toolbar_drag_view).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        CachedProfile shown = next.getParcelableExtra("intent_data_user_profile_bundle");
        assertEquals(a, shown.getUserId());

        // ... and the info window opens the chat with the user on the chat page.
        map.clickInfoWindow();
        MainViewFragment main = (MainViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        ServiceEngine.await(() -> ServiceEngine.chatPageContent(activity) instanceof ChatFragment);
        CachedProfile peer = ServiceEngine.chatPageContent(activity).getArguments()
                .getParcelable("intent_data_user_profile_bundle");
        assertEquals(a, peer.getUserId());
        assertEquals(0, main.getCurrentPageIndex());
    }

    /** FabClickListener: the do-not-disturb cancel and the reset-location buttons log the own gender. */
    @Test
    public void fabButtonsLogTheOwnGender() {
        MainActivity activity = open("1" + System.nanoTime(), false, 48.85, 2.35);
        ServiceEngine.await(() -> {
            service.deliverStarts();
            return activity.getMapHandler().getSelfUser() != null;
        });
        boolean[] dndEnded = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dndEnded[0] = true;
            }
        }, new IntentFilter(ServiceActions.ACTION_START_STOP_DND));
        UserPrefs.setBooleanPreference(app, "PREFERNECE_DND_MODE", true);
        activity.findViewById(R.id.more_fab_1).performClick();
        activity.findViewById(R.id.more_fab_2).performClick();
        // The DND cancel reaches the service 300 ms later, and the service ends DND mode.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ServiceEngine.await(() -> dndEnded[0]);
        assertEquals("cancel_dnd_F", buttonHit("btn_dnd"));
        assertEquals("reset_loc_F", buttonHit("btn_reset_loc"));
    }

    private String buttonHit(String action) {
        String label = null;
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if ("button_hit".equals(event.first) && action.equals(event.second.getString("action"))) {
                label = event.second.getString("label");
            }
        }
        return label;
    }
}
