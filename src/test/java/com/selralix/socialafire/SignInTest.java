package com.selralix.socialafire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.login.FirebaseLoginManager;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.util.AppHelper;
import com.welvelix.client.iq.PlaceListIQ;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import org.robolectric.shadows.ShadowDialog;

import com.ui.components.fragments.MainViewFragment;
import com.ui.components.fragments.SaLoginFragment;
import com.ui.editprofile.EditProfileActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Facebook sign-in and profile sync from MainActivity, against the Graph and XMPP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SignedInRun {
    @Before
    public void setUp() throws Exception {
        AndroidHttps.install();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The job: login, profile, pictures, album, download, XMPP sign-up, profile commit, then the main screen. */
    @Test
    public void fullProfileEndsOnMainScreen() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        assertTrue(current() instanceof SaLoginFragment);
        // each step records itself in the sync state, where a restart resumes (fbSyncReceiver's login-success switch)
        List<Integer> steps = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener stepRecorder = (prefs, key) -> {
            if ("PREFERENCE_FACEBOOK_SYNC_STATE".equals(key)) {
                steps.add(prefs.getInt(key, -1));
            }
        };
        PreferenceManager.getDefaultSharedPreferences(main).registerOnSharedPreferenceChangeListener(stepRecorder);
        facebookLogin(String.valueOf(System.nanoTime()));
        // the app opens the profile editor for the new user once the pictures are in and the service runs
        await("profile editor", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("profile, pictures, album, urls, downloaded", Arrays.asList(1, 2, 4, 5, 6), steps.subList(0, Math.min(5, steps.size())));
        ActivityController<EditProfileActivity> editor = Robolectric.buildActivity(EditProfileActivity.class, edit.intent).setup();
        await("finish enabled", () -> editor.get().findViewById(R.id.finish_button).isEnabled());
        editor.get().onAgeRangeChanged(25, 35, 0); // the user picks the age range of interest (the editor's slider)
        editor.get().findViewById(R.id.finish_button).performClick();
        await("profile committed", () -> editor.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
        await("main screen", () -> current() instanceof MainViewFragment);
        // the own marker, once the location is in, shows the user's name and downloaded picture in the header
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(ServiceActions.ACTION_GET_LOCATION_RESPONSE)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, true)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG, new double[]{48.8566, 2.3522}));
        shadowOf(Looper.getMainLooper()).idle();
        for (Marker marker : main.getMapHandler().getMap().getMarkers()) {
            if (marker.isVisible() && marker.getPosition().equals(main.getMapHandler().getSelfPosition())) {
                main.getMapHandler().getMap().clickMarker(marker);
            }
        }
        await("header picture", () -> ((ImageView) main.findViewById(R.id.toolbar_profile_pic)).getDrawable() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_profile_view).getVisibility());
        assertEquals("Anna", main.getUserHeader().getDisplayName()); // first name only for non-friends (ProfileTextFormatter)
        // the stored own profile keeps the e-mail under SAXEID and the education under SAXED
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("anna.berg@example.com", prefs.getString("SAXEID", null));
        String education = UserPrefs.getStringPreference(main, UserPrefs.USER_EDUCATION, "");
        assertTrue(education.contains("\"2015\""));
        assertEquals(education, prefs.getString("SAXED", null));
    }

    /** A Facebook profile without a birthday: the error dialog shows, the data is wiped, the login screen stays. */
    @Test
    public void profileWithoutBirthdayShowsErrorAndSignsOut() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        facebookLogin(String.valueOf(System.nanoTime()), facebookProfile().replaceAll("\\s*\"birthday\": \"[^\"]*\",", ""));
        await("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.missing_bday_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(current() instanceof SaLoginFragment);
        assertEquals(-1, UserPrefs.getFacebookLoginState(main));
        assertEquals(-1, UserPrefs.getFacebookSyncState(main));
        // the next start shows the login screen again; its first launch was counted only the first time
        int firstLaunches = firstLaunchEvents();
        mainController.pause().stop().destroy();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        assertTrue(current() instanceof SaLoginFragment);
        assertEquals(firstLaunches, firstLaunchEvents());
    }

    /** A Facebook profile without a picture: sign-up goes on past the profile step. */
    @Test
    public void profileWithoutPictureStillSignsUp() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        facebookLogin(String.valueOf(System.nanoTime()), facebookProfile().replaceAll("\\s*\"picture\": \\{.*\\},", ""));
        await("profile stored", () -> UserPrefs.getFacebookSyncState(main) >= 2);
        assertTrue(UserPrefs.getStringPreference(main, UserPrefs.USER_UUID, null) != null);
    }

    /**
     * A Google sign-in (other options) whose account has no photo: the profile is stored and sign-up goes on without photos,
     * also when an earlier, since closed login screen took the sign-in manager first.
     */
    @Test
    public void googleAccountWithoutPhotoSignsInWithoutPhotos() throws Exception {
        ReflectionHelpers.setStaticField(FirebaseLoginManager.class, "instance", null);
        ActivityController<MainActivity> earlier = Robolectric.buildActivity(MainActivity.class).setup();
        FirebaseLoginManager.getInstance(earlier.get());
        earlier.get().finish();
        earlier.pause().stop().destroy();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        main.findViewById(R.id.login_page_other_options).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        String uid = String.valueOf(System.nanoTime());
        FirebaseAuth.getInstance().signIn(new FirebaseUser(uid, "firebase", "Ann Lee", "ann.lee@example.com", null, null,
                Collections.singletonList(new FirebaseUser(uid, "google.com", "Ann Lee", null, null, null, null))));
        try {
            shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
            await("no photos", () -> UserPrefs.getFacebookSyncState(main) == 6);
            assertEquals("3" + uid, UserPrefs.getStringPreference(main, UserPrefs.USER_UUID, null));
        } finally {
            FirebaseAuth.getInstance().signOut();
            ReflectionHelpers.setStaticField(FirebaseLoginManager.class, "instance", null);
        }
    }

    private static int firstLaunchEvents() {
        int n = 0;
        for (android.util.Pair<String, Bundle> e : FirebaseAnalytics.getInstance(null).getLoggedEvents()) {
            n += "sign_up".equals(e.first) && "first_launch".equals(e.second.getString("action")) ? 1 : 0;
        }
        return n;
    }

    /** The login's first fetch of the chat partners' list fails (the server refuses it): it stays pending for the next login. */
    @Test
    public void failedFirstUserListFetchStaysPending() {
        AtomicBoolean refused = new AtomicBoolean();
        ConnectionCreationListener refuseFetch = connection -> ((AbstractXMPPConnection) connection).addPacketInterceptor(iq -> {
            ((IQ) iq).setType(IQ.Type.set); // a set without a list: the stand-in answers bad-request
            refused.set(true);
        }, iq -> iq instanceof PlaceListIQ && ((IQ) iq).getType() == IQ.Type.get);
        XMPPConnectionRegistry.addConnectionCreationListener(refuseFetch);
        try {
            signedInOnAccountScreen();
            await("login sync", () -> refused.get() && !ReflectionHelpers.<Boolean>getField(XmppServiceHandler.getInstance(), "limitEnabled"));
        } finally {
            XMPPConnectionRegistry.removeConnectionCreationListener(refuseFetch);
        }
        assertEquals("first user-list fetch still pending", 0, UserPrefs.getProfileState(main) & 0x40);
    }

    /** Every picture download fails: the connectivity error shows, with its title as the title, and the login screen stays. */
    @Test
    public void failedPhotoDownloadShowsConnectivityError() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        facebookLogin(String.valueOf(System.nanoTime()), facebookProfile().replace("/files/fb/", "/files/fb/missing/"));
        await("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(AppHelper.getConnectivityTitle(main)),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(main.getString(AppHelper.getConnectivityMessage(main)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(current() instanceof SaLoginFragment);
    }
}
