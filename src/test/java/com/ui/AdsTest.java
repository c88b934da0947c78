package com.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selralix.socialafire.MainActivity;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 13 item 1: the ads-enabled switch decides which ads show, and ads stay off once removal is earned. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Activities of earlier tests stay registered with the support library's LocalBroadcastManager singleton. */
    @Before
    public void freshBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
        UserPrefs.setIntPreference(app, UserPrefs.XMPP_APP_INVITE_DIRTY_MALE_COUNT, 3);
        UserPrefs.setIntPreference(app, UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE_COUNT, 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.getState().isAdsEnabled());

        // The next start fetches the remote config (sa_AdsEnabled still true): ads stay off and no star is shown.
        MainActivity again = startWithLocation();
        assertFalse(again.getState().isAdsEnabled());
        assertFalse(again.getMapHandler().isRemoveAdVisible());
    }
}
