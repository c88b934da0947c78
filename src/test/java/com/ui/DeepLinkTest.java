package com.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.selralix.socialafire.MainActivity;
import com.ui.components.fragments.ChatFragment;
import com.ui.map.UserMarker;
import com.util.AesCrypto;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.location.LocationsInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Links the app is opened with (an App Invite, a Facebook app link) reach the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final ServiceEngine service = new ServiceEngine();
    private final String me = "1" + System.nanoTime();

    @Before
    public void signIn() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A cold start by the link: the background service is not up yet.
        ReflectionHelpers.setStaticField(GooglePlayServiceIntegration.class, "initialized", false);
        ServiceEngine.signIn(app, me);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("notify_new_target_url_received"));
    }

    @After
    public void stop() {
        service.stop();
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

    @Test
    public void shareLinkWithoutTypeStillReachesTheMainScreen() {
        String plain = "http://www.sharehub.example/dlshare.html?utm_source=Share_Other";
        assertEquals(plain, launchWith(new Intent(Intent.ACTION_VIEW, Uri.parse(plain))).toString());
    }

    /** Opened by the link while the sharer is on the map: the chat the link opened, or null. */
    private ChatFragment openChatByLink(Uri link, String sharer) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).create();
        screen.get().addUser(new UserMarker(LocationsInfo.createFromDegrees(sharer, null, null, null, null, 48.85, 2.35,
                null, null, null, null, 0, true, true, "Bea", "Lee", null, "01/01/1995", null, "female", 0xFF, -1, -1,
                null, null, null, null, null, System.currentTimeMillis()), Glide.with(app), false, null, 300000,
                new Handler(Looper.getMainLooper())));
        screen.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        Fragment chat = ServiceEngine.chatPageContent(screen.get());
        screen.pause().stop().destroy();
        return chat instanceof ChatFragment ? (ChatFragment) chat : null;
    }

    @Test
    public void joinMeLinkOpensTheChatWithTheSharerUntilItsTimeIsUp() {
        service.start(app, me);
        String sharer = "s" + System.nanoTime();
        // A "join me" link as ShareActivity builds it (from = sharer, till = 30 minutes, at = creation), shared
        // as a dynamic link.
        long now = System.currentTimeMillis();
        Uri joinMe = Uri.parse("http://www.sharehub.example/dlshare.html").buildUpon()
                .appendQueryParameter("till", AesCrypto.encrypt(String.valueOf(30 * 60 * 1000L)))
                .appendQueryParameter("from", AesCrypto.encrypt(sharer))
                .appendQueryParameter("at", String.valueOf(now - 60 * 1000)).appendQueryParameter("type", "joinME").build();
        Uri dynamicLink = new Uri.Builder().scheme("https").authority("deeplinks.example")
                .appendQueryParameter("link", joinMe.toString()).appendQueryParameter("utm_source", "JoinMe_Other").build();
        ChatFragment chat = openChatByLink(dynamicLink, sharer);
        CachedProfile peer = chat.getArguments().getParcelable("intent_data_user_profile_bundle");
        assertEquals(sharer, peer.getUserId());

        // Shared 31 minutes ago for 30 minutes: the link has expired and opens nothing.
        Uri expired = Uri.parse(dynamicLink.toString().replace(String.valueOf(now - 60 * 1000), String.valueOf(now - 31 * 60 * 1000)));
        assertNull(openChatByLink(expired, sharer));
    }

    @Test
    public void joinMeLinkWithoutTimeOpensNothing() {
        service.start(app, me);
        String sharer = "s" + System.nanoTime();
        Uri joinMe = Uri.parse("http://www.sharehub.example/dlshare.html").buildUpon()
                .appendQueryParameter("till", AesCrypto.encrypt(String.valueOf(30 * 60 * 1000L)))
                .appendQueryParameter("from", AesCrypto.encrypt(sharer)).appendQueryParameter("type", "joinME").build();
        Uri dynamicLink = new Uri.Builder().scheme("https").authority("deeplinks.example")
                .appendQueryParameter("link", joinMe.toString()).appendQueryParameter("utm_source", "JoinMe_Other").build();
        assertNull(openChatByLink(dynamicLink, sharer));
    }
}
