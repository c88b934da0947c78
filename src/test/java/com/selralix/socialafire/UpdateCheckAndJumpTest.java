package com.selralix.socialafire;

import com.ui.ServiceEngine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ui.EarlyBirdActivity;
import com.ui.map.MapHandler;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the main screen: the update check at start, and the map's jump star (EarlyBirdActivity). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckAndJumpTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        ServiceEngine.signIn(app, "1" + System.nanoTime());
    }

    /** Starts the main screen with remote config serving this available_app_version (a fresh fetch). */
    private MainActivity startWithAvailableVersion(String available) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setRemoteValues(Collections.singletonMap("available_app_version", available));
        ReflectionHelpers.setField(config, "lastFetchMillis", -1L);
        ShadowDialog.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private String updateDialog(MainActivity activity, String version) {
        String found = "none";
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            String text = message != null ? message.getText().toString() : "";
            if (dialog.isShowing() && text.equals(activity.getString(R.string.app_update_critical_message, version))) {
                found = "forced";
            } else if (dialog.isShowing() && text.equals(activity.getString(R.string.app_update_available_message, version))) {
                found = "optional";
            }
        }
        return found;
    }

    /** Installed 0.9.0.38: a newer build shows the snackbar, a newer QC version is optional, a newer minor/major (ours is below the minimum) forces; a malformed one shows nothing. */
    @Test
    public void updateIsForcedOnlyBelowTheMinimumVersion() throws Exception {
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        installed.versionName = "0.9.0.38 (Beta)";
        shadowOf(app.getPackageManager()).installPackage(installed);
        String[] versions = {"0.9.1.0", "0.10.0.0", "1.0.0.0", "0.9.0.38", "1.0"};
        String[] expected = {"optional", "forced", "forced", "none", "none"};
        for (int i = 0; i < versions.length; i++) {
            assertEquals(versions[i], expected[i], updateDialog(startWithAvailableVersion(versions[i]), versions[i]));
        }
        // A newer build in the fourth part is offered by the main screen's snackbar (it repositions the drag handles).
        MainActivity activity = startWithAvailableVersion("0.9.0.52");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("none", updateDialog(activity, "0.9.0.52"));
        TextView text = (TextView) activity.getSnackbarView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.update_available_snackbar_msg, "0.9.0.52"), text.getText().toString());
    }

    /** The jump star opens the city list; its CITY_LAT/CITY_LNG result jumps the own marker and the camera there. */
    @Test
    public void jumpStarOpensEarlyBirdAndItsCityMovesTheMap() {
        MainActivity activity = startWithAvailableVersion("1.0");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.ACTION_GET_LOCATION_RESPONSE)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, true)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG, new double[]{48.8566, 2.3522}));
        ShadowLooper.idleMainLooper();
        MapHandler map = activity.getMapHandler();
        Marker star = ReflectionHelpers.getField(map, "reportMarker");
        map.getMap().clickMarker(star);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EarlyBirdActivity.class.getName(), started.intent.getComponent().getClassName());

        LatLng city = new LatLng(40.7128, -74.0060);
        assertFalse(near(city, map.getSelfPosition()));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("CITY_LAT", city.latitude).putExtra("CITY_LNG", city.longitude));
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(near(city, map.getSelfPosition()));
        assertTrue(near(city, map.getMap().getCameraPosition().target));
    }

    private static boolean near(LatLng a, LatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-3 && Math.abs(a.longitude - b.longitude) < 1e-3;
    }
}
