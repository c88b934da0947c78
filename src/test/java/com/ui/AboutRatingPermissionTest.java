package com.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selralix.socialafire.R;
import com.ui.components.fragments.MyProfilePreferenceFragment;
import com.ui.components.fragments.OpenSourceLicenseDialogFragment;
import com.ui.editprofile.EditProfileActivity;
import com.ui.editprofile.EditProfileAdapter;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.Vector;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, rate the app from My profile, and the runtime permission request. */
@RunWith(RobolectricTestRunner.class)
public class AboutRatingPermissionTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceEngine service = new ServiceEngine();
    private final String me = "1" + System.nanoTime();

    @After
    public void stop() {
        service.stop();
    }

    private XmppServiceHandler signIn() {
        CachedProfile profile = new CachedProfile().populate(me, "Ann", "Lee", null, null, null, null, "female", "01/02/1990",
                null, null, null, false, false, false, false, 18, 81, 1L, new Vector<TransferItem>());
        UserPrefs.saveProfile(app, profile);
        UserPrefs.setStringPreference(app, UserPrefs.USER_UUID, me);
        return service.start(app, me);
    }

    /** About shows the version; the licence button comes back once the credits are left, and opens the licence dialog. */
    @Test
    public void aboutShowsVersionAndLicencesAfterTheCredits() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.ver, "0.9.0.38 (Beta)"), ((TextView) about.findViewById(R.id.version)).getText().toString());
        for (int i = 0; i < 9; i++) {
            about.findViewById(R.id.logo).performClick();
        }
        assertEquals(View.VISIBLE, about.findViewById(android.R.id.text2).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.gps_license).getVisibility());
        about.onBackPressed();
        assertEquals(View.VISIBLE, about.findViewById(R.id.gps_license).getVisibility());
        about.findViewById(R.id.gps_license).performClick();
        ShadowLooper.idleMainLooper();
        OpenSourceLicenseDialogFragment licence = (OpenSourceLicenseDialogFragment) about.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(licence.getDialog().isShowing());
        View progress = licence.getView().findViewById(com.google.android.gms.R.id.progressBar);
        ServiceEngine.await(() -> progress.getVisibility() == View.GONE);
    }

    /** Rate the app: below 4 stars asks for feedback; 4 stars is reported (and stored) as 4 and offers the store. */
    @Test
    public void ratingBelowFourAsksFeedbackAndFourOpensTheStore() {
        XmppServiceHandler engine = signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra("launch_fragment_key", MyProfilePreferenceFragment.class.getName())).setup().get();
        ShadowLooper.idleMainLooper();
        MyProfilePreferenceFragment page = (MyProfilePreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content);
        String rateKey = settings.getString(R.string.settings_key_rate_app);
        page.findPreference(rateKey).performClick();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.star_2).performClick();
        assertEquals(View.GONE, rating.findViewById(R.id.rating_bar).getVisibility());
        assertEquals(View.VISIBLE, rating.findViewById(R.id.extra_info_container).getVisibility());
        rating.findViewById(com.google.android.gms.R.id.button_1).performClick(); // cancel: nothing reported
        assertEquals(0f, engine.getAppRating(), 0f);

        page.findPreference(rateKey).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.star_4).performClick();
        assertEquals(4f, engine.getAppRating(), 0f);
        assertNull(page.findPreference(rateKey));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    /** Adding a photo asks for the permissions; a denial shows the rationale, whose Allow asks again; the grant opens the picker. */
    @Test
    public void deniedPermissionIsAskedAgainAndGrantOpensPicker() {
        signIn();
        Vector<TransferItem> photos = new Vector<>();
        for (int i = 0; i < 4; i++) {
            photos.add(new TransferItem(String.valueOf(i), null, "p" + i, i));
        }
        CachedProfile self = new CachedProfile().populate(me, "Ann", "Lee", null, null, null, null, "female", "01/01/1990",
                null, null, null, false, false, false, false, 25, 10, 1L, photos);
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)
                .putExtra("intent_data_user_profile_bundle", self).putExtra("IS_SELF", true)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_view);
        list.measure(1080, 30000);
        list.layout(0, 0, 1080, 30000);
        int addRow = ((EditProfileAdapter) list.getAdapter()).getItems().indexOf(12);
        list.findViewHolderForAdapterPosition(addRow).itemView.findViewById(R.id.no_profile_imageview).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(170, asked.requestCode);
        String camera = android.Manifest.permission.CAMERA;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        activity.onRequestPermissionsResult(170, asked.requestedPermissions, denied(asked.requestedPermissions.length));
        ShadowLooper.idleMainLooper();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_error_gallery_camera_permission),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertEquals(171, again.requestCode);
        assertArrayEquals(new String[]{camera}, again.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(171, again.requestedPermissions, new int[]{0});
        ShadowLooper.idleMainLooper();
        assertEquals(MultiImageSelectorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static int[] denied(int n) {
        int[] results = new int[n];
        java.util.Arrays.fill(results, -1);
        return results;
    }
}
