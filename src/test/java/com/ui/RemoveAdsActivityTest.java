package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.selralix.socialafire.GoogleAnalyticsApplication;
import com.selralix.socialafire.R;
import com.util.FirebaseConfigHelper;
import com.welvelix.client.service2.XmppServiceHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remove ads by inviting friends. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    private final ServiceEngine service = new ServiceEngine();

    /** Activities of earlier tests stay registered with the support library's LocalBroadcastManager singleton. */
    @Before
    public void freshBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stop() {
        service.stop();
    }

    /** Invites go out through App Invite, the counts reach the engine, and once both required counts are met OK turns ads off. */
    @Test
    public void invitesReachTheEngineAndOkTurnsAdsOff() {
        Context app = RuntimeEnvironment.getApplication();
        service.start(app, "1" + System.nanoTime());
        FirebaseConfigHelper config = GoogleAnalyticsApplication.getRemoteConfig();
        assertTrue(config.isAdsEnabled());
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class,
                new Intent().putExtra("intent_data_user_gender", "female")).setup().get();
        // remote_config.xml: sa_MinAdRemoveInviteCount_F = 1, sa_MinAdRemoveInviteCount_M = 3.
        int[] buttons = {R.id.button_invite_female, R.id.button_invite_male};
        String[][] sent = {{"f1"}, {"m1", "m2", "m3"}};
        for (int i = 0; i < buttons.length; i++) {
            assertNull(ShadowDialog.getLatestDialog());
            activity.findViewById(buttons[i]).performClick();
            Intent invite = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.getAction());
            Uri link = invite.getParcelableExtra(AppInviteInvitation.EXTRA_DEEP_LINK);
            assertEquals("RemoveAdInvite", link.getQueryParameter("type"));
            shadowOf(activity).receiveResult(invite, Activity.RESULT_OK,
                    new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, sent[i]));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, XmppServiceHandler.getPendingUpdateFlags(app));
        assertEquals(3, XmppServiceHandler.getPendingSyncFlags(app));
        assertFalse(activity.findViewById(R.id.button_invite_male).isEnabled());
        assertTrue(config.isAdsEnabled());
        AlertDialog removed = (AlertDialog) ShadowDialog.getLatestDialog();
        removed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(config.isAdsEnabled());
        assertTrue(activity.isFinishing());
    }
}
