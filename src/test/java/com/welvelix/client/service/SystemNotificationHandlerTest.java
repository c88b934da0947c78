package com.welvelix.client.service;

import com.ui.ServiceEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welvelix.client.service2.XmppServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SystemNotificationHandlerTest {

    /** A numeric account name, unique per test (notification ids are derived from user ids). */
    private final String user = String.valueOf(1000000 + new java.util.Random().nextInt(8000000));
    private final ServiceEngine harness = new ServiceEngine();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() {
        harness.stop();
    }

    @Test
    public void bootStartsTheServiceAndShutdownStopsIt() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = ofService(() -> shadowOf(app).getNextStartedService());
        assertEquals(ServiceActions.ACTION_START_SERVICE, started.getAction());
        assertEquals(8, started.getIntExtra(ServiceActions.ACTION_TYPE, 0));

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        ofService(() -> shadowOf(app).getNextStoppedService());

        // Task removed (the process may be killed): the restart alarm starts the service again.
        harness.start(app, user);
        while (shadowOf(app).getNextStartedService() != null) { }
        harness.service().onTaskRemoved(new Intent());
        fire(ServiceActions.ACTION_RESTART_AFTER_KILL);
        assertEquals(8, ofService(() -> shadowOf(app).getNextStartedService()).getIntExtra(ServiceActions.ACTION_TYPE, 0));
    }

    @Test
    public void dndTimerArmedByTheEngineEndsDnd() throws Exception {
        XmppServiceHandler engine = harness.start(app, user);
        List<Intent> dndBroadcasts = listen(ServiceActions.ACTION_START_STOP_DND);
        final Object[] reply = new Object[1];
        engine.sendSetDndDuration(60 * 60 * 1000L, new Handler(Looper.getMainLooper(), msg -> {
            reply[0] = msg.obj;
            return true;
        }));
        ServiceEngine.await(() -> reply[0] != null);
        assertEquals(Boolean.TRUE, reply[0]);
        assertTrue(UserPrefs.getBooleanPreference(app, "PREFERNECE_DND_MODE", false));

        fire(ServiceActions.ACTION_START_STOP_DND_TIMER);
        ServiceEngine.await(() -> !dndBroadcasts.isEmpty());
        assertFalse(UserPrefs.getBooleanPreference(app, "PREFERNECE_DND_MODE", true));
    }

    @Test
    public void engineAlarmsReachTheEngine() throws Exception {
        XmppServiceHandler engine = harness.start(app, user);
        // Daily reminder: the time notification.
        engine.scheduleDailyAlarm(20, 0, 24 * 60);
        fire(ServiceActions.ACTION_SOCIAL_AFIRE_TIME);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(125));

        // 72-hour map logout.
        List<Intent> logouts = listen(ServiceActions.ACTION_SD_LOGOUT);
        engine.scheduleSyncAlarm(user, ServiceActions.ACTION_SD_LOGOUT, 259200000L);
        fire(ServiceActions.ACTION_SD_LOGOUT);
        ServiceEngine.await(() -> !logouts.isEmpty());
        assertTrue(UserPrefs.getBooleanPreference(app, "preference_user_map_logged_out", false));
        ServiceEngine.await(() -> shadowOf(nm).getNotification(123) != null); // inactivity

        // 24-hour chat expiry: the chat is closed and the chat list told (event 423).
        List<Intent> chatEvents = listen(ServiceActions.ACTION_NOTIFY_DB_MODIFIED);
        String peer = user + "1";
        engine.handleChatExpiry(peer, 0, System.currentTimeMillis());
        fire(ServiceActions.ACTION_NEARBY_CHAT_EXPIRED);
        ServiceEngine.await(() -> !chatEvents.isEmpty());
        assertEquals(peer, chatEvents.get(0).getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID));
        assertEquals(423, chatEvents.get(0).getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, 0));

        // Daily chat-limit reset.
        String limitHit = "com.ui.MessageLimiter.PREFERENCE_MESSAGE_LIMIT_HIT_TIME";
        UserPrefs.setStringPreference(app, "SAXGE", "male");
        UserPrefs.setLongPreference(app, limitHit, 123L);
        engine.scheduleDailyReset();
        fire(ServiceActions.ACTION_RESET_CHAT_LIMITS);
        assertEquals(-1L, UserPrefs.getLongPreference(app, limitHit));
    }

    /** With no location stored, each update without a location is reported as unavailable, never as a fix at 0, 0. */
    @Test
    public void updatesWithoutALocationStayUnavailable() {
        harness.start(app, user);
        assertNull(UserPrefs.getStringPreference(app, UserPrefs.LATITUDE, null));
        List<Intent> answers = listen(ServiceActions.ACTION_GET_LOCATION_RESPONSE);
        harness.service().onLocationResult2(new Intent());
        harness.service().onLocationResult2(new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals(2, answers.size());
        for (Intent answer : answers) {
            assertFalse("reported as available", answer.getBooleanExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, true));
        }
    }

    /** The next of these intents that names the background service. */
    private static Intent ofService(java.util.function.Supplier<Intent> next) {
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (intent.getComponent() != null
                    && GooglePlayServiceIntegration.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("the service was not started/stopped");
    }

    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Lets the engine's pending alarm with this action go off, as AlarmManager would. */
    private void fire(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PendingIntent operation = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                operation = alarm.operation;
            }
        }
        assertNotNull("no alarm " + action, operation);
        operation.send();
        ShadowLooper.idleMainLooper();
    }
}
