package com.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.selralix.socialafire.MainActivity;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 13 item 5: links the app is opened with (an App Invite, a Facebook app link) reach the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void signIn() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A cold start by the link: the background service is not up yet.
        ReflectionHelpers.setStaticField(GooglePlayServiceIntegration.class, "initialized", false);
        ServiceEngine.signIn(app, "1" + System.nanoTime());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("notify_new_target_url_received"));
    }

    private Uri launchWith(Intent launch) {
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        return received.remove(0).getParcelableExtra("extra_notify_new_target_url");
    }

    @Test
    public void inviteAndFacebookAppLinkReachTheMainScreen() {
        // An App Invite: the launch's checkInvite finds it and hands its deep link on.
        String invite = "http://www.sharehub.example/dlshare.html?type=RemoveAdInvite";
        Uri link = launchWith(AppInviteReferral.addReferralDataToIntent("inv-1", invite, new Intent()));
        assertEquals(invite, link.toString());

        // A Facebook app link (no invitation): its target's "link" is opened, keeping the campaign source.
        String joinMe = "http://www.sharehub.example/dlshare.html?till=x&from=y&type=joinME";
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", new Uri.Builder().scheme("https").authority("deeplinks.example")
                .appendQueryParameter("utm_source", "JoinMe_Facebook").appendQueryParameter("link", joinMe).build().toString());
        link = launchWith(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData));
        assertEquals("joinME", link.getQueryParameter("type"));
        assertEquals("JoinMe_Facebook", link.getQueryParameter("utm_source"));
        assertTrue(link.toString().startsWith("http://www.sharehub.example/dlshare.html?"));

        // A plain start brings no link.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertFalse(received.size() > 0);
    }
}
