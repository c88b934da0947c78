package com.welvelix.client.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatEngineDispatchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final String self = "me" + UUID.randomUUID().toString().substring(0, 8);
    private final String peer = "peer1";
    private HandlerThread thread;
    private XmppServiceHandler engine;

    /** The service side of the engine (GooglePlayServiceIntegration in the app): records what it is told. */
    private final XmppServiceCallback service = new XmppServiceCallback() {
        public void showInactivityNotification(Context c) { calls.add("start"); }
        public void showUserJoinedNotification(Context c, Object token, boolean desynced) { calls.add("submit"); }
        public void setStatus(boolean connected, int reconnectTime) { calls.add("status " + connected + " " + reconnectTime); }
        public void showProfilePictureNotification(Context c, AccountSessionBase.SessionSnapshot s) { calls.add("stop"); }
        public void showMessageNotification(Context c, AccountSessionBase.SessionSnapshot s) {
            calls.add("sessions " + new TreeSet<>(s.getSessions().keySet()));
        }
        public void showTimeNotification(Context c) { calls.add("stop"); }
        public void onUncaughtError(Thread t, Throwable e) { calls.add("crash " + e); }
        public boolean isAppInBackground() { return false; }
    };

    /** Runs the main looper (where the engine's UI handler and broadcasts run) until done, at most 10 s. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("engine did not answer in time; calls: " + calls, done.call());
    }

    @Before
    public void startEngineAsTheServiceDoes() {
        UserPrefs.setStringPreference(context, UserPrefs.XMPP_USER_ID, self);
        UserPrefs.setStringPreference(context, UserPrefs.XMPP_USER_PASSWORD, "pw");
        UserPrefs.setIntPreference(context, "GENDER_PREF", 0x20); // interested in women
        thread = new HandlerThread("engine");
        thread.start();
        XmppServiceHandler.createInstance(context, thread.getLooper(), service);
        engine = XmppServiceHandler.getInstance();
        engine.clearProfileTable(); // as after login (setConnectionState)
    }

    @After
    public void stopEngine() {
        thread.quitSafely();
    }

    private List<Intent> listen(String action) {
        final List<Intent> events = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(action));
        return events;
    }

    /** A chat message from the peer, a nearby woman, with her profile, as the chat manager hands it over. */
    private org.jivesoftware.smack.packet.Message chatFromNearbyWoman(String text, String mid) throws Exception {
        JSONObject body = new JSONObject().put("MB", text).put("mid", mid).put("cfr", peer)
                .put("MTS", String.valueOf(System.currentTimeMillis())).put("PV", 1)
                .put("SAXFN", "Ann").put("SAXLN", "Lee").put("SAXGE", "female").put("SAXBD", "01/01/1995");
        return new org.jivesoftware.smack.packet.Message(ProfileUtils.toJid(self), body.toString());
    }

    @Test
    public void messageCodesReachTheirHandlers() throws Exception {
        List<Intent> events = listen(ServiceActions.ACTION_NOTIFY_DB_MODIFIED);
        // 403: a chat message from a nearby woman, as the chat manager hands it over
        engine.processMessage(null, chatFromNearbyWoman("hello", "m1"));
        runUntil(() -> !events.isEmpty() && calls.contains("sessions [" + peer + "]"));
        assertEquals(peer, events.get(0).getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID));
        assertEquals("hello", engine.getChatMessage(peer, "m1").getBody());

        // 403 from a push message: the parsed message reaches the handler whole
        calls.clear();
        Map<String, String> push = Map.of("MB", "again", "mid", "m2", "cfr", peer, "MTS", "" + System.currentTimeMillis());
        engine.handleGcmMessage(push);
        runUntil(() -> calls.contains("sessions [" + peer + "]"));
        assertEquals("again", engine.getChatMessage(peer, "m2").getBody());

        // 403 with a read receipt (RMS) for our own message marks it read (status 6) and reports 406
        ChatMessage mine = ChatMessage.obtain().initOutgoingMessage(peer, "o1", "yo", null, 0, System.currentTimeMillis(),
                0, 0, null, false, null, null, 0, null, null, null);
        assertTrue(engine.onUploadFinished(mine, false, false, false).hasNewMessage());
        org.jivesoftware.smack.packet.Message receipt = ChatMessage.obtain().initReadReceipt(self, new String[]{"o1"}).getSmackMessage();
        receipt.setFrom(ProfileUtils.toJid(peer));
        engine.processMessage(null, receipt);
        runUntil(() -> events.stream().anyMatch(i -> i.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, 0) == 406));

        // 412: clearing several chats refreshes the session list even when the last one had
        // nothing to clear
        final List<Integer> replies = Collections.synchronizedList(new ArrayList<Integer>());
        Handler ui = new Handler(Looper.getMainLooper(), msg -> replies.add(msg.what));
        calls.clear();
        engine.requestBatchDelete(new String[]{peer, "nobody"}, 0, true, ui);
        runUntil(() -> replies.contains(402));
        assertEquals("[sessions []]", calls.toString());

        // 601 is handled by XmppServiceHandler itself
        engine.requestShutdown();
        runUntil(() -> calls.contains("status false 0"));
    }

    /** A chat body that is not JSON (another XMPP client's plain text) is dropped, and the next message still arrives. */
    @Test
    public void plainTextChatBodyIsDropped() throws Exception {
        List<Intent> events = listen(ServiceActions.ACTION_NOTIFY_DB_MODIFIED);
        org.jivesoftware.smack.packet.Message plain = new org.jivesoftware.smack.packet.Message(ProfileUtils.toJid(self), "hello");
        plain.setFrom(ProfileUtils.toJid(peer));
        engine.processMessage(null, plain);
        engine.processMessage(null, chatFromNearbyWoman("hi", "m3"));
        runUntil(() -> !events.isEmpty());
        assertEquals("hi", engine.getChatMessage(peer, "m3").getBody());
    }

    /** An account deletion that must wait for a connection keeps the credentials. */
    @Test
    public void deferredAccountDeletionKeepsTheCredentials() throws Exception {
        List<Intent> status = listen(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS);
        UserPrefs.setStringPreference(context, "SAXGE", "male"); // the own profile, as stored at login
        UserPrefs.setStringPreference(context, "SAXBD", "01/01/1990");
        engine.sendDeleteAccount();
        runUntil(() -> !status.isEmpty());
        assertFalse(status.get(0).getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, true));
        assertEquals(self, engine.getUsername());
        assertTrue(engine.hasCredentials());
        assertEquals(3, UserPrefs.getIntPreference(context, UserPrefs.XMPP_USER_ACCOUNT_STATUS, 0));
    }

    /** A daily alarm whose time has passed today starts tomorrow. */
    @Test
    public void dailyAlarmsStartAtTheirNextOccurrence() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -5);
        long now = System.currentTimeMillis();
        engine.scheduleDailyAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 30);
        engine.scheduleDailyReset();
        int daily = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.getType() == AlarmManager.RTC_WAKEUP) {
                daily++;
                assertTrue(alarm.getTriggerAtMs() > now);
                assertTrue(alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
            }
        }
        assertEquals(2, daily);
    }
}
