package com.selralix.socialafire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.ui.components.fragments.MainViewFragment;
import com.ui.components.fragments.SaLoginFragment;
import com.ui.editprofile.EditProfileActivity;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 9: Facebook sign-in and profile sync from MainActivity, against the Graph and XMPP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SignedInRun {
    /** The Facebook profile that the Graph stand-in answers with. */
    private static void postProfile(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/_admin/facebook-profile").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    @Before
    public void setUp() throws Exception {
        AndroidHttps.install();
        postProfile(new String(Files.readAllBytes(Paths.get("stubs/http/facebook-profile.json")), StandardCharsets.UTF_8));
    }

    @After
    @Override
    public void tearDown() {
        try {
            setUp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        super.tearDown();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * The Facebook login dialog (a sign-in service): FacebookActivity hands back the token of the login that
     * the run makes, in the SDK's result format (LoginFragment.RESULT_KEY -> LoginClient.Result).
     */
    private void facebookLogin(String fbId) throws Exception {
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
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtras(result));
    }

    /** The job: login, profile, pictures, album, download, XMPP sign-up, profile commit, then the main screen. */
    @Test
    public void fullProfileEndsOnMainScreen() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        assertTrue(current() instanceof SaLoginFragment);
        facebookLogin(String.valueOf(System.nanoTime()));
        // the app opens the profile editor for the new user once the pictures are in and the service runs
        await("profile editor", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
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
    }

    /** A Facebook profile without a birthday: the error dialog shows, the data is wiped, the login screen stays. */
    @Test
    public void profileWithoutBirthdayShowsErrorAndSignsOut() throws Exception {
        String profile = new String(Files.readAllBytes(Paths.get("stubs/http/facebook-profile.json")), StandardCharsets.UTF_8);
        postProfile(profile.replaceAll("\\s*\"birthday\": \"[^\"]*\",", ""));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        facebookLogin(String.valueOf(System.nanoTime()));
        await("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.missing_bday_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(current() instanceof SaLoginFragment);
        assertEquals(-1, UserPrefs.getFacebookLoginState(main));
        assertEquals(-1, UserPrefs.getFacebookSyncState(main));
    }
}
