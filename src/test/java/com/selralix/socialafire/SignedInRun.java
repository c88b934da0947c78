package com.selralix.socialafire;

import com.ui.ServiceEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ui.components.fragments.AccountFragment;
import com.ui.components.fragments.SaLoginFragment;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Test side: a signed-in user (the state sign-in leaves) on MainActivity, logged in to the XMPP stand-in, on the account page. */
abstract class SignedInRun {
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    ActivityController<MainActivity> mainController;
    MainActivity main;

    @After
    public void tearDown() {
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
    }

    /** Starts the service for each startService the app made, as Android would. */
    @SuppressWarnings("unchecked")
    private void deliverServiceStarts() {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(start, 0);
            if (info == null) {
                continue;
            }
            ServiceController<? extends Service> c = services.get(info.serviceInfo.name);
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), start).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(info.serviceInfo.name, c);
            }
            c.withIntent(start).startCommand(0, 1);
        }
    }

    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceStarts();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    String signedInOnAccountScreen() {
        Context app = RuntimeEnvironment.getApplication();
        String uuid = "1" + System.nanoTime();
        ServiceEngine.signIn(app, uuid);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        await("engine", () -> XmppServiceHandler.cancelUpload() != null);
        XmppServiceHandler.cancelUpload().sendLogin(uuid);
        await("logged in", () -> XmppServiceHandler.cancelUpload().isLoggedIn());
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AccountFragment()).commitNow();
        return uuid;
    }

    /** The app restarts (AppHelper.restartApp) on the login screen. */
    void assertRestartsOnLoginScreen() {
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SaLoginFragment);
    }
}
