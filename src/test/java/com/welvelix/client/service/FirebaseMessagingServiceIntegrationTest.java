package com.welvelix.client.service;

import com.ui.ServiceEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service2.XmppServiceHandler;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceIntegrationTest {

    /** A numeric account name, unique per test (notification ids are derived from user ids). */
    private final String user = String.valueOf(1000000 + new java.util.Random().nextInt(8000000));
    private final ServiceEngine harness = new ServiceEngine();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() {
        harness.stop();
    }

    @Test
    public void pushMessageIsJoinedStoredAndNotifiedOnceSignedUp() throws Exception {
        UserPrefs.setFacebookSyncState(app, 9);
        UserPrefs.setBooleanPreference(app, "PREFERENCE_SIGN_UP_IN_PROGRESS", true);
        XmppServiceHandler engine = harness.start(app, user);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The SUN_ parts replace the notification body; bodies are stored URL-encoded.
        receive(push("m1", "whole body", "Hello ", "world"));
        assertEquals("Hello world", URLDecoder.decode(engine.getContactByName(sender(), "m1").getBody(), "UTF-8"));
        assertNull("notified during sign-up", shadowOf(nm).getNotification(121));

        UserPrefs.setBooleanPreference(app, "PREFERENCE_SIGN_UP_IN_PROGRESS", false);
        receive(push("m2", "second"));
        assertEquals("second", engine.getContactByName(sender(), "m2").getBody());
        Notification inbox = shadowOf(nm).getNotification(121);
        assertNotNull(inbox);
        // Its tap opens MainActivity on that chat.
        Intent tap = shadowOf(inbox.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        CachedProfile chat = tap.getBundleExtra("intent_data_chat_view_args").getParcelable("intent_data_user_profile_bundle");
        assertEquals(sender(), chat.getUserId());
    }

    /** Notification messages come from the app's FCM sender (the server user). */
    private String sender() {
        return app.getString(R.string.gcm_defaultSenderId);
    }

    private RemoteMessage push(String id, String body, String... parts) {
        Bundle data = new Bundle();
        data.putString("from", sender());
        data.putString("google.message_id", id);
        data.putString("google.sent_time", String.valueOf(System.currentTimeMillis()));
        data.putString("gcm.notification.body", body);
        for (int i = 0; i < parts.length; i++) {
            data.putString("SUN_" + i, parts[i]);
        }
        return new RemoteMessage(data);
    }

    /** FCM calls onMessageReceived on a worker thread while the main thread keeps running. */
    private static void receive(RemoteMessage message) {
        FirebaseMessagingServiceIntegration service =
                Robolectric.buildService(FirebaseMessagingServiceIntegration.class).create().get();
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        ServiceEngine.await(() -> !worker.isAlive());
    }
}
