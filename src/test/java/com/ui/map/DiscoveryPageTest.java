package com.ui.map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.ui.ServiceEngine;
import com.ui.components.fragments.ChatFragment;
import com.ui.components.fragments.ChatListFragment2;
import com.ui.components.fragments.MainViewFragment;
import com.ui.editprofile.EditProfileActivity;
import com.welvelix.client.iq.NearbyUsersIQProvider;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.UUID;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the map page of MainActivity shows the users of the engine's nearby list. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryPageTest {

    private final ServiceEngine service = new ServiceEngine();

    @After
    public void stop() {
        service.stop();
    }

    static Marker markerAt(GoogleMap map, UserMarker user) {
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible() && marker.getPosition().equals(user.getPosition())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void nearbyUsersAppearAndOpenChatAndProfile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String me = "1" + System.nanoTime();
        // The state that sign-in leaves (as in MainActivityTest), and the engine the service runs.
        ServiceEngine.signIn(app, me);
        XmppServiceHandler engine = service.start(app, me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.ACTION_GET_LOCATION_RESPONSE)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, true)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG, new double[]{48.8566, 2.3522}));
        ShadowLooper.idleMainLooper();

        // The server's first page for the engine's pending location request (cmid), parsed by the
        // engine's provider and handed to the backend thread as its stanza listener does (304).
        String a = "a" + UUID.randomUUID().toString().substring(0, 8), b = "b" + UUID.randomUUID().toString().substring(0, 8);
        ReflectionHelpers.setField(engine, "pendingMessageId", "c1");
        String xml = "<uloc xmlns='jabber:iq:sd' pi='0' lc='true' cmid='c1'>"
                + "<loc jid='" + a + "' SAXFN='Bea' SAXGE='female' SAXBD='01/01/1995' ol='true' vlat='0.8528' vlng='0.0412'/>"
                + "<loc jid='" + b + "' SAXFN='Cal' SAXGE='male' SAXBD='01/01/1991' ol='true' vlat='0.8520' vlng='0.0405'/>"
                + "</uloc>";
        Object page = new NearbyUsersIQProvider(me + "@my.domain.com", "my.domain.com", null)
                .parseNearbyUsers(PacketParserUtils.getParserFor(xml, "uloc"), 1);
        Handler backend = ReflectionHelpers.getField(engine, "backendHandler");
        backend.sendMessage(backend.obtainMessage(304, page));

        // The engine broadcasts 304, the page asks for the list (306) and puts both users on the map.
        GoogleMap map = activity.getMapHandler().getMap();
        ServiceEngine.await(() -> activity.getUser(a) != null && activity.getUser(b) != null
                && markerAt(map, activity.getUser(a)) != null && markerAt(map, activity.getUser(b)) != null);
        assertEquals("Bea", activity.getUser(a).getDisplayName());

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
        ChatListFragment2 chats = null;
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            chats = f instanceof ChatListFragment2 ? (ChatListFragment2) f : chats;
        }
        ChatListFragment2 list = chats;
        ServiceEngine.await(() -> list.getChildFragmentManager().findFragmentById(R.id.content_view) instanceof ChatFragment);
        CachedProfile peer = list.getChildFragmentManager().findFragmentById(R.id.content_view).getArguments()
                .getParcelable("intent_data_user_profile_bundle");
        assertEquals(a, peer.getUserId());
        assertEquals(0, main.getCurrentPageIndex());
    }
}
