package com.welvelix.client.service;

import com.ui.ServiceEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service2.XmppServiceHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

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
        assertEquals("Hello world", URLDecoder.decode(engine.getChatMessage(sender(), "m1").getBody(), "UTF-8"));
        assertNull("notified during sign-up", shadowOf(nm).getNotification(121));

        UserPrefs.setBooleanPreference(app, "PREFERENCE_SIGN_UP_IN_PROGRESS", false);
        receive(push("m2", "second"));
        assertEquals("second", engine.getChatMessage(sender(), "m2").getBody());
        Notification inbox = shadowOf(nm).getNotification(121);
        assertNotNull(inbox);
        // Its tap opens MainActivity on that chat.
        Intent tap = shadowOf(inbox.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        CachedProfile chat = tap.getBundleExtra("intent_data_chat_view_args").getParcelable("intent_data_user_profile_bundle");
        assertEquals(sender(), chat.getUserId());
    }

    /** A new sender's first message by push keeps the profile that it carries; the inbox names the sender. */
    @Test
    public void firstPushMessagesFromNewSendersAreNotifiedWithTheirNames() throws Exception {
        XmppServiceHandler engine = signedUp();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String[] names = {"Ann", "Eve"};
        String[] shown = {"[hi there]Ann", "[Ann: hi there, Eve: hi there]" + app.getString(R.string.app_name)};
        for (int i = 0; i < 2; i++) {
            final int n = i;
            receive(data("cfr", user + (4 + i), "mid", names[i], "MB", "hi+there", "MTS", String.valueOf(System.currentTimeMillis()),
                    "PV", "1", "SAXFN", names[i], "SAXLN", "Lee", "SAXGE", "female", "SAXBD", "01/02/1995"));
            assertEquals("hi+there", engine.getChatMessage(user + (4 + i), names[i]).getBody());
            ServiceEngine.await(() -> nm.getNotification(121) != null && inbox(nm.getNotification(121)).contains(names[n]));
            assertEquals(shown[n], inbox(nm.getNotification(121)));
        }
    }

    /** The inbox notification's lines, sorted, and its title. */
    private static String inbox(Notification inbox) {
        CharSequence[] lines = inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        return new java.util.TreeSet<>(java.util.Arrays.asList(lines)).toString() + inbox.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void userJoinedAndProfilePictureNotifications() throws Exception {
        XmppServiceHandler engine = signedUp(); // 18-99, both genders
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String peer = user + "7";

        // New users nearby (SAXFR): one out of the age filter, then one that fits.
        receive(data("SAXFR", "1", "cfr", user + "8", "PV", "1", "SAXFN", "Kid", "SAXGE", "male", "SAXBD", "01/02/2015"));
        receive(data("SAXFR", "1", "cfr", peer, "PV", "1", "SAXFN", "Bo", "SAXGE", "male", "SAXBD", "01/02/1995"));
        ServiceEngine.await(() -> nm.size() > 0);
        assertEquals(1, nm.size());
        assertTrue(nm.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Bo"));

        // Someone I chat with joined through my link (follu): the link-join notification, id 124.
        chatWith(engine, peer);
        receive(data("follu", "1", "cfr", peer, "mid", "f1"));
        ServiceEngine.await(() -> nm.getNotification(124) != null);

        // That user, now a friend, uploads a new picture and the server tells the friends (VCU).
        SQLiteOpenHelper db = ReflectionHelpers.getField(engine, "database");
        db.getWritableDatabase().execSQL("UPDATE USER_PROFILE_" + user + " SET SAXFRIEND = 3 WHERE X_UID = ?", new Object[] {peer});
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:8099/example-image-bucket/profile_pics/" + peer + "/1").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (InputStream png = new URL("http://127.0.0.1:8099/files/fb/photo1.png").openStream()) {
            put.getOutputStream().write(png.readAllBytes());
        }
        assertEquals(200, put.getResponseCode());
        receive(data("VCU", "1", "cfr", peer, "SAXPM", "1", "SAXFN", "Bo", "SAXGE", "male", "SAXBD", "01/02/1995", "SAXPPXML", "[\"1\"]"));
        String changed = app.getString(R.string.profile_change_notification);
        ServiceEngine.await(() -> nm.getAllNotifications().stream().anyMatch(
                n -> changed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void upstreamSendReceiptMarksTheMessageSent() throws Exception {
        XmppServiceHandler engine = signedUp();
        String peer = user + "3";
        // Written while the XMPP link is down: stored as not yet sent.
        String id = chatWith(engine, peer)[0];
        assertEquals(0, Integer.parseInt(status(engine, peer)[1]) & 2);

        // FCM reports the upstream copy sent: handled as a server ack over XMPP would be.
        FirebaseMessagingServiceIntegration service =
                Robolectric.buildService(FirebaseMessagingServiceIntegration.class).create().get();
        run(() -> service.onMessageSent(id));
        ServiceEngine.await(() -> (Integer.parseInt(status(engine, peer)[1]) & 2) == 2);
    }

    /** M_ID and M_STATUS of the chat's only message, null before it is stored. */
    private String[] status(XmppServiceHandler engine, String peer) {
        SQLiteOpenHelper db = ReflectionHelpers.getField(engine, "database");
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT M_ID, M_STATUS FROM CHAT_HISTORY_" + user + "_" + peer, null)) {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        } catch (SQLiteException noTableYet) {
            return null;
        }
    }

    private static RemoteMessage data(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private XmppServiceHandler signedUp() {
        ServiceEngine.signIn(app, user);
        UserPrefs.setBooleanPreference(app, "PREFERENCE_SIGN_UP_IN_PROGRESS", false);
        return harness.start(app, user);
    }

    /** Starts a chat with a nearby user (ChatFragment's first message); the stored message's id and status. */
    private String[] chatWith(XmppServiceHandler engine, String peer) {
        engine.requestChatWithProfile(peer, "hi", null, 0, new CachedProfile().populate(peer, "Bo", "Lee", null, null,
                null, null, "male", "01/02/1995", null, null, null, false, false, false, false, 18, 81, 0L, null),
                new Handler(Looper.getMainLooper()));
        ServiceEngine.await(() -> status(engine, peer) != null);
        return status(engine, peer);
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
        run(() -> service.onMessageReceived(message));
    }

    private static void run(Runnable fcmCallback) {
        Thread worker = new Thread(fcmCallback);
        worker.start();
        ServiceEngine.await(() -> !worker.isAlive());
    }
}
