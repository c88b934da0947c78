package com.ui;

import android.content.Context;
import android.content.Intent;

import com.util.FacebookSyncHelper;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.Vector;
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
        XmppServiceHandler engine = XmppServiceHandler.cancelUpload();
        // The account's profile table, as login (setConnectionState) creates it.
        ReflectionHelpers.callInstanceMethod(engine, "clearProfileTable");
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
