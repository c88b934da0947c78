package com.welvelix.client.service;

import android.content.Context;
import android.content.Intent;

import com.ui.NotificationHandler;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Test side: starts the background service the way ServiceStarter does (type 7) and hands out its engine. */
final class EngineHarness {
    /** A numeric account name, unique per test (notification ids are derived from user ids). */
    final String user = String.valueOf(1000000 + new Random().nextInt(8000000));
    private ServiceController<GooglePlayServiceIntegration> service;

    XmppServiceHandler start(Context app) {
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

    GooglePlayServiceIntegration service() {
        return service.get();
    }

    void stop() {
        if (service != null) {
            service.destroy();
        }
        ReflectionHelpers.setStaticField(NotificationHandler.class, "instance", null);
    }

    /** Runs the main looper (as Android would between the engine's posts) until done, at most 10 s. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
