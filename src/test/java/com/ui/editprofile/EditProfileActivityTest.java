package com.ui.editprofile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obderia.TransferServicePump;
import com.selralix.socialafire.R;
import com.ui.ServiceEngine;
import com.util.FacebookSyncHelper;
import com.welvelix.client.e2e.XmppHarness;
import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EditProfileActivity, as BaseGoogleActivity.openProfile(profile, 0, self) opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class EditProfileActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceEngine service = new ServiceEngine();
    private final String me = "1" + System.nanoTime();
    private XmppServiceHandler engine;
    private EditProfileActivity activity;
    private final List<ActivityController<EditProfileActivity>> screens = new ArrayList<>();

    @Before
    public void signIn() {
        engine = service.start(app, me);
        UserPrefs.setStringPreference(app, UserPrefs.USER_UUID, me);
    }

    @After
    public void stop() {
        for (ActivityController<EditProfileActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        service.stop();
    }

    private static CachedProfile profile(String id, String birthday, int photos) {
        Vector<TransferItem> items = new Vector<>();
        for (int i = 0; i < photos; i++) {
            items.add(new TransferItem(String.valueOf(i), null, "p" + i, i));
        }
        return new CachedProfile().populate(id, "Fn" + id, "Ln", null, null, null, null, "female", birthday,
                null, null, null, false, false, false, false, 25, 10, 1L, items);
    }

    /** The intent openProfile builds (a user on the map: online, last seen, distance in km). */
    private EditProfileActivity open(CachedProfile profile, boolean self) {
        Intent intent = new Intent(app, EditProfileActivity.class)
                .putExtra("intent_data_user_profile_bundle", profile).putExtra("IS_SELF", self)
                .putExtra("ONLIESTATUS", true).putExtra("LASTSEEN", System.currentTimeMillis())
                .putExtra("LATLNG", 3.5).putExtra("VIEW_POS", 0);
        screens.add(Robolectric.buildActivity(EditProfileActivity.class, intent).setup());
        activity = screens.get(screens.size() - 1).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The row of the given type, laid out. */
    private RecyclerView.ViewHolder row(int type) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_view);
        ShadowLooper.idleMainLooper();
        list.measure(1080, 30000);
        list.layout(0, 0, 1080, 30000);
        EditProfileAdapter adapter = (EditProfileAdapter) list.getAdapter();
        return list.findViewHolderForAdapterPosition(adapter.getItems().indexOf(type));
    }

    private void tap(int type, int id) {
        row(type).itemView.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Another user's profile shows who it is; tapping the 4th heart and leaving sends the rating. */
    @Test
    public void viewAnotherUsersProfileAndRateIt() {
        String peer = "u" + System.nanoTime();
        open(profile(peer, "01/01/1990", 2), false);
        assertTrue(((TextView) activity.findViewById(R.id.header_view_title)).getText().toString().startsWith("Fn" + peer + ", F-"));
        assertEquals("4 km away", ((TextView) row(0).itemView.findViewById(R.id.adr_distance)).getText().toString());
        tap(9, R.id.star_4);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Offline, the engine keeps the rating for the server (RATED_BY_ME) until it can send it.
        ServiceEngine.await(() -> {
            Cursor rated = engine.getRatingsCursor();
            return rated != null && rated.moveToFirst() && peer.equals(rated.getString(rated.getColumnIndex("jid")))
                    && rated.getInt(rated.getColumnIndex("rat")) == 4;
        });
        // The chat action hands the profile back as result 12 (MainActivity opens the chat).
        open(profile(peer, "01/01/1990", 2), false);
        tap(16, R.id.chat_with_user);
        assertEquals(12, shadowOf(activity).getResultCode());
        CachedProfile back = shadowOf(activity).getResultIntent().getParcelableExtra("intent_data_user_profile_bundle");
        assertEquals(peer, back.getUserId());
    }

    /** Edit your own about text, gender, birth date, interest and age range; Done sends the update. */
    @Test
    public void editYourOwnProfile() {
        CachedProfile mine = profile(me, "", 1);
        FacebookSyncHelper.saveProfileToPrefs(app, mine);
        UserPrefs.saveProfile(app, mine);
        UserPrefs.setIntPreference(app, "GENDER_PREF", 0x12);
        UserPrefs.setIntPreference(app, "MIN_AGE", 25);
        UserPrefs.setIntPreference(app, "MAX_AGE", 10);
        open(UserPrefs.createProfile(me, app), true);

        tap(2, R.id.edit_field);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.about_me_text)).setText("Hello there");
        click(DialogInterface.BUTTON_POSITIVE);

        tap(3, R.id.header);
        tap(3, R.id.button_male);
        click(DialogInterface.BUTTON_POSITIVE); // yes, change my gender

        tap(4, R.id.header);
        ((DatePicker) row(4).itemView.findViewById(R.id.datepicker)).updateDate(1990, 2, 7);
        tap(4, R.id.edit_field);

        tap(5, R.id.header);
        tap(5, R.id.button_female);
        assertEquals(0x31, UserPrefs.getIntPreference(app, "GENDER_PREF", 0) & 0xf0 | 0x01);

        tap(6, R.id.header);
        ((Spinner) row(6).itemView.findViewById(R.id.spinner2)).setSelection(45 - 18);
        row(6);

        activity.findViewById(R.id.finish_button).performClick();
        // The partial update is kept for the server (dirty profile) and the engine answers (515): the screen closes.
        ServiceEngine.await(activity::isFinishing);
        CachedProfile sent = UserPrefs.loadStoredProfile(app);
        assertEquals("Hello+there", sent.getAboutMe());
        assertEquals(activity.getString(R.string.male), sent.getGender());
        assertEquals("3/7/1990", sent.getBirthday());
        // The birth date set the range around the age (age - 5 ..), then 45 was picked as the upper age.
        int from = ProfileUtils.ageFromBirthDate("3/7/1990") - 5;
        assertEquals(from, sent.getAgeStart());
        assertEquals(45 - from, sent.getAgeDelta());
    }

    /** Rules: an under-18 birth date is refused, a reversed age range is saved in order, at most 6 photos. */
    @Test
    public void birthDateAgeRangeAndPhotoRules() throws Exception {
        UserPrefs.setIntPreference(app, "MIN_AGE", 25);
        UserPrefs.setIntPreference(app, "MAX_AGE", 10);
        open(profile(me, "", 4), true);
        tap(4, R.id.header);
        ((DatePicker) row(4).itemView.findViewById(R.id.datepicker)).updateDate(2015, 0, 1);
        tap(4, R.id.edit_field);
        assertEquals(activity.getString(R.string.error_min_age_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("", ((TextView) row(4).itemView.findViewById(R.id.editable_field_value)).getText().toString());

        tap(6, R.id.header);
        // 25..35 with 40 picked as the lower age is saved as 35..40.
        ((Spinner) row(6).itemView.findViewById(R.id.spinner1)).setSelection(40 - 18);
        row(6);
        assertEquals(35, UserPrefs.getIntPreference(app, "MIN_AGE", 0));
        assertEquals(5, UserPrefs.getIntPreference(app, "MAX_AGE", 0));
        assertEquals(activity.getString(R.string.editprofile_my_interest_agerange_val, 35, 40),
                ((TextView) row(6).itemView.findViewById(R.id.editable_field_value)).getText().toString());
        // Done validates first: the refused birth date is still missing.
        activity.findViewById(R.id.finish_button).performClick();
        assertEquals(activity.getString(R.string.missing_birthday),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // 4 photos: the add row asks the picker for 2 more; once they are in, the add row goes.
        assertEquals(2, pickPhotos(2));
        EditProfileAdapter adapter = (EditProfileAdapter) ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter();
        assertFalse(adapter.getItems().contains(12));
        assertEquals(5, java.util.Collections.frequency(adapter.getItems(), 8)); // photos 2..6 (1 is the header)
        // The list was told of each insert and removal where it happened.
        RecyclerView list = (RecyclerView) row(13).itemView.getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder shown = list.getChildViewHolder(list.getChildAt(i));
            assertEquals(adapter.getItemViewType(shown.getAdapterPosition()), shown.getItemViewType());
        }

        // Picks go to slots 4, 5; with photo 1 removed they are photos 3, 4. Removing photo 4 drops slot 5's pick
        // and keeps slot 4's: the save makes thumbnails for slot 4, none for 5.
        UserPrefs.setIntPreference(app, "GENDER_PREF", 0x12);
        File dir = StorageUtils.getOrCreateDirectory(app, me, false);
        CachedProfile mine = profile(me, "01/01/1990", 4);
        for (Object photo : mine.getImItems()) {
            ((TransferItem) photo).setLocalPath(new File(dir, ((TransferItem) photo).getLabel()).getPath());
        }
        open(mine, true);
        pickPhotos(2);
        photo(1).findViewById(R.id.deletepicture).performClick();
        photo(4).findViewById(R.id.deletepicture).performClick();
        activity.findViewById(R.id.finish_button).performClick();
        ServiceEngine.await(() -> new File(dir, "4_thumb").exists());
        assertFalse(new File(dir, "5_thumb").exists());
        // the save goes on to the upload, which closes the screen, before the engine stops
        ServiceEngine.await(activity::isFinishing);
    }

    /** After an under-18 birth date is refused, a valid one entered in the same row is taken and Done closes. */
    @Test
    public void validBirthDateAfterARefusedOne() {
        UserPrefs.setIntPreference(app, "GENDER_PREF", 0x12);
        open(profile(me, "", 1), true);
        tap(4, R.id.header);
        ((DatePicker) row(4).itemView.findViewById(R.id.datepicker)).updateDate(2015, 0, 1);
        tap(4, R.id.edit_field);
        click(DialogInterface.BUTTON_POSITIVE);
        tap(4, R.id.header);
        ((DatePicker) row(4).itemView.findViewById(R.id.datepicker)).updateDate(1990, 2, 7);
        tap(4, R.id.edit_field);
        assertEquals(String.valueOf(ProfileUtils.ageFromBirthDate("3/7/1990")),
                ((TextView) row(4).itemView.findViewById(R.id.editable_field_value)).getText().toString());
        activity.findViewById(R.id.finish_button).performClick();
        ServiceEngine.await(activity::isFinishing);
        assertEquals("3/7/1990", UserPrefs.loadStoredProfile(app).getBirthday());
    }

    /** A new user picks two photos in one go and stars the second; Done puts both photos and thumbnails on S3
     *  and the chat partner gets the vCard with the starred photo first. */
    @Test
    public void starAPhotoPickedInTheSameBatch() throws Exception {
        TransferServicePump s3 = new TransferServicePump();
        String other = XmppHarness.unique("epp");
        XMPPTCPConnection peer = new XmppHarness().peer(other);
        List<Stanza> got = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(got::add, st -> true);
        ServiceEngine.signIn(app, me);
        engine.sendLogin(me);
        try {
            ServiceEngine.await(engine::isLoggedIn);
            engine.requestChatWithProfile(other, "hi", null, 0, profile(other, "01/01/1990", 0), new Handler(Looper.getMainLooper()));
            ServiceEngine.await(() -> got.stream().anyMatch(st -> st instanceof Message));
            UserPrefs.setIntPreference(app, "GENDER_PREF", 0x12);
            open(profile(me, "01/01/1990", 0), true);
            pickPhotos(2);
            photo(2).findViewById(R.id.starpicture).performClick();
            activity.findViewById(R.id.finish_button).performClick();
            // Photo 2 took slot (file) 1, photo 1 slot 0.
            s3.await(() -> got.stream().anyMatch(st -> st instanceof ProfileUpdateIQ
                    && "[\"1\",\"0\"]".equals(((ProfileUpdateIQ) st).getJson().optString("SAXPPXML"))));
            for (String file : new String[]{"0", "0_thumb", "1", "1_thumb"}) {
                TransferServicePump.get(StorageUtils.getProfilePicPath(me, file));
            }
        } finally {
            engine.sendLogout();
            ServiceEngine.await(() -> !engine.isLoggedIn());
            s3.stop();
            peer.disconnect();
        }
    }

    /** Without photos, deleting your own header picture and tapping another user's picture do nothing. */
    @Test
    public void headerPictureWithoutPhotos() {
        UserPrefs.setIntPreference(app, "GENDER_PREF", 0x12);
        open(profile(me, "01/01/1990", 0), true);
        activity.findViewById(R.id.deletepicture).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        open(profile("u" + System.nanoTime(), "01/01/1990", 0), false);
        activity.findViewById(R.id.profile_picture).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
    }

    /** A confirmed gender change that is then discarded leaves the gender preference as it was. */
    @Test
    public void discardedGenderChangeKeepsGenderPref() {
        UserPrefs.setIntPreference(app, "GENDER_PREF", 0x12);
        open(profile(me, "01/01/1990", 1), true);
        tap(3, R.id.header);
        tap(3, R.id.button_male);
        click(DialogInterface.BUTTON_POSITIVE); // yes, change my gender
        activity.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE); // don't save
        assertTrue(activity.isFinishing());
        assertEquals(0x12, UserPrefs.getIntPreference(app, "GENDER_PREF", 0));
    }

    /** Taps the add row and answers the picker with n new pictures; returns how many it asks for. */
    private int pickPhotos(int n) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(EditProfileActivity.requiredPermissions.toArray(new String[0]));
        tap(12, R.id.no_profile_imageview);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        int count = pick.intent.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0);
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File image = File.createTempFile("photo", ".png");
            image.deleteOnExit();
            ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", image);
            paths.add(image.getAbsolutePath());
        }
        EditProfileAdapter adapter = (EditProfileAdapter) ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter();
        int rows = Collections.frequency(adapter.getItems(), 8) + n;
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths));
        ServiceEngine.await(() -> Collections.frequency(adapter.getItems(), 8) == rows);
        return count;
    }

    /** Photo k's row (photo 0 is the header, photos 1.. are the rows of type 8 in order). */
    private android.view.View photo(int k) {
        RecyclerView list = (RecyclerView) row(8).itemView.getParent();
        int first = ((EditProfileAdapter) list.getAdapter()).getItems().indexOf(8);
        return list.findViewHolderForAdapterPosition(first + k - 1).itemView;
    }
}
