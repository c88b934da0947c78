package com.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.ui.components.fragments.ChatFragment;
import com.ui.components.fragments.ChatListFragment2;
import com.util.FacebookSyncHelper;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** Test side: the background service started as ServiceStarter does (type 7) for the signed-in user, and its engine. */
public final class ServiceEngine {
    private ServiceController<GooglePlayServiceIntegration> service;

    public XmppServiceHandler start(Context app, String user) {
        // Singletons of an earlier test hold that test's Context.
        ReflectionHelpers.setStaticField(NotificationHandler.class, "instance", null);
        XmppServiceHandler.releaseInstance();
        ReflectionHelpers.setStaticField(GooglePlayServiceIntegration.class, "initialized", false);
        UserPrefs.setStringPreference(app, UserPrefs.XMPP_USER_ID, user);
        service = Robolectric.buildService(GooglePlayServiceIntegration.class,
                new Intent().putExtra(ServiceActions.ACTION_TYPE, 7)).create().startCommand(0, 1);
        await(GooglePlayServiceIntegration::isInitialized);
        XmppServiceHandler engine = XmppServiceHandler.getInstance();
        // The account's profile table, as login (setConnectionState) creates it: on the service's thread, which owns the database.
        AtomicBoolean made = new AtomicBoolean();
        ReflectionHelpers.<android.os.Handler>getField(engine, "backendHandler").post(() -> {
            ReflectionHelpers.callInstanceMethod(engine, "clearProfileTable");
            made.set(true);
        });
        await(made::get);
        return engine;
    }

    /** The state that sign-in leaves: the profile saved by the sign-in code's own savers, login state 1, sync state 9. */
    public static void signIn(Context app, String uuid) {
        CachedProfile profile = new CachedProfile().populate(uuid, "Ann", "Lee", null, null, null, null, "female",
                "01/02/1990", null, null, null, false, false, false, false, 18, 81, System.currentTimeMillis(),
                new Vector<TransferItem>());
        FacebookSyncHelper.saveProfileToPrefs(app, profile);
        UserPrefs.saveProfile(app, profile);
        UserPrefs.setFacebookLoginState(app, 1);
        UserPrefs.setFacebookSyncState(app, 9);
    }

    /** Hands this service the starts that the app made meanwhile (startService), as Android would. */
    public void deliverStarts() {
        Intent start;
        while ((start = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (start.getComponent() != null && GooglePlayServiceIntegration.class.getName().equals(start.getComponent().getClassName())) {
                service.withIntent(start).startCommand(0, 1);
            }
        }
    }

    /** The fragment shown on the main screen's chat page (ChatListFragment2's content view), or null. */
    public static Fragment chatPageContent(FragmentActivity activity) {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f instanceof ChatListFragment2) {
                return f.getChildFragmentManager().findFragmentById(R.id.content_view);
            }
        }
        return null;
    }

    /** Opens the chat with that peer as the map's info window does (onFragmentResult 3/7), and returns its screen. */
    public static ChatFragment openChat(MainActivity activity, CachedProfile peer) {
        Bundle args = new Bundle();
        args.putParcelable("intent_data_user_profile_bundle", peer);
        args.putInt("INTENT_DATA_CHAT_LAUNCH_FROM", 0);
        args.putInt("INTENT_DATA_CHAT_START_VIEW", 0);
        activity.onFragmentResult(3, 7, args);
        await(() -> chatPageContent(activity) instanceof ChatFragment);
        return (ChatFragment) chatPageContent(activity);
    }

    public GooglePlayServiceIntegration service() {
        return service.get();
    }

    public void stop() {
        if (service != null) {
            service.destroy();
        }
        ReflectionHelpers.setStaticField(NotificationHandler.class, "instance", null);
    }

    /** Runs the main looper (other threads post to it) until done, at most 10 s. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
