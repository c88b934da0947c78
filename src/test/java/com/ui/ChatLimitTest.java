package com.ui;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.ui.components.fragments.ChatFragment;
import com.util.FacebookSyncHelper;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.TransferItem;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The chat limit (MessageLimiter) on ChatFragment's new-chat path. */
@RunWith(RobolectricTestRunner.class)
public class ChatLimitTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceEngine service = new ServiceEngine();
    private ActivityController<MainActivity> screen;
    private final String count = ReflectionHelpers.getStaticField(MessageLimiter.class, "PREF_START_COUNT");
    private final String limit = ReflectionHelpers.getStaticField(MessageLimiter.class, "PREF_LIMIT");
    private final String hitTime = ReflectionHelpers.getStaticField(MessageLimiter.class, "PREF_LIMIT_HIT_TIME");

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A rewarded video is ready (the stand-in never fills one); it rewards only through finishVideo().
        ReflectionHelpers.setStaticField(MobileAds.class, "rewardedVideoAd", new RewardedVideoAd() {
            @Override
            public boolean isLoaded() {
                return true;
            }
        });
    }

    @After
    public void tearDown() {
        // The chat screen goes before the engine it reads from.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.stop();
        ReflectionHelpers.setStaticField(MobileAds.class, "rewardedVideoAd", null);
    }

    private static CachedProfile profile(String id, String name) {
        return new CachedProfile().populate(id, name, "Lee", null, null, null, null, "female", "01/02/1990", null, null,
                null, false, false, false, false, 18, 81, System.currentTimeMillis(), new Vector<TransferItem>());
    }

    /** Sends text from the chat's typing box; true when it went out (the box is cleared). */
    private static boolean send(ChatFragment chat, String text) {
        EditText box = (EditText) chat.getView().findViewById(R.id.msg_text_editor);
        box.setText(text);
        chat.getView().findViewById(R.id.send_message).performClick();
        ShadowLooper.idleMainLooper();
        return box.getText().toString().isEmpty();
    }

    @Test
    public void limitBlocksNewChatsVideoRaisesItAndTwelveHoursResetIt() {
        String me = "1" + System.nanoTime();
        CachedProfile self = profile(me, "Ann");
        FacebookSyncHelper.saveProfileToPrefs(app, self);
        UserPrefs.saveProfile(app, self);
        UserPrefs.setFacebookLoginState(app, 1);
        UserPrefs.setFacebookSyncState(app, 9);
        service.start(app, me);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        ShadowLooper.idleMainLooper();
        // sa_ChatMessageLimit_F (20) new chats were started in this window.
        UserPrefs.setIntPreference(app, count, 20);

        // Open a chat with a new peer, as the map's info window does.
        ChatFragment chat = ServiceEngine.openChat(activity, profile("p" + System.nanoTime(), "Bea"));
        ShadowLooper.idleMainLooper();

        // The 21st new chat is held back: the limit dialog offers the video.
        assertEquals(false, send(chat, "hi"));
        MessageLimiter.LimitDialog dialog = (MessageLimiter.LimitDialog)
                activity.getSupportFragmentManager().findFragmentByTag("LIMIT_EXCEEDED_DIALOG");
        assertEquals("Watch a video to send 10 more messages.",
                ((TextView) dialog.getDialog().findViewById(R.id.message_subtitle)).getText().toString());
        dialog.getDialog().findViewById(R.id.watch_video).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LIMIT_EXCEEDED_DIALOG"));

        // Watched to its end, the video adds sa_WatchVideoReward_F (10): the chat goes out.
        MobileAds.getRewardedVideoAdInstance(activity).finishVideo();
        ShadowLooper.idleMainLooper();
        assertEquals(30, UserPrefs.getIntPreference(app, limit, 0));
        assertEquals(true, send(chat, "hi"));
        // The engine starts the chat (its start time is set): the new chat is counted.
        ServiceEngine.await(() -> UserPrefs.getIntPreference(app, count, 0) == 21);

        // 12 hours after the limit was hit, the window resets: no chats counted, the remote-config limit again.
        UserPrefs.setLongPreference(app, hitTime, UserPrefs.getLongPreference(app, hitTime) - 12 * 3600 * 1000L - 1000);
        assertEquals(true, send(chat, "again"));
        assertEquals(0, UserPrefs.getIntPreference(app, count, -1));
        assertEquals(20, UserPrefs.getIntPreference(app, limit, 0));
        assertEquals(-1L, UserPrefs.getLongPreference(app, hitTime));
    }
}
