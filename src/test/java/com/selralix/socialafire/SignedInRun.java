package com.selralix.socialafire;

import com.ui.ServiceEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import com.ui.components.fragments.AccountFragment;
import com.ui.components.fragments.SaLoginFragment;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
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
        shadowOf(Looper.getMainLooper()).idle(); // results the services still have queued arrive before they stop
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
        await("engine", () -> XmppServiceHandler.getInstance() != null);
        XmppServiceHandler.getInstance().sendLogin(uuid);
        await("logged in", () -> XmppServiceHandler.getInstance().isLoggedIn());
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AccountFragment()).commitNow();
        return uuid;
    }

    /** The Facebook profile that the Graph stand-in answers with (stubs/http/facebook-profile.json unless posted). */
    static String facebookProfile() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/http/facebook-profile.json")), StandardCharsets.UTF_8);
    }

    /** facebookLogin(fbId), with the Graph stand-in answering that login's token (and it only) with the given profile. */
    void facebookLogin(String fbId, String profile) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/_admin/facebook-profile?access_token=token-" + fbId).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(profile.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        facebookLogin(fbId);
    }

    /**
     * The Facebook login dialog (a sign-in service): FacebookActivity hands back the token of the login that
     * the run makes, in the SDK's result format (LoginFragment.RESULT_KEY -> LoginClient.Result).
     */
    void facebookLogin(String fbId) throws Exception {
        main.findViewById(R.id.login__button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + fbId, FacebookSdk.getApplicationId(), fbId,
                Arrays.asList("public_profile", "user_birthday", "email", "user_photos"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000L), new Date());
        Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        Bundle result = new Bundle();
        result.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
        mainController.pause(); // the login dialog covers the app, which resumes with its result
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtras(result));
        mainController.resume();
    }

    /** The app restarts (AppHelper.restartApp) on the login screen; the old screen goes (FLAG_ACTIVITY_CLEAR_TASK). */
    void assertRestartsOnLoginScreen() {
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        mainController.pause().stop().destroy();
        mainController = Robolectric.buildActivity(MainActivity.class, restart).setup();
        main = mainController.get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SaLoginFragment);
    }
}
