package com.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ads-enabled switch decides which ads show, and ads stay off once removal is earned. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceEngine service = new ServiceEngine();
    private ActivityController<MainActivity> screen;

    /** Activities of earlier tests stay registered with the support library's LocalBroadcastManager singleton. */
    @Before
    public void freshBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        // The chat screen goes before the engine it reads from.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.stop();
    }

    /** Ads are turned off as RemoveAdsActivity earns it: the invite counts are met and the service reports running. */
    private void removeAds() {
        UserPrefs.setIntPreference(app, UserPrefs.XMPP_APP_INVITE_DIRTY_MALE_COUNT, 3);
        UserPrefs.setIntPreference(app, UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE_COUNT, 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING));
        ShadowLooper.idleMainLooper();
    }

    /** A signed-in start (as MainActivityTest), with the own location reported so the map places its markers. */
    private MainActivity startWithLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.ACTION_GET_LOCATION_RESPONSE)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, true)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG, new double[]{48.8566, 2.3522}));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void removeAdStarFollowsTheSwitchAndAdsStayOffOnceEarned() {
        ServiceEngine.signIn(app, "1" + System.nanoTime());

        // Ads on (sa_AdsEnabled): the map shows the remove-ads star.
        MainActivity activity = startWithLocation();
        assertTrue(activity.getState().isAdsEnabled());
        assertTrue(activity.getMapHandler().isRemoveAdVisible());

        // The invite counts the engine stored (RemoveAdsActivityTest) meet sa_MinAdRemoveInviteCount_M/_F:
        // when the service reports running, ads go off.
        removeAds();
        assertFalse(activity.getState().isAdsEnabled());

        // The next start fetches the remote config (sa_AdsEnabled still true): ads stay off and no star is shown.
        MainActivity again = startWithLocation();
        assertFalse(again.getState().isAdsEnabled());
        assertFalse(again.getMapHandler().isRemoveAdVisible());
    }

    /** The engine's report (startChatWithOptions) that a chat message with the peer just enabled friendship. */
    private void friendshipEnabled(String peer) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.ACTION_NOTIFY_DB_MODIFIED)
                .putExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID, peer)
                .putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, 404)
                .putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_FR_JUST_ENABLED, true));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void interstitialShowsOnEnabledFriendshipOnlyWhileAdsAreOn() throws Exception {
        String me = "1" + System.nanoTime(), peer = "p" + System.nanoTime();
        ServiceEngine.signIn(app, me);
        service.start(app, me);
        // The start requests the interstitial (InterstitialAdManager); the stand-in reports it loaded.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        ShadowLooper.idleMainLooper();

        // A chat with the peer, opened as the map's info window does.
        ServiceEngine.openChat(activity, new CachedProfile().populate(peer, "Bea", "Lee", null, null,
                null, null, "female", "01/02/1990", null, null, null, false, false, false, false, 18, 81,
                System.currentTimeMillis(), new Vector<TransferItem>()));
        ShadowLooper.idleMainLooper();

        // Ads on: the interstitial is shown; once it is closed the friend bonus is recorded and its dialog shown.
        int shown = ShadowDialog.getShownDialogs().size();
        friendshipEnabled(peer);
        ServiceEngine.await(() -> ShadowDialog.getShownDialogs().size() == shown + 1);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("Friend bonus: 150%", title.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Ads removed: no interstitial, so nothing follows (the engine answers well within a second).
        removeAds();
        assertFalse(activity.getState().isAdsEnabled());
        friendshipEnabled(peer);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
