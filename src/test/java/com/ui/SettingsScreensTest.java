package com.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selralix.socialafire.R;
import com.ui.components.fragments.AccountFragment;
import com.ui.components.fragments.BlockUserFragment;
import com.ui.components.fragments.ChatListFragment;
import com.ui.components.fragments.MyProfilePreferenceFragment;
import com.ui.components.fragments.PreferenceFragment;
import com.ui.components.fragments.RatingInformationFragment;
import com.ui.components.fragments.SocialDiscoverySettingsFragment;
import com.ui.components.fragments.SubscriptionFragment;
import com.ui.editprofile.EditProfileActivity;
import com.ui.editprofile.TimeSelectDialog;
import com.util.FacebookSyncHelper;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.Calendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity and its pages, and the blocked list, for a signed-in user with the engine running. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceEngine service = new ServiceEngine();
    private final String me = "1" + System.nanoTime();
    private XmppServiceHandler engine;

    @Before
    public void signIn() {
        CachedProfile profile = profile(me);
        FacebookSyncHelper.saveProfileToPrefs(app, profile);
        UserPrefs.saveProfile(app, profile);
        UserPrefs.setFacebookLoginState(app, 1);
        UserPrefs.setFacebookSyncState(app, 9);
        UserPrefs.setStringPreference(app, UserPrefs.USER_UUID, me);
        engine = service.start(app, me);
    }

    @After
    public void stop() {
        service.stop();
    }

    private static CachedProfile profile(String id) {
        return new CachedProfile().populate(id, "Ann", "Lee" + id, null, null, null, null, "female", "01/02/1990",
                null, null, null, false, false, false, false, 18, 81, System.currentTimeMillis(), new Vector<TransferItem>());
    }

    /** As MainViewFragment's menu opens it. */
    private SettingsActivity open(Class<? extends Fragment> page) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("launch_fragment_key", page.getName())
                .putExtra("intent_data_user_profile_bundle", UserPrefs.createProfile(me, app));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment page(SettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Notifications page: turning on the daily time and picking 10 PM has the engine arm a daily alarm at 22:00. */
    @Test
    public void dailyTimeArmsTheEnginesAlarm() {
        PreferenceFragment prefs = (PreferenceFragment) page(open(PreferenceFragment.class));
        prefs.findPreference("pref_key_user_socialafire_time").performClick();
        ShadowLooper.idleMainLooper();
        View dialog = prefs.getChildFragmentManager().findFragmentByTag("SocialAfireTime").getView();
        dialog.findViewById(R.id.time_10).performClick();
        dialog.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, UserPrefs.getIntPreference(app, UserPrefs.SOCIAL_AFIRE_TIME, 0));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && ServiceActions.ACTION_SOCIAL_AFIRE_TIME.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                daily = alarm;
            }
        }
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
    }

    /** Notifications page: Silent, picked in the message tone's picker, is kept as no sound and shown again on the next visit. */
    @Test
    public void silentMessageToneIsKept() {
        SettingsActivity activity = open(PreferenceFragment.class);
        ((PreferenceFragment) page(activity)).findPreference("pref_key_message_play_notification").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent());
        assertEquals("", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_message_play_notification", null));
        CharSequence shown = ((PreferenceFragment) page(activity)).findPreference("pref_key_message_play_notification").getSummary();
        assertEquals(shown, ((PreferenceFragment) page(open(PreferenceFragment.class))).findPreference("pref_key_message_play_notification").getSummary());
    }

    /** My profile reaches each page it names; subscription only thanks; privacy flags go out as SAXHS; account's buttons act. */
    @Test
    public void myProfileReachesItsPages() {
        SettingsActivity activity = open(MyProfilePreferenceFragment.class);
        String[] keys = {activity.getString(R.string.settings_key_privacy_settings), activity.getString(R.string.settings_key_blocked_list),
                "pref_key_rating_information", activity.getString(R.string.settings_key_logout_screen)};
        Class<?>[] pages = {SocialDiscoverySettingsFragment.class, ChatListFragment.class, RatingInformationFragment.class, AccountFragment.class};
        for (int i = 0; i < keys.length; i++) {
            ((MyProfilePreferenceFragment) page(activity)).findPreference(keys[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(pages[i], page(activity).getClass());
            if (i < keys.length - 1) {
                activity.onBackPressed();
                ShadowLooper.idleMainLooper();
            }
        }
        page(activity).getView().findViewById(R.id.delete_account).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((MyProfilePreferenceFragment) page(activity)).findPreference(activity.getString(R.string.settings_key_edit_profile)).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_SELF", false));

        // The subscription button takes no payment: a thank-you and nothing started.
        SettingsActivity subscription = open(SubscriptionFragment.class);
        page(subscription).getView().findViewById(android.R.id.button1).performClick();
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(subscription.getString(R.string.subcription_thanks_message),
                ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(subscription).getNextStartedActivity());

        // Privacy: showing the last name but not the organization stores SAXHS 2 for the engine to send, and leaves.
        SettingsActivity privacy = open(SocialDiscoverySettingsFragment.class);
        page(privacy).getView().findViewById(R.id.show_second_name).performClick();
        shadowOf(privacy).clickMenuItem(R.id.edit_profile_action_done);
        assertEquals(2, UserPrefs.getIntPreference(app, "SAXHS", -1));
        assertTrue(privacy.isFinishing());
    }

    /** Blocked list: a user blocked through the engine is listed; unblock reaches the engine and the list empties. */
    @Test
    public void blockedUserIsListedAndUnblocked() {
        String peer = "b" + System.nanoTime();
        Handler main = new Handler(Looper.getMainLooper());
        engine.sendSetBlockState(peer, true, 0, profile(peer), null, main);
        ServiceEngine.await(() -> blockedCount() == 1);

        SettingsActivity activity = open(MyProfilePreferenceFragment.class);
        ((MyProfilePreferenceFragment) page(activity)).findPreference(activity.getString(R.string.settings_key_blocked_list)).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) page(activity).getView().findViewById(R.id.chat_list_recycler_view);
        ServiceEngine.await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", ((TextView) row.findViewById(R.id.chat_user_name)).getText().toString());
        row.findViewById(R.id.unblock_user).performClick();
        ServiceEngine.await(() -> blockedCount() == 0 && list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, page(activity).getView().findViewById(R.id.empty_block_list).getVisibility());
    }

    /** Block and report sends the reasons checked at Block: also when the block waits for the service, and after a restore. */
    @Test
    public void blockSendsTheCheckedReasons() {
        String first = "r" + System.nanoTime();
        SettingsActivity activity = blockScreen(first).get();
        // The service is not running: Block starts it and sends once it reports running.
        service.stop();
        ServiceEngine.await(() -> !GooglePlayServiceIntegration.isInitialized());
        reasons(activity, true, false, true);
        block(activity);
        engine = service.start(app, me);
        ServiceEngine.await(() -> blockReason(first) == 5);

        // Recreated with row 0 checked; the user then unchecks it and checks row 1: only row 1 is sent.
        String second = "s" + System.nanoTime();
        ActivityController<SettingsActivity> screen = blockScreen(second);
        reasons(screen.get(), true);
        screen.recreate();
        ShadowLooper.idleMainLooper();
        reasons(screen.get(), false, true);
        block(screen.get());
        ServiceEngine.await(() -> blockReason(second) == 2);
    }

    /** Privacy: a Done while the service is down sends the new flags (SAXHS 2) once the service runs, and leaves. */
    @Test
    public void privacyFlagsWaitForTheService() {
        SettingsActivity activity = open(SocialDiscoverySettingsFragment.class);
        service.stop();
        page(activity).getView().findViewById(R.id.show_second_name).performClick();
        shadowOf(activity).clickMenuItem(R.id.edit_profile_action_done);
        engine = service.start(app, me);
        ServiceEngine.await(() -> UserPrefs.getIntPreference(app, "SAXHS", -1) == 2 && activity.isFinishing());
    }

    /** As EditProfileActivity.openSettings opens block and report. */
    private ActivityController<SettingsActivity> blockScreen(String peer) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("launch_fragment_key", BlockUserFragment.class.getName())
                .putExtra("USER_ID", peer).putExtra("USER_NAME", "Ann").putExtra("intent_data_user_gender", 2)
                .putExtra("intent_data_user_profile_bundle", profile(peer)).putExtra("BLOCK", false);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Sets the first reason rows: true checked, false not. */
    private static void reasons(SettingsActivity activity, boolean... checked) {
        ViewGroup rows = (ViewGroup) page(activity).getView().findViewById(android.R.id.content);
        for (int i = 0; i < checked.length; i++) {
            ((CompoundButton) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).setChecked(checked[i]);
        }
    }

    /** Submit, then Block in the confirmation. */
    private static void block(SettingsActivity activity) {
        page(activity).getView().findViewById(R.id.submit_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The blocked list, asked of the service as the app asks (513): the service reads its database on its own thread. */
    private Cursor blockedList() {
        Cursor[] list = new Cursor[1];
        engine.sendGetBlockList(new Handler(Looper.getMainLooper(), reply -> {
            list[0] = (Cursor) reply.obj;
            return true;
        }));
        ServiceEngine.await(() -> list[0] != null);
        return list[0];
    }

    private int blockReason(String peer) {
        try (Cursor blocked = blockedList()) {
            while (blocked.moveToNext()) {
                if (peer.equals(blocked.getString(blocked.getColumnIndex("X_UID")))) {
                    return blocked.getInt(blocked.getColumnIndex("SAXBLOCKREASON"));
                }
            }
        }
        return -1;
    }

    private int blockedCount() {
        Cursor blocked = blockedList();
        int count = blocked.getCount();
        blocked.close();
        return count;
    }
}
