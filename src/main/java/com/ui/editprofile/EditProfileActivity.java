/*
 * Shows a user profile as a list under a collapsing header and lets the owner edit photos, about
 * text, birthday, gender and the wanted age range; for another user's profile it collects a rating
 * instead. onCreate turns intent extras and the launch mode into an ordered list of row types for
 * EditProfileAdapter, and the adapter calls back through the EditProfileView methods, which record
 * edits in userProfile, in changedFields and in UserPrefs. saveChanges validates the profile, then
 * either runs ThumbnailTask and sends the whole vCard or sends only the changed fields through
 * XmppServiceHandler. Replies come back on messageHandler and on statusReceiver, which is
 * registered in onResume and unregistered in onPause. A fullscreen photo viewer with swipe paging,
 * springs and indicator dots sits over the list.
 */
package com.ui.editprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talmetec.Analytics;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.ui.SettingsActivity;
import com.ui.components.SwipeGestureListener;
import com.ui.components.fragments.BlockUserFragment;
import com.ui.components.fragments.ProfileHeaderController;
import com.util.AppHelper;
import com.util.BaseGoogleActivity;
import com.util.FacebookSyncHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.iq.RatingIQ;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import me.nereo.multi_image_selector.MultiImageSelector;

public class EditProfileActivity extends BaseGoogleActivity implements AppBarLayout.OnOffsetChangedListener, EditProfileView {
    /**
     * Storage read, storage write and camera are requested as one batch by initPermissions; the
     * answer arrives on messageHandler as message 5, and only the camera entry's result decides
     * whether the picker opens.
     */
    static ArrayList<String> requiredPermissions = new ArrayList<>(
                                           Arrays.asList(new String[]{
                                                   "android.permission.READ_EXTERNAL_STORAGE",
                                                   "android.permission.WRITE_EXTERNAL_STORAGE",
                                                   "android.permission.CAMERA"
                                           }));
    /**
     * Filled in onCreate with the localized male and female strings, in that order;
     * confirmGenderChange indexes it with 0 when the stored gender nibble is 1 and with 1
     * otherwise, so it must be set before that dialog can run.
     */
    public static CharSequence[] genderLabels;
    /**
     * Maps a file slot (0 to 5, also the photo label and the file name under the user's directory)
     * to the photo's index in the image list; a null entry marks a free slot, and onActivityResult
     * takes the first such slot for a new photo.
     */
    SparseArray<Integer> photoSlotMap = new SparseArray<>(6);
    private ContactPrivacyManager.CachedProfile userProfile;
    /**
     * Stays -1 until onCreate reads the tab color; onOffsetChanged falls back to the toolbar color
     * resource if it is still -1.
     */
    int toolbarColor = -1;
    boolean isSelfProfile;
    /**
     * The current age range and the range read at start. Prefs store MIN_AGE as the lower age and
     * MAX_AGE as the span, not the upper age: a range of 25 to 35 is saved as 25 and 10. The
     * original pair is written back when the user discards changes.
     */
    int minAge, maxAge, originalMinAge, originalMaxAge;
    /**
     * Snapshot of GENDER_PREF taken in onCreate after any login-time rewrite; the discard path of
     * onBackPressed writes it back when a gender field was edited.
     */
    private int genderPref;
    private RequestManager imageLoader;
    private AppBarLayout appBarLayout;
    /**
     * How many images the picker may return; set before initPermissions and read only when the
     * camera permission result arrives.
     */
    int newPhotoSlots;
    MotionEvent lastTouchEvent;
    /**
     * Source file chosen for each slot, indexed by slot number, with null for slots that got
     * nothing new; ThumbnailTask uses the array index as the output file name, so index and slot
     * must match.
     */
    String[] photoPaths = new String[6];
    /**
     * Created once on the first showPhotoAt and reused, so each later load goes into the same
     * target and replaces the earlier request.
     */
    SimpleTarget imageTarget;
    private RecyclerView recyclerView;
    private EditProfileAdapter adapter;
    private View toolbarHeaderView;
    private boolean headerVisible = false;
    /**
     * Adapter position of the row being edited; -1 stands for the header profile picture in the
     * photo paths.
     */
    private int selectedPosition = -1;
    /**
     * Filled by angleBetween: entry 0 is the horizontal sign of the drag (-1 or 1) and seeds the
     * spring-back start value.
     */
    private int[] dragPoint = new int[2];
    /**
     * Edited fields keyed by the same row-type integers the adapter list uses, each with value 1.
     * Keys 2, 3, 4 and 6 are copied into the profile update by saveChanges, key 5 only lives in
     * prefs, and key 9 marks a moved rating slider on another user's profile. A non-empty map
     * means unsaved edits.
     */
    private SparseIntArray changedFields = new SparseIntArray(5);
    private SparseIntArray pendingChanges = new SparseIntArray();
    private boolean photosChanged = false;
    /**
     * Set from the _LAUNCH_MODE extra. Either flag makes hasUnsavedChanges true, shows the Finish
     * button, skips the discard dialog and makes save results update the sync state before
     * closing.
     */
    private boolean isEditLaunchForLogin = false;
    private boolean isCommitLaunchForLogin = false;
    /**
     * Guards subscribeProfileUpdates so it runs once: from onCreate when the service handler
     * already exists, otherwise from onXmppStatus when the service reports it is running.
     */
    private boolean isProfileSubscribed = false;
    private NativeExpressAdView adView;
    private ImageView expandedImageView;
    private View cardContainer;
    private View floatingImageContainer;
    private boolean isFullscreenImage = false;
    private View noProfileImageView;
    private SwipeGestureListener.SwipeDirection swipeDirection;
    /**
     * Acts as a tap flag: set on touch down, cleared by any move or scroll, so a touch up that
     * still sees it true counts as a tap and closes the viewer.
     */
    private boolean isDragging;
    private LinearLayout indicatorLayout;
    private int screenWidth;
    private double dragAngle;
    private GestureDetectorCompat dragGestureDetector;
    private GestureDetectorCompat flingGestureDetector;
    /**
     * The rating data received as message 440; getProfile hands it to the adapter rows.
     */
    private RatingIQ loadedUser;
    /**
     * Index into the image list of the photo shown fullscreen; showPhotoAt sets it and
     * animateCardBack steps it by one.
     */
    private int currentPhotoIndex;
    /**
     * Receives service replies and permission results on the main thread. Once the activity is
     * finishing it returns false and no message is acted on.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isFinishing()) {
                Logger.logVerbose("EditProfileHandle Message : " + XmppServiceHandler.getMessageName(msg.what));
                switch (msg.what) {
                case 515:
                    Toast.makeText(asContext(), R.string.profile_update_complete, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 5:
                    String perm = (String) msg.obj;
                    // Only the camera result is checked; arg1 of 0 opens the picker with the
                    // number of slots chosen before the request, anything else goes to
                    // resolvePermissionError.
                    if (perm.equals("android.permission.CAMERA")) {
                        if (msg.arg1 == 0) {
                            openPhotoPicker(newPhotoSlots);
                        } else {
                            Logger.logError("EditProfilePermission has not been granted. Resolve permission error");
                            resolvePermissionError(perm, false, null);
                        }
                    }
                    break;
                case 505:
                    // In the login modes this message only moves the sync state to 7 and keeps the
                    // screen open; the success broadcast handled by statusReceiver is what closes
                    // it there. Outside those modes the screen closes at once.
                    if (isEditLaunchForLogin || isCommitLaunchForLogin) {
                        Logger.logError("EditProfile set my vcard succeeded. Change commit state");
                        UserPrefs.setFacebookSyncState(EditProfileActivity.this, 7);
                    } else {
                        finish();
                    }
                    break;
                case 440:
                    loadedUser = (RatingIQ) msg.obj;
                    if (loadedUser != null) {
                        // Refreshes the rows that show the rating data. On the own profile that is
                        // positions 0 and 1; on another profile row 16 occupies position 0, so
                        // positions 1 to 3 are refreshed.
                        adapter.notifyItemRangeChanged(isSelfProfile ? 0 : 1,
                                                             isSelfProfile ? 2 : 3);
                    }
                    break;
                default:
                    break;
                }
                return true;
            }
            return false;
        }
    });
    /**
     * Registered in onResume and unregistered in onPause, so profile-state and login broadcasts
     * are only handled while the screen is in the foreground.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                String action = intent.getAction();
                if (action.equals(ServiceActions.ACTION_PROFILE_STATE_CHANGED)) {
                    switch (intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_XMPP_ERROR_CODE, -1)) {
                    case 505: {
                        // The EXTRA_BLOCKING flag carries the outcome of the vCard set. On failure
                        // the overlay goes away, and in the login modes the sync state becomes 6
                        // and the Finish button is enabled again so the user can retry; the screen
                        // stays open.
                        boolean status = intent.getBooleanExtra(ServiceActions.EXTRA_BLOCKING, false);
                        Logger.logInfo("USER_SESSION_XMPP_SET_MY_VCARD status = " + status);
                        setLoadingOverlayVisible(false);
                        if (!status) {
                            if (isEditLaunchForLogin || isCommitLaunchForLogin) {
                                UserPrefs.setFacebookSyncState(EditProfileActivity.this, 6);
                                findViewById(R.id.finish_button).setEnabled(true);
                            }
                            break;
                        }
                        Logger.logError("KELDA:: isCommitLaunchForLogin = " + isCommitLaunchForLogin
                                        + " isEditLaunchForLogin = " + isEditLaunchForLogin);
                        if (!isCommitLaunchForLogin && !isEditLaunchForLogin) {
                            finish();
                            break;
                        }
                        // Success in a login mode sets sync state 9 and returns RESULT_OK to the
                        // caller before closing; outside those modes the screen closed just above
                        // without a result.
                        UserPrefs.setFacebookSyncState(EditProfileActivity.this, 9);
                        EditProfileActivity.this.setResult(RESULT_OK);
                        finish();
                        break;
                    }
                    default:
                        break;
                    }
                } else if (action.equals(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS)) {
                    boolean loginStatus = intent.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false);
                    int errorCode = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_XMPP_ERROR_CODE, 0);
                    Logger.logInfo("NOTIFY_XMPP_LOGIN_STATUS received status = " + loginStatus
                                   + " error code = " + errorCode);
                    if (!loginStatus && errorCode != 0 && !isCommitLaunchForLogin && isEditLaunchForLogin) {
                    }
                }
            }
        }
    };

    /**
     * Euclidean distance between two points; from (0,0) to (3,4) it gives 5.
     */
    public static double distanceBetween(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * Length of the vector (x, y); (6, 8) gives 10.
     */
    public static double magnitude(float x, float y) {
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * atan of the slope only spans -π/2 to π/2 and loses which side of the start the end point
     * lies on, so ret[0] keeps the horizontal sign for callers. Example: from (0,0) to (-10,10)
     * the slope is -1, the angle -π/4, and ret[0] becomes -1. When x2 equals x1 the float division
     * gives an infinity and atan returns ±π/2.
     */
    public static double angleBetween(float x1, float y1, float x2, float y2, int[] ret) {
        double angle = Math.atan((y2 - y1) / (x2 - x1));
        if (ret != null) {
            ret[1] = 1;
            ret[0] = ((x2 - x1) < 0) ? -1 : 1;
        }
        return angle;
    }

    /**
     * Turns polar values back into x and y, scaled by distance and by the orientation multiplier;
     * angle 0, distance 1 and orientation 3 give (3, 0).
     */
    public static void computeOffset(double angle, float distance, float[] xy, int orientation) {
        xy[0] = (float) Math.cos(angle) * distance * orientation;
        xy[1] = (float) Math.sin(angle) * distance * orientation;
    }

    /**
     * Each permission's pending mark and the cached results are cleared before the batch is
     * requested again, and the answer is routed to messageHandler.
     */
    private void initPermissions() {
        clearPending(
                requiredPermissions.get(0));
        clearPending(
                requiredPermissions.get(1));
        clearPending(
                requiredPermissions.get(2));
        clearPermissions(requiredPermissions);
        requestPermissions(requiredPermissions, messageHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        this.imageLoader = Glide.with(getApplicationContext());
        this.appBarLayout = (AppBarLayout)findViewById(R.id.appbarLayout);
        this.appBarLayout.addOnOffsetChangedListener(this);
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        this.recyclerView = (RecyclerView)findViewById(R.id.list_view);
        // The profile passed by the caller; the commit launch mode replaces it with the current
        // profile a few lines below.
        this.userProfile = (ContactPrivacyManager.CachedProfile) getIntent().getParcelableExtra("intent_data_user_profile_bundle");
        this.isSelfProfile = getIntent().getBooleanExtra("IS_SELF", false);
        this.toolbarColor = AppHelper.getInstance(this).getTabColor();
        // isActive is false only when the app bar is fully collapsed, so the status bar takes the
        // toolbar color only in that state; setStatusBarColor exists from API 21.
        if ((Build.VERSION.SDK_INT >= 21) && !isActive()) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        ((CollapsingToolbarLayout)findViewById(R.id.collapsingToolbarLayout)).setContentScrimColor(toolbarColor);
        this.appBarLayout.setBackgroundColor(toolbarColor);
        ProfileHeaderController.ProfileTextFormatter formatter = new ProfileHeaderController.ProfileTextFormatter();
        // A null saved state means a fresh start, so the screen view is logged once and not again
        // on recreation.
        if (savedInstanceState == null) {
            // Log analytics screen open event.
            Analytics.logScreenView(this.asContext(), this.getClass().getName());
        }
        String launchMode = getIntent().getStringExtra("_LAUNCH_MODE");
        if (launchMode != null) {
            if (launchMode.equals("_START_ACTIVITY_FOR_PROFILE_EDIT")) {
                Logger.logInfo("EditProfile launched with ::: EDIT_ACTIVITY_START_FOR_PROFILE_EDIT_ON_LOGIN " + this);
                this.isEditLaunchForLogin = true;
                this.isSelfProfile = true;
            } else if (launchMode.equals("_START_ACTIVITY_FOR_PROFILE_COMMIT")) {
                Logger.logInfo("EditProfile launched with ::: EDIT_ACTIVITY_START_FOR_PROFILE_COMMIT_ON_LOGIN " + this);
                this.userProfile = this.getCurrentProfile();
                // The age range comes from the profile's own age through AppHelper and is stored
                // as a start plus a span: a range of 25 to 35 becomes SAXAS 25 and SAXAD 10.
                int startAge = AppHelper.getAgeRange(this, this.userProfile.getAge(), true);
                int endAge = AppHelper.getAgeRange(this, this.userProfile.getAge(), false);
                this.userProfile.setValue("SAXAS", Integer.valueOf(startAge));
                this.userProfile.setValue("SAXAD", Integer.valueOf(endAge - startAge));
                this.isCommitLaunchForLogin = true;
                this.isSelfProfile = true;
            }
        }
        formatter.populate(this, this.userProfile);
        String userName = formatter.getDetailText();
        String userAge = formatter.getSummaryText();
        if (this.isEditLaunchForLogin) {
            // Read the cached picture xml from the prefs and put its pictures on userProfile
            String xmlImageMetaData = UserPrefs.getStringPreference(this, UserPrefs.USER_FB_PROFILE_PIC_XML, UserPrefs.getStringPreference(this, "SAXPPXML",
                    null));
            // The parsed items replace the profile's whole image list, so pictures from the
            // intent's profile are dropped.
            Vector<TransferItem> items = new Vector<>();
            ContactPrivacyManager.CachedProfile.parseItems(items, xmlImageMetaData, false);
            this.userProfile.getImItems().clear();
            this.userProfile.getImItems().addAll(items);
            // Set gender pref from the cached gender
            String gender = this.userProfile.getGender();
            // Only the low nibble of the gender flags is kept; a nibble of 1 gets bit 0x20 added,
            // any other nibble gets 0x10. Flags 0x1 store 0x21 and flags 0x2 store 0x12.
            if (!gender.isEmpty()) {
                int myGenderFlags = ProfileUtils.genderFlags(gender);
                myGenderFlags &= 0x0f;
                if ((myGenderFlags & 0x0f) == 1) {
                    UserPrefs.setIntPreference(this, "GENDER_PREF",
                            myGenderFlags | 0x20);
                } else {
                    UserPrefs.setIntPreference(this, "GENDER_PREF",
                            myGenderFlags | 0x10);
                }
            }
        }
        // Read after the login-time rewrite above, so the discard path restores the value the edit
        // session started with.
        this.genderPref = UserPrefs.getIntPreference(this, "GENDER_PREF", 0);
        // Build the data set
        boolean online = isSelfProfile || getIntent().getBooleanExtra("ONLIESTATUS", false);
        long lastSeen = getIntent().getLongExtra("LASTSEEN", 0);
        double latlng = getIntent().getDoubleExtra("LATLNG", 0);
        // Row types for the adapter in display order; a row's position is its index here, and the
        // same integers key changedFields and are found again with indexOf. Another user with a
        // known location gets 16, 0, 9, 11, 2, 10, 7, then one 8 per extra photo, then 13. The own
        // profile gets 0, 11, 2, 10, 4, 3, 5, 6, 7, the 8 rows, an optional 12 and 13.
        ArrayList<Integer> dataSource = new ArrayList<>();
        if (!isSelfProfile) {
            dataSource.add(16);
        }
        // With no last-seen time and no location for another user, row 15 replaces row 0 and both
        // headers hide their online indicator.
        boolean isUnkownLocation = false;
        if (lastSeen == 0 && latlng == 0 && !isSelfProfile) {
            isUnkownLocation = true;
            dataSource.add(15);
        } else {
            dataSource.add(0);
        }
        if (!isSelfProfile) {
            dataSource.add(9);
        }
        dataSource.add(11);
        dataSource.add(2);
        dataSource.add(10);
        if (isSelfProfile) {
            dataSource.add(4);
            dataSource.add(3);
            dataSource.add(5);
            dataSource.add(6);
        }
        // Row 7 is always added and row 8 once per photo after the first: a list of 0 or 1 photos
        // yields only row 7, a list of 4 yields 7, 8, 8, 8.
        int size = this.userProfile.getImItems().size();
        dataSource.add(7);
        for (int i = 0; i < (size - 1); i++) {
            dataSource.add(8);
        }
        // Items the user may edit
        ArrayList<Integer> mutableItems = new ArrayList<>();
        // Row types the adapter lets the owner edit. Gender type 3 appears twice when the stored
        // gender is "invalid", and birthday type 4 is editable only while no birthday is set. Row
        // 12 is added only below six photos, matching the six file slots.
        if (isSelfProfile) {
            if(size < 6)
                dataSource.add(12);
            if (this.userProfile.getGender().equals("invalid")) {
                Logger.logVerbose("EditProfile Making gender editable");
                mutableItems.add(3);
            }
            if (TextUtils.isEmpty(userProfile.getBirthday())) {
                Logger.logVerbose("EditProfile Making self age editable");
                mutableItems.add(4);
            }
            mutableItems.add(3);
            mutableItems.add(2);
            mutableItems.add(5);
            mutableItems.add(6);
        }
        this.indicatorLayout = (LinearLayout)findViewById(R.id.view_pager_indicator);
        // One dot per photo for the fullscreen pager, in list order.
        addIndicatorDots(size);
        dataSource.add(13);
        // The ad view is created here but only sized and loaded in the post below, once the list
        // has a measured width.
        this.adView = new NativeExpressAdView(this);
        this.adapter = new EditProfileAdapter(this.userProfile, dataSource, this,
                                                     this.adView, isSelfProfile, online, lastSeen, latlng, Glide.with(this), mutableItems);
        int pos = -1;
        // VIEW_POS holds a row type, not a position; indexOf turns it into a position. For the own
        // profile type 6 sits at position 7. A type absent from the list gives -1, and then
        // nothing is scrolled to.
        int viewPos = getIntent().getIntExtra("VIEW_POS", 0);
        if (viewPos != 0) {
            pos = dataSource.indexOf(viewPos);
            this.adapter.setExpandedPosition(pos, true);
        }
        final int positionToScroll = pos;
        this.recyclerView.setAdapter(this.adapter);
        // Replaces the default smooth scroll with DecelerateSmoothScroller, used both for the
        // VIEW_POS scroll and for the scroll back to the top in swapPhotos.
        LinearLayoutManager manager = new LinearLayoutManager(this) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                DecelerateSmoothScroller smoothScroller = new DecelerateSmoothScroller(recyclerView.getContext());
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        this.recyclerView.setLayoutManager(manager);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The collapsing layout's own title is switched off; the two HeaderView instances, one
        // floating over the expanded bar and one in the toolbar, show name and summary instead.
        CollapsingToolbarLayout collapsing = (CollapsingToolbarLayout)findViewById(R.id.collapsingToolbarLayout);
        collapsing.setTitleEnabled(false);
        collapsing.setTitle(" ");
        View collapseView = findViewById(R.id.floatingheaderview);
        this.toolbarHeaderView = findViewById(R.id.toolbar_header_view);
        ((HeaderView)collapseView).setTitles(userName, userAge);
        ((HeaderView)collapseView).setOnlineStatus(online);
        ((HeaderView)collapseView).getOnlineIndicator().setVisibility((isUnkownLocation) ? View.GONE : View.VISIBLE);
        ((HeaderView)this.toolbarHeaderView).setTitles(userName, userAge);
        ((HeaderView)this.toolbarHeaderView).setOnlineStatus(online);
        ((HeaderView)this.toolbarHeaderView).getOnlineIndicator().setVisibility((isUnkownLocation) ? View.GONE : View.VISIBLE);
        genderLabels = new CharSequence[]{
            getString(R.string.male),
            getString(R.string.female)
        };
        // Runs after the first layout so the list has real dimensions. The ad size is in dp, so
        // pixels are divided by density: a 1080 px content width at density 3 gives 360, and the
        // ad is 360 by 360, using the width for both sides.
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                float dpRatio = EditProfileActivity.this.getResources().getDisplayMetrics().density;
                int width = EditProfileActivity.this.recyclerView.getWidth() - EditProfileActivity.this.recyclerView.getPaddingLeft() - EditProfileActivity.this.recyclerView.getPaddingRight();
                int height = EditProfileActivity.this.recyclerView.getHeight() - EditProfileActivity.this.recyclerView.getPaddingTop() - EditProfileActivity.this.recyclerView.getPaddingBottom();
                int adWidth = (int)((float)width / dpRatio);
                int adHeight = (int)((float)height / dpRatio);
                EditProfileActivity.this.adView.setAdSize(new AdSize(adWidth, adWidth));
                EditProfileActivity.this.adView.setAdUnitId(EditProfileActivity.this.getString(R.string.profile_view_inside_ad_unit_id));
                EditProfileActivity.this.adView.setVisibility(View.VISIBLE);
                EditProfileActivity.this.adView.loadAd(EditProfileActivity.this.buildAdRequest(true));

                // Scrolling waits for this post so the adapter's rows exist before the target
                // position is requested.
                if(positionToScroll != -1)
                    EditProfileActivity.this.recyclerView.smoothScrollToPosition(positionToScroll);

            }
        });
        // When the list comes to rest with its first item fully visible, the app bar expands
        // again. newState 0 is the idle state, and lists whose content fits inside the view are
        // skipped.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Expand the app bar once the list rests at its first item
                boolean canScroll = (recyclerView.computeHorizontalScrollRange() > recyclerView.getWidth()) ||
                                    (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight());
                if (canScroll && (newState == 0)) {
                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    if (manager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearManager = (LinearLayoutManager) manager;
                        int pos = linearManager.findFirstCompletelyVisibleItemPosition();
                        if (pos == 0) {
                            EditProfileActivity.this.appBarLayout.setExpanded(true, true);
                        }
                    }
                }
            }
        });
        /**********************************************************************************
         *
         * Fullscreen Image Pager
         *
         **********************************************************************************/
        this.expandedImageView = (ImageView)findViewById(R.id.expanded_imageview);
        this.cardContainer = findViewById(R.id.cardcontainer);
        // The dots sit one elevation unit above the photo card so they draw on top of it.
        ViewCompat.setElevation(this.indicatorLayout, ViewCompat.getElevation(this.cardContainer) + 1f);
        this.floatingImageContainer = findViewById(R.id.floatingimagecontainer);
        this.screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        // Caps the fade: the card's alpha never drops below 0.25 while dragging.
        final float scaleFactor = 0.75f;
        // While a drag moves, the card follows the finger, the drag angle is stored and the card
        // fades with distance measured against a third of the screen width. With a 1080 px screen,
        // a 180 px drag gives 0.5 and alpha 0.5; a 400 px drag is capped at 0.75, giving alpha
        // 0.25.
        this.dragGestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener() {
            @Override
            public boolean onDirectionScroll(SwipeGestureListener.SwipeDirection direction, MotionEvent e1, MotionEvent e2) {
                // Any scroll clears the tap flag so the following touch up is treated as the end
                // of a drag.
                EditProfileActivity.this.isDragging = false;
                EditProfileActivity.this.swipeDirection = direction;
                float touchX = e1.getRawX();
                float touchY = e1.getRawY();
                float currentX = e2.getRawX();
                float currentY = e2.getRawY();
                EditProfileActivity.this.cardContainer.setTranslationX((int)(currentX - touchX));
                EditProfileActivity.this.cardContainer.setTranslationY((int)(currentY - touchY));
                EditProfileActivity.this.dragAngle = angleBetween(touchX, touchY, currentX, currentY, EditProfileActivity.this.dragPoint);
                float distance = (float)distanceBetween(touchX, touchY, currentX, currentY);
                distance = Math.min(scaleFactor, distance / (EditProfileActivity.this.screenWidth / 3));
                EditProfileActivity.this.cardContainer.setAlpha(1 - distance);
                return true;
            }
        });
        // A fling on the header picture opens the fullscreen viewer at the first photo.
        this.flingGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                EditProfileActivity.this.showPhotoAt(0 , false);
                return true;
            }
        });
        // The drag detector sees every event first. Touch up then decides: a tap closes the
        // viewer; a drag past 150 px horizontally or 80 px vertically pages to the next or
        // previous photo; a shorter drag springs the card back.
        this.cardContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean bChanged = true;
                EditProfileActivity.this.dragGestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    EditProfileActivity.this.isDragging = true;
                    EditProfileActivity.this.lastTouchEvent = event;
                    break;
                case MotionEvent.ACTION_MOVE:
                    EditProfileActivity.this.isDragging = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (EditProfileActivity.this.isDragging) {
                        EditProfileActivity.this.closeFullscreenImage();
                        EditProfileActivity.this.isDragging = false;
                        break;
                    }
                    float currentX = Math.abs(EditProfileActivity.this.cardContainer.getTranslationX());
                    float currentY = Math.abs(EditProfileActivity.this.cardContainer.getTranslationY());
                    if ((currentX > 150f) || (currentY > 80f)) {
                        EditProfileActivity.this.animateCardBack();
                        break;
                    }
                    // Spring the card back to its resting place
                    final com.facebook.rebound.Spring spring = com.facebook.rebound.SpringSystem.create().createSpring();
                    final double distanceNeeded = magnitude(currentX, currentY);
                    spring.addListener(new com.facebook.rebound.SpringListener() {
                        @Override
                        public void onSpringUpdate(com.facebook.rebound.Spring activeSpring) {
                            float position = (float)activeSpring.getCurrentValue();
                            float[] xyOffset = new float[2];
                            computeOffset(dragAngle, position, xyOffset, (int)distanceNeeded);
                            EditProfileActivity.this.cardContainer.setTranslationX(xyOffset[0]);
                            EditProfileActivity.this.cardContainer.setTranslationY(xyOffset[1]);
                            // Taking the larger of the current alpha and 1 minus the spring value
                            // means the card only brightens while it returns.
                            float alpha = Math.max(EditProfileActivity.this.cardContainer.getAlpha(), 1 - position);
                            EditProfileActivity.this.cardContainer.setAlpha(alpha);
                        }

                        @Override
                        public void onSpringAtRest(com.facebook.rebound.Spring activeSpring) {
                        }

                        @Override
                        public void onSpringActivate(com.facebook.rebound.Spring activeSpring) {
                        }

                        @Override
                        public void onSpringEndStateChange(com.facebook.rebound.Spring activeSpring) {
                        }
                    });
                    spring.setCurrentValue(1 * dragPoint[0], true);

                    // trigger the spring this will start the animation
                    spring.setEndValue(0);
                    break;
                default:
                    // Events other than down, move and up are reported as not handled.
                    bChanged = false;
                    break;
                }
                return bChanged;
            }
        });
        /**********************************************************************************
         *
         * Fullscreen image pager end
         *
         **********************************************************************************/
        View editProfileButton = this.findViewById(R.id.editpicture);
        View deleteButton = this.findViewById(R.id.deletepicture);
        // Edit and delete sit on the header picture and only exist for the own profile; position
        // -1 stands for that header slot.
        if (this.isSelfProfile) {
            editProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPhotoPermissions(-1, 0);
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPhotoRemoved(-1);
                }
            });
        } else {
            editProfileButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        this.loadProfilePhotos();
        // Saves only when this is the own profile and something is unsaved; otherwise the button
        // just closes the screen.
        final Button button = (Button)this.findViewById(R.id.finish_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasUnsavedChanges() || !isSelfProfile) {
                    finish();
                } else {
                    saveChanges();
                }
            }
        });
        // The label reads Finish in the login modes, Done on the own profile and Back on another
        // profile.
        button.setText(
             ((isCommitLaunchForLogin || isEditLaunchForLogin)
             ? R.string.finish : isSelfProfile ? R.string.action_done : R.string.back));
        // Outside the login modes the button stays hidden until markFieldChanged shows it; in
        // commit mode it starts disabled until onResume or a change enables it.
        if (!isCommitLaunchForLogin && !isEditLaunchForLogin) {
            button.setVisibility(View.GONE);
        } else if (isCommitLaunchForLogin) {
            button.setEnabled(false);
        }
        // The empty listener makes the overlay consume taps while it is shown, so rows under it
        // cannot be used during a save.
        this.findViewById(R.id.progress_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        float value = this.getResources().getDimensionPixelSize(R.dimen.value_2);
        ViewCompat.setElevation(this.findViewById(R.id.progress_view), value);
        ViewCompat.setElevation(this.findViewById(R.id.loading_progress_bar), value);
        // With the service handler present the subscription is made at once; otherwise the service
        // is started and onXmppStatus subscribes when it reports running.
        if (XmppServiceHandler.getInstance() != null) {
            this.subscribeProfileUpdates();
            this.isProfileSubscribed = true;
        } else
            startBackgroundService();

        // Each creation rewrites the range prefs from the profile's age, as the lower age and the
        // span, and keeps a copy so a discard can restore exactly these values.
        UserPrefs.setBooleanPreference(asContext(),
                                                                   "preference_has_age_filter_set",
                                                                   true);
        this.minAge = AppHelper.getAgeRange(this, this.userProfile.getAge(), true);
        this.maxAge = AppHelper.getAgeRange(this, userProfile.getAge(), false);
        UserPrefs.setIntPreference(this,
                                                                 "MIN_AGE", this.minAge);
        UserPrefs.setIntPreference(this,
                                                                 "MAX_AGE",
                                                                 this.maxAge
                                                                 - this.minAge);
        this.originalMinAge = this.minAge;
        this.originalMaxAge = this.maxAge;
    }

    /**
     * Opens the block-user screen inside SettingsActivity with this profile's id, name, gender
     * flags and profile; request code 4661 returns to onActivityResult, which closes this screen
     * on success.
     */
    private void openSettings() {
        ProfileHeaderController.ProfileTextFormatter formatter = new ProfileHeaderController.ProfileTextFormatter();
        formatter.populate(this, this.userProfile);
        Intent intent = new Intent(asContext(),
                                                       SettingsActivity.class);
        intent.putExtra("launch_fragment_key",
                                        BlockUserFragment.class.getName());
        intent.putExtra("USER_ID", this.userProfile.getUserId());
        intent.putExtra("USER_NAME", formatter.getUserName());
        intent.putExtra("intent_data_user_gender", ProfileUtils.genderFlags(this.userProfile.getGender()));
        intent.putExtra("intent_data_user_profile_bundle", this.userProfile);
        intent.putExtra("BLOCK", false);
        startActivityForResult(intent, 4661);
    }

    /**
     * A null id asks for the own data, otherwise for the viewed user's; replies go to
     * messageHandler.
     */
    private void subscribeProfileUpdates() {
        XmppServiceHandler.getInstance().requestPopularityGraph(this.isSelfProfile ? null : this.userProfile.getUserId(), messageHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts stop while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
    }

    /**
     * Shrinks and fades the card over 100 ms, then either bounces it back or pages. Swiping right
     * or up on the first photo, or left or down on the last, animates the card back to full size.
     * Any other swipe snaps the card to rest and steps the index by +1 for left or down and -1 for
     * right or up: with three photos at index 1 a left swipe shows index 2.
     */
    private void animateCardBack() {
        ViewCompat.animate(this.cardContainer).alpha(0f).scaleX(0.75f).scaleY(0.75f).setDuration(100L).setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View view) {
                if ((EditProfileActivity.this.swipeDirection == SwipeGestureListener.SwipeDirection.right || EditProfileActivity.this.swipeDirection == SwipeGestureListener.SwipeDirection.up)
                    && (EditProfileActivity.this.currentPhotoIndex == 0)) {
                    ViewCompat.animate(EditProfileActivity.this.cardContainer).translationX(0f).translationY(0f).alpha(1f).scaleY(1f)
                                      .scaleX(1f).setListener(new ViewPropertyAnimatorListenerAdapter()).setDuration(100L).start();
                } else if ((EditProfileActivity.this.swipeDirection == SwipeGestureListener.SwipeDirection.left || EditProfileActivity.this.swipeDirection == SwipeGestureListener.SwipeDirection.down)
                           && (EditProfileActivity.this.currentPhotoIndex == (EditProfileActivity.this.userProfile.getImItems().size() - 1))) {
                    ViewCompat.animate(EditProfileActivity.this.cardContainer).translationX(0f).translationY(0f).alpha(1f).scaleY(1f)
                                      .scaleX(1f).setListener(new ViewPropertyAnimatorListenerAdapter()).setDuration(100L).start();
                } else {
                    ViewCompat.animate(EditProfileActivity.this.cardContainer).setListener(new ViewPropertyAnimatorListenerAdapter()).setDuration(0L).start();
                    EditProfileActivity.this.cardContainer.setTranslationX(0);
                    EditProfileActivity.this.cardContainer.setTranslationY(0);
                    EditProfileActivity.this.cardContainer.setScaleX(1);
                    EditProfileActivity.this.cardContainer.setScaleY(1);
                    EditProfileActivity.this.currentPhotoIndex = EditProfileActivity.this.currentPhotoIndex
                                                       + (((EditProfileActivity.this.swipeDirection == SwipeGestureListener.SwipeDirection.left) || (EditProfileActivity.this.swipeDirection == SwipeGestureListener.SwipeDirection.down)) ? 1 : -1);
                    EditProfileActivity.this.showPhotoAt(EditProfileActivity.this.currentPhotoIndex, false);
                }
            }
        }).start();
    }

    /**
     * Loads the first photo into the header. The own profile uses the item's local file; another
     * profile uses the cached file derived from the user id and remote URL, with the "_thumb" file
     * as a quick thumbnail. It runs again after photo picks and swaps and sets all its listeners
     * each time.
     */
    private void loadProfilePhotos() {
        // Load profile photos
        ImageView imageView = (ImageView)findViewById(R.id.profile_picture);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditProfileActivity.this.flingGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        this.noProfileImageView = findViewById(R.id.no_profile_imageview);
        if (this.userProfile.getImItems().size() > 0) {
            this.noProfileImageView.setVisibility(View.GONE);
            String imagePath, thumbPath;
            TransferItem item = userProfile.getImItems().get(0);
            if (this.isSelfProfile) {
                imagePath = item.getLocalPath();
            } else {
                imagePath = StorageUtils.getProfilePicPath(this.userProfile.getUserId(),
                                                               item.getRemoteUrl());
            }
            thumbPath = this.isSelfProfile ? imagePath : StorageUtils.getProfilePicPath(
                            this.userProfile.getUserId(), item.getRemoteUrl() + "_thumb");
            // The label is the slot number as text; for the own profile its slot is recorded as
            // holding the first item's index.
            if (isSelfProfile) photoSlotMap.put(Integer.valueOf(item.getLabel()), userProfile.getImItems().get(0).getIndex());
            // The signature built from the profile's cache timestamp makes Glide reload once
            // touchCacheTimestamp changes it, even though the file path stays the same;
            // Integer.MIN_VALUE as the override size loads the original size.
            Glide.with(this)
            .load(imagePath)
            .asBitmap()
            .thumbnail(Glide.with(this)
                    .load(thumbPath)
                    .asBitmap())
            .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(this.userProfile.getCacheTimestamp())))
            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
            .into(imageView);
        } else if (this.isSelfProfile) {
            this.noProfileImageView.setVisibility(View.VISIBLE);
        }
        // Tapping the placeholder starts a single-image pick for the header slot.
        noProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.this.onPhotoSlotSelected(-1);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileActivity.this.showPhotoAt(0, false);
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // fraction is 0 when the bar is fully expanded and 1 when it is fully collapsed.
        // headerVisible flips on each branch, so each one runs once per crossing; it is true while
        // the toolbar header is hidden.
        int totalWidth = appBarLayout.getTotalScrollRange();
        float fraction = ((float)Math.abs(offset)) / totalWidth;
        if (toolbarColor == -1) {
            toolbarColor = ContextCompat.getColor(this, R.color.APPTOOLBAR_COLOR);
        }
        // Full collapse shows the toolbar header and paints the status bar in the toolbar color;
        // leaving full collapse hides it and makes the status bar transparent over the header
        // picture.
        if ((fraction == 1) && headerVisible) {
            this.toolbarHeaderView.setVisibility(View.VISIBLE);
            this.headerVisible = !this.headerVisible;
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(toolbarColor);
            }
        } else if ((fraction < 1) && !headerVisible) {
            this.toolbarHeaderView.setVisibility(View.GONE);
            this.headerVisible = !this.headerVisible;
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(ContextCompat
                                                      .getColor(this, android.R.color.transparent));
            }
        }
    }

    /**
     * limit counts the photos after the first. More than one free row, for a row other than the
     * header, allows a multi-pick of 5 minus limit images: with three photos limit is 2 and three
     * images may be picked. The header, or five or more photos, allows one.
     */
    @Override
    public void onPhotoSlotSelected(int position) {
        this.selectedPosition = position;
        // Number of photos that can still be picked
        int limit = userProfile.getImItems().size() > 0 ? (userProfile.getImItems().size() - 1) : 0;
        newPhotoSlots = ((5 - limit > 1) && (position != -1))
                        ? (5 - limit) : 1;
        initPermissions();
    }

    @Override
    public void onEditAction(int type, int position) {
        this.selectedPosition = position;
        // Only type 14 opens an editor here; the about dialog then writes to the row stored in
        // selectedPosition.
        switch (type) {
        case 14:
            showAboutDialog();
            break;
        default:
            break;
        }
    }

    /**
     * The text is URL-encoded before it is stored under SAXAME; the edited row is refreshed and
     * its row type is marked changed through the position set by onEditAction.
     */
    private void showAboutDialog() {
        new AboutMeDialogFragment(
        new AboutMeDialogFragment.AboutMeListener() {
            @Override
            public void onAboutMeChanged(String value) {
                EditProfileActivity.this.userProfile.setValue("SAXAME",
                        ProfileUtils.urlEncode(value));
                adapter.notifyItemChanged(EditProfileActivity.this.selectedPosition);
                markFieldChanged(selectedPosition, true);
            }
        }, userProfile.getAboutMe())
        .show(getSupportFragmentManager().beginTransaction(), "EditAbout");
    }

    /**
     * True unless the app bar is fully collapsed: with a range of 300 and a Y of -300 the ratio is
     * 1 and the result is false.
     */
    @Override
    public boolean isActive() {
        int expandRange = appBarLayout.getTotalScrollRange();
        return Math.abs(appBarLayout.getY()) / expandRange != 1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
        case android.R.id.home:
            this.onBackPressed();
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        return consumed;
    }

    /**
     * Marks key 9 directly rather than through markFieldChanged, so the Finish button is not
     * shown; saveChanges sends the rounded value for another user's profile.
     */
    @Override
    public void onSliderChanged(float value) {
        this.sliderValue = value;
        changedFields.put(9, 1);
    }

    /**
     * With literal true, pos is an adapter position and is turned into its row type: on the own
     * profile position 7 becomes type 6. With literal false, pos already is the row type. Any
     * change also enables and shows the Finish button.
     */
    private void markFieldChanged(int pos, boolean literal) {
        changedFields.put(literal ? ((Integer)adapter.getItems().get(pos)) : pos, 1);
        findViewById(R.id.finish_button).setEnabled(true);
        findViewById(R.id.finish_button).setVisibility(View.VISIBLE);
    }

    /**
     * Clickable and focusable follow the visibility so the overlay intercepts input only while it
     * is shown.
     */
    private void setLoadingOverlayVisible(boolean setting) {
        View loadingOverlay = findViewById(R.id.progress_view);
        loadingOverlay.setClickable(setting);
        loadingOverlay.setFocusable(setting);
        loadingOverlay.setVisibility(setting ? View.VISIBLE : View.GONE);
        findViewById(R.id.loading_progress_bar).setVisibility(setting ? View.VISIBLE : View.GONE);
    }

    /**
     * Only reloads the header photo; swapPhotos calls it after the slot map changes.
     */
    public void showLocationDialog() {
        this.loadProfilePhotos();
    }

    @Override
    public void showPhotoAt(int index, boolean b2) {
        // Another user's profile may have no photos at all; the header picture then shows nothing more.
        if (index >= userProfile.getImItems().size()) {
            return;
        }
        // Reached only for an index inside the list, so currentPhotoIndex always names an existing
        // item.
        currentPhotoIndex = index;
        TransferItem item = userProfile.getImItems().get(currentPhotoIndex);
        String imagePath, thumbPath;
        if (this.isSelfProfile) {
            imagePath = item.getLocalPath();
        } else {
            imagePath = StorageUtils.getProfilePicPath(this.userProfile.getUserId(),
                                                           item.getRemoteUrl());
        }
        thumbPath = this.isSelfProfile ? imagePath : StorageUtils.getProfilePicPath(this.userProfile.getUserId(),
                        item.getRemoteUrl() + "_thumb");
        if (this.imageTarget == null)
            this.imageTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                // Fit the image to the screen width, keeping its aspect ratio
                float ratio = (float) resource.getWidth() / resource.getHeight();
                // Scales the image to the screen width while keeping its shape: a 1200 by 800
                // image has ratio 1.5 and on a 1080 px wide screen gets a height of 720.
                int height = (int) (asContext().getResources().getDisplayMetrics().widthPixels / ratio);
                ViewGroup.LayoutParams layoutParams = expandedImageView.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                expandedImageView.setImageBitmap(resource);
                ViewCompat.animate(cardContainer).setListener(new ViewPropertyAnimatorListenerAdapter()).alpha(1f)
                                .setDuration(200L).start();
            }
        };
        Glide.with(this)
        .load(imagePath)
        .asBitmap()
        .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(this.userProfile.getCacheTimestamp())))
        .thumbnail(Glide.with(this)
                .load(thumbPath)
                .asBitmap())
        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
        .into(imageTarget);
        this.isFullscreenImage = true;
        this.floatingImageContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        selectIndicatorDot(currentPhotoIndex);
        // The zoom waits for the container's layout pass, which runs after it was made visible
        // above.
        this.floatingImageContainer.post(new Runnable() {
            @Override
            public void run() {
                animateImageZoom();
            }
        });
    }

    /**
     * Springs the card's scale from 0.8 up to 1.0 for a zoom-in; the start value is 0.8f widened
     * to a double.
     */
    private void animateImageZoom() {
        final com.facebook.rebound.Spring spring = com.facebook.rebound.SpringSystem.create().createSpring();
        spring.addListener(new com.facebook.rebound.SimpleSpringListener() {
            @Override
            public void onSpringUpdate(com.facebook.rebound.Spring activeSpring) {
                float value = (float)activeSpring.getCurrentValue();
                EditProfileActivity.this.cardContainer.setScaleX(value);
                EditProfileActivity.this.cardContainer.setScaleY(value);
            }
        });
        // trigger the spring this will start the animation
        spring.setCurrentValue(0.800000011920929, true);
        spring.setEndValue(1.0);
    }

    @Override
    public void onBackPressed() {
        // An open fullscreen viewer is closed first; back only leaves the screen when no photo is
        // shown.
        if (!this.isFullscreenImage) {
            // The login modes leave without the discard dialog and without saving.
            if (this.isEditLaunchForLogin || this.isCommitLaunchForLogin) {
                super.onBackPressed();
            } else if (hasUnsavedChanges() && this.isSelfProfile) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)
                .setMessage(R.string.profile_changed_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveChanges();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Range and gender prefs are written during editing, so discarding must
                        // undo them: a changed range (key 6) restores the original lower age and
                        // span, and a changed gender field (key 5 or 3) restores the snapshot from
                        // onCreate.
                        if (changedFields.get(6) == 1) {
                            UserPrefs.setIntPreference(asContext(),
                                                                                     "MIN_AGE",
                                                                                     originalMinAge);
                            UserPrefs.setIntPreference(asContext(),
                                                                                     "MAX_AGE",
                                                                                     originalMaxAge
                                                                                     - originalMinAge);
                        }
                        // Without this restore, the discarded gender choice would remain in prefs.
                        if (changedFields.get(5) == 1 || changedFields.get(3) == 1) UserPrefs.setIntPreference(
                                asContext(), "GENDER_PREF",
                                genderPref);
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                if (!isSelfProfile) saveChanges();
                super.onBackPressed();
            }
        } else {
            closeFullscreenImage();
        }
    }

    /**
     * Any marked field or photo change counts, and the login modes always count, so Finish there
     * always goes through saveChanges.
     */
    private boolean hasUnsavedChanges() {
        return changedFields.size() > 0 ||
               this.isEditLaunchForLogin || this.isCommitLaunchForLogin
               || this.photosChanged;
    }
    /**
     * -1000 marks a slider that has not been moved yet.
     */
    float sliderValue = -1000;

    /**
     * For the own profile, a failed validation shows the matching dialog and nothing is sent.
     * Otherwise the update starts as a fresh profile around a new ProfileUpdateIQ that carries
     * only changed values. For another profile a moved slider sends the rating, and the method
     * reports true.
     */
    private boolean saveChanges() {
        boolean userSet = false;
        boolean runThumbnailTask = true;
        if (this.isSelfProfile) {
            // -1 means the profile passed every check; the first failing check decides which
            // dialog appears.
            int signal = validateProfile();
            if (signal != -1) {
                switch (signal) {
                case 0:
                    showMissingAboutDialog();
                    break;
                case 1:
                    showMissingPhotoDialog();
                    break;
                case 5:
                    showInvalidGenderDialog();
                    break;
                case 3:
                    showMissingGenderDialog();
                    break;
                case 2:
                    showMissingBirthdayDialog();
                    break;
                default:
                    break;
                }
            } else {
                ProfileUpdateIQ iq = new ProfileUpdateIQ();
                ContactPrivacyManager.CachedProfile updatedProfile = new ContactPrivacyManager.CachedProfile(
                    this.userProfile.getUserId(), iq);
                boolean isProfileUutdated = isEditLaunchForLogin || isCommitLaunchForLogin;
                boolean generateThumbs = this.isEditLaunchForLogin;
                // A photo change or a login mode sends the whole profile: the picture XML is
                // rebuilt from the current items and thumbnails are generated first.
                if (this.photosChanged || this.isEditLaunchForLogin || this.isCommitLaunchForLogin) {
                    this.userProfile.refreshPpXml();
                    updatedProfile = this.userProfile;
                    isProfileUutdated = true;
                    generateThumbs = true;
                }
                // Each handled key copies one value into the update and is then removed: 2 the
                // about text, 4 the birthday, 3 the gender, and 6 the range as start plus span.
                if (changedFields.get(2) != 0) {
                    updatedProfile.setValue("SAXAME",
                                                              this.userProfile.getAboutMe());
                    changedFields.delete(2);
                    isProfileUutdated = true;
                }
                if (changedFields.get(4) != 0) {
                    updatedProfile
                    .setValue("SAXBD",
                              this.userProfile.getBirthday());
                    changedFields.delete(4);
                    isProfileUutdated = true;
                }
                if (changedFields.get(3) != 0) {
                    updatedProfile.setValue("SAXGE",
                                                              this.userProfile.getGender());
                    changedFields.delete(3);
                    isProfileUutdated = true;
                }
                // Key 5 lives only in prefs, which already hold the new value, so it is only noted
                // and removed.
                boolean savePrefs = false;
                if (changedFields.get(5) != 0) {
                    savePrefs = true;
                    changedFields.delete(5);
                }
                if (changedFields.get(6) != 0) {
                    updatedProfile.setValue("SAXAS",
                                                              Integer.valueOf(this.userProfile.getAgeStart()));
                    updatedProfile.setValue("SAXAD",
                                                              Integer.valueOf(this.userProfile.getAgeDelta()));
                    changedFields.delete(6);
                    isProfileUutdated = true;
                }
                // Keys still left, without a photo change, are cleared and still force a send, and
                // in that branch runThumbnailTask stays at its initial true; otherwise it takes
                // generateThumbs.
                if (!this.photosChanged && changedFields.size() > 0) {
                    changedFields.clear();
                    isProfileUutdated = true;
                } else runThumbnailTask = generateThumbs;
                // When only the gender preference changed, prefs already hold it and the screen
                // closes without contacting the server.
                if (!isProfileUutdated && savePrefs) {
                    finish();
                }
                // A thumbnail run ends in a full vCard send with the overlay shown; without it
                // only the changed fields go out.
                if (isProfileUutdated) {
                    if (runThumbnailTask) {
                        Logger.logError("EditProfile Generating thumbs");
                        new ThumbnailTask(new ThumbnailCallback() {
                            @Override
                            public void onThumbsReady() {
                                uploadProfile(true);
                            }
                        }).execute(this.photoPaths);
                    } else {
                        // Only on this path is the profile built for this save sent. It stands in
                        // for userProfile during the call, and the full profile is kept.
                        ContactPrivacyManager.CachedProfile fullProfile = this.userProfile;
                        this.userProfile = updatedProfile;
                        uploadProfile(false);
                        this.userProfile = fullProfile;
                    }
                }
                // The caller learns whether the thumbnail-and-full-send path was taken.
                userSet = runThumbnailTask;
            }
        } else {
            // Only a moved slider makes another user's profile send a rating.
            if (changedFields.get(9) != 0) {
                userSet = true;
            }
            if (userSet) {
                changedFields.clear();
                XmppServiceHandler.getInstance().requestSetUserRating(this.userProfile.getUserId(), Math.round(this.sliderValue),
                                           messageHandler);
            }
            userSet = true;
        }
        return userSet;
    }

    /**
     * After OK the gender-preference row (type 5) is expanded so the user can fix it.
     */
    private void showInvalidGenderDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.invalid_gender_pref_title);
        builder.setMessage(R.string.invalid_gender_pref_detail);
        builder.setPositiveButton(R.string.ok,
                  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // indexOf finds the row by type; the missing-gender and missing-birthday dialogs
                // below do the same for types 3 and 4.
                adapter.setExpandedPosition(adapter.getItems().indexOf(Integer.valueOf(5)), false);
            }
        });
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.5f);
        }
    }

    private void showMissingGenderDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.missing_gender);
        builder.setPositiveButton(R.string.ok,
                  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                adapter.setExpandedPosition(adapter.getItems().indexOf(Integer.valueOf(3)), false);
            }
        });
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.5f);
        }
    }

    private void showMissingBirthdayDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.missing_birthday);
        builder.setPositiveButton(R.string.ok,
                  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                adapter.setExpandedPosition(adapter.getItems().indexOf(Integer.valueOf(4)), false);
            }
        });
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.5f);
        }
    }

    /**
     * The missing-photo dialog leads straight into a single-image pick for the header slot.
     */
    private void showMissingPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.no_profile_pic);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // -1 is the header slot, so the picked image becomes the profile picture.
                EditProfileActivity.this.requestPhotoPermissions(-1, 0);
            }
        });
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.5f);
        }
    }

    /**
     * OK opens the about editor on the row of type 2; Later removes key 2 and saves again.
     */
    private void showMissingAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setTitle(R.string.dialog_missing_about_me_title)
        .setMessage(R.string.no_about_me)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EditProfileActivity.this.onEditAction(14, adapter.getItems()
                                              .indexOf(Integer.valueOf(2)));
                dialogInterface.dismiss();
            }
        })
        .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dropping key 2 stops the about text from being copied into the update on the new
                // save.
                changedFields.delete(2);
                pendingChanges.put(0, 1);
                dialogInterface.dismiss();
                saveChanges();
            }
        });
        AlertDialog dialog = builder.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setTextColor(Color.LTGRAY);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.5f);
        }
    }

    /**
     * false sends only the changed vCard fields without the overlay; true shows the overlay and
     * sends the whole vCard, whose result comes back through statusReceiver.
     */
    private void uploadProfile(boolean sendToAll) {
        if (!sendToAll) {
            XmppServiceHandler.getInstance().sendUpdateVCardFields(this.userProfile, messageHandler);
        } else {
            setLoadingOverlayVisible(true);
            XmppServiceHandler.getInstance().sendSetVCard(this.userProfile, false, messageHandler);
        }
        if (isEditLaunchForLogin || isCommitLaunchForLogin) {
            // Keeps the high nibble of GENDER_PREF and puts the profile gender's flags in the low
            // nibble: a stored 0x21 and gender flags 0x2 give 0x22.
            int genderMask = UserPrefs.getIntPreference(EditProfileActivity.this,
                                                      "GENDER_PREF", 0);
            UserPrefs.setIntPreference(EditProfileActivity.this,
                                     "GENDER_PREF", genderMask & 0xf0
                                     | ProfileUtils.genderFlags(this.userProfile.getGender())
                                     & 0x0f);
            // Marks the account as created by this login flow.
            UserPrefs.setBooleanPreference(asContext(),
                                                                       "ACCOUNT_CREATED_ON_FB_LOGIN", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4660 is the photo picker started by openPhotoPicker; 4661 is the block screen started by
        // openSettings.
        if (requestCode == 4660) {
            if (resultCode == RESULT_OK) {
                // The list is used as a queue: each finished load removes its path, and the next
                // path starts until none are left.
                final List<String> path = data
                                                   .getStringArrayListExtra("select_result");
                if (this.selectedPosition != -1) markFieldChanged(selectedPosition,
                            true);
                // The same target is passed to the next load with into(this), so a multi-pick
                // places one image per load, moving selectedPosition down one row each time.
                Glide.with(getApplicationContext()).load(path.get(0)).asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        // Converts the adapter row into a photo index; a row other than the header
                        // that maps to 0 is moved to 1 so it never replaces the profile picture.
                        int position = EditProfileAdapter.computePhotoIndex(selectedPosition, adapter.getItemCount(),
                                                                            adapter.getItems(),
                                                                            userProfile);
                        if ((EditProfileActivity.this.selectedPosition != -1) && (position == 0)) {
                            position++;
                        }
                        TransferItem item = null;
                        boolean isProfilePic = false;
                        // An existing photo keeps its slot label. An empty header placeholder is
                        // handled as a new slot but is later refilled in place rather than
                        // appended.
                        if (userProfile.getImItems().size() > (position)) {
                            item = userProfile.getImItems().get(position);
                            // An empty profile pic slot is refilled in place
                            if (TextUtils.isEmpty(item.getLabel()) && (position == 0)) {
                                item = null;
                                isProfilePic = true;
                            }
                        }
                        // Takes the first of the six slots with no entry in photoSlotMap: with
                        // slots 0, 1 and 3 in use the new photo gets slot 2.
                        int slot;
                        if (item == null) {
                            slot = -1;
                            for (int i = 0; i < 6; i++) {
                                if (photoSlotMap.get(i) == null) {
                                    slot = i;
                                    break;
                                }
                            }
                            Logger.assertTrue(slot != -1, "FIXME ::: invalid uri found.");
                            photoSlotMap.put(slot, position);
                        } else {
                            slot = Integer.valueOf(item.getLabel());
                        }
                        Logger.assertTrue(slot != -1, "FIXME ::: invalid uri found. for existing file");
                        String uriName = String.valueOf(slot);
                        // The slot number is both the photoPaths index and the file name in the
                        // user's directory.
                        photoPaths[Integer.parseInt(uriName)] = path.remove(0);
                        File finalPath = new File(StorageUtils.getOrCreateDirectory(
                                                      asContext(),
                                                      userProfile.getUserId(),
                                                      false), uriName);
                        item = isProfilePic ? userProfile.getImItems().get(position) : item;
                        boolean isNewItem;
                        if (item == null) {
                            isNewItem = true;
                            item = new TransferItem(uriName,
                                                                 finalPath.getAbsolutePath(),
                                                                 null, position);
                        } else {
                            isNewItem = false;
                            item.setLabel(uriName);
                            item.setLocalPath(finalPath.getAbsolutePath());
                            item.setRemoteUrl(null);
                            item.setIndex(position);
                        }
                        // The saved image is 480 px wide. Wider images get the scaled height but
                        // at least 480; narrower ones get 480. A 960 by 1280 image has ratio 2 and
                        // gets 640; a 1920 by 1080 image gets 270, raised to 480.
                        int height = bitmap.getHeight();
                        float ratio = bitmap.getWidth() / 480.0F;
                        FacebookSyncHelper.saveThumbnail(bitmap, finalPath, 480,
                                                         ratio > 1.0F ? Math.max(480, (int) (height / ratio)) : 480, 100);
                        // Changing the cache timestamp changes the Glide signature, so views
                        // reload the rewritten file.
                        userProfile.touchCacheTimestamp();
                        // For a list row, an updated photo only refreshes its row; a new photo is
                        // added to the adapter, the next queued path is loaded, and a dot is
                        // added.
                        if (position != 0) {
                            if (!isNewItem) adapter.notifyItemChanged(selectedPosition);
                            else {
                                // An empty list first gets a placeholder at index 0, so index 0
                                // stays reserved for the profile picture.
                                if (userProfile.getImItems().size() == 0) {
                                    userProfile.getImItems().add(new TransferItem(null, null,
                                                                         null, 0));
                                }
                                adapter.addPhoto(item);
                                if (path.size() > 0) {
                                    EditProfileActivity.this.selectedPosition += 1;
                                    Glide.with(getApplicationContext()).load(path.get(0))
                                    .asBitmap().into(this);
                                }
                                addIndicatorDots(1);
                            }
                        } else {
                            // A header photo that is new extends the list, which is empty or holds
                            // just its placeholder; either way the header reloads and
                            // photosChanged makes the save send the whole profile.
                            if (isNewItem) {
                                // A new profile pic extends the photo list
                                userProfile.getImItems().add(item);
                                addIndicatorDots(1);
                            }
                            photosChanged = true;
                            loadProfilePhotos();
                        }
                    }
                });
            }
        } else if (requestCode == 4661) {
            // The block screen reports success with RESULT_OK; the screen then thanks the user and
            // closes.
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.toast_thanks_for_blocking, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Appends the given number of unselected dots, each sized from the dot dimension and centered
     * vertically; the 4 px side margins are raw pixels.
     */
    private void addIndicatorDots(int numberOfDots) {
        Resources r = getResources();
        int px = r.getDimensionPixelSize(R.dimen.fullscreen_pager_dot_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(4, 0, 4, 0);
        for (int i = 0; i < numberOfDots; i++) {
            ImageView dot = new AppCompatImageView(asContext());
            dot.setImageDrawable(AppCompatResources.getDrawable(asContext(), R.drawable.unselected_item_dot));
            dot.setVisibility(View.VISIBLE);
            indicatorLayout.addView(dot, params);
        }
    }

    /**
     * Removes dots from the front, never more than exist, since any dot is reset whenever a photo
     * is shown.
     */
    private void removeIndicatorDots(int numberOfDots) {
        numberOfDots = Math.min(numberOfDots, indicatorLayout.getChildCount());
        for (int i = 0; i < numberOfDots; i++) {
            indicatorLayout.removeViewAt(0);
        }
    }

    /**
     * Resets every dot to unselected and then marks the chosen one; the index must be below the
     * dot count.
     */
    private void selectIndicatorDot(int index) {
        Logger.assertTrue(index < indicatorLayout.getChildCount(), "FIXME :: Invalid indicator position");
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView)indicatorLayout.getChildAt(i);
            imageView.setImageDrawable(AppCompatResources.getDrawable(asContext(), R.drawable.unselected_item_dot));
        }
        ImageView imageView = (ImageView)indicatorLayout.getChildAt(index);
        imageView.setImageDrawable(AppCompatResources.getDrawable(asContext(), R.drawable.selected_item_dot));
    }

    /**
     * The status bar returns to the toolbar color only when the app bar is fully collapsed.
     */
    public void closeFullscreenImage() {
        this.isFullscreenImage = false;
        this.floatingImageContainer.setVisibility(View.GONE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !isActive()) {
            getWindow().setStatusBarColor(toolbarColor);
        }
    }

    /**
     * Always allows a single image, for whichever slot position names.
     */
    @Override
    public void requestPhotoPermissions(int position, int index) {
        this.selectedPosition = position;
        newPhotoSlots = 1;
        initPermissions();
    }

    /**
     * Maps the row to a photo index and ignores indexes past the list or items with an empty
     * label. Removing the profile picture leaves a placeholder at index 0 so later photos keep
     * their indexes; removing another photo also removes its row and one dot.
     */
    @Override
    public void onPhotoRemoved(int position) {
        int photoIndex = EditProfileAdapter.computePhotoIndex(position, adapter.getItemCount(),
                         adapter.getItems(),
                         this.userProfile);
        // Placeholders have no label, so an already empty header slot cannot be removed again.
        if ((photoIndex >= userProfile.getImItems().size())
            || TextUtils.isEmpty(userProfile.getImItems().get(photoIndex).getLabel())) {
            return;
        }
        TransferItem removedItem = userProfile.getImItems().remove(photoIndex);
        if (photoIndex == 0) {
            // If profile pic has been deleted, then add a empty item and insert it into dataset
            TransferItem placeholderItem = new TransferItem(null, null, null, 0);
            userProfile.getImItems().insertElementAt(placeholderItem, 0);
        }
        // Frees the slot and its picked file so the next pick may reuse it.
        photoSlotMap.put(Integer.valueOf(removedItem.getLabel()), null);
        if (position != -1) markFieldChanged(position, true);
        this.photoPaths[Integer.valueOf(removedItem.getLabel())] = null;
        if (photoIndex != 0) {
            // The add row 12 is put back just before the last row, 13: a list ending in 8, 13
            // becomes 8, 12, 13, and size minus 2 is then the new row's position.
            if (!adapter.getItems().contains(12)) {
                adapter.getItems().add((adapter.getItems().size() - 1),
                                                           Integer.valueOf(12));
                adapter.notifyItemInserted(adapter.getItems().size() - 2);
            } else {
                adapter.notifyItemChanged(adapter.getItems().size() - 2);
            }
            removeIndicatorDots(1);
            adapter.getItems().remove(position);
            adapter.notifyItemRemoved(position);
        } else {
            this.noProfileImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With from -1, the photo on row to becomes the profile picture. Otherwise the slot entries of
     * from and to trade places, the list scrolls to the top and the header reloads.
     */
    @Override
    public void swapPhotos(int from, int to) {
        if (from == -1) {
            // User has selected to make this as a profile pic
            int index = EditProfileAdapter.computePhotoIndex(to,
                                                                                     adapter
                                                                                     .getItemCount(),
                                                                                     adapter
                                                                                     .getItems(),
                                                                                     this.userProfile);
            TransferItem item = this.userProfile.getImItems().get(index);
            // The item is read first because onPhotoRemoved takes it out of the list and shifts
            // later indices. The photo moves, so the file picked for it, which onPhotoRemoved
            // clears as for a delete, is put back. Then the item takes the place of index 0.
            String path = this.photoPaths[Integer.valueOf(item.getLabel())];
            onPhotoRemoved(to);
            this.photoPaths[Integer.valueOf(item.getLabel())] = path;
            // The former profile picture is dropped from the list here, not moved into the row the
            // chosen photo left.
            this.userProfile.getImItems().removeElementAt(0);
            this.userProfile.getImItems().insertElementAt(item, 0);
            this.loadProfilePhotos();
        } else {
            // The two keys are swapped even when one of them is empty, so a photo may move into a
            // free slot.
            Integer id = photoSlotMap.get(from);
            Integer idt = photoSlotMap.get(to);
            photoSlotMap.put(to, id);
            photoSlotMap.put(from, idt);
            this.photosChanged = true;
            // The header reload and toast are posted so they run after the scroll request.
            this.recyclerView.smoothScrollToPosition(0);
            this.recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    showLocationDialog();
                    Toast.makeText(
                        asContext(),
                        R.string.profile_pic_swap_toast,
                        Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * More than one slot starts a multi-pick limited to that count, otherwise a single pick; the
     * camera option is always offered and the result returns with request code 4660.
     */
    private void openPhotoPicker(int photoSlots) {
        MultiImageSelector mutliSelector = MultiImageSelector.create().showCamera(true);
        if (photoSlots > 1) {
            mutliSelector.multi().count(photoSlots);
        } else {
            mutliSelector.single();
        }
        mutliSelector.start(this, 4660);
    }

    /**
     * The receiver is registered on every resume because onPause removes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int status = UserPrefs.getProfileState(this);
        IntentFilter intentFilter = new IntentFilter(
            ServiceActions.ACTION_PROFILE_STATE_CHANGED);
        intentFilter.addAction(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
        boolean freshLogin = UserPrefs.getBooleanPreference(asContext(),
                             UserPrefs.USER_FRESH_LOGIN, Boolean.valueOf(true));
        // Bit 4 of the stored profile state means an update is still running, unless this is a
        // fresh login; the overlay then blocks input. Otherwise the service is started and Finish
        // is enabled.
        if ((status & 4) != 0 && !freshLogin) {
            // Profile update is in progress .. darken the screen and disable view
            Logger.logInfo("EditProfile Profile update is in progress... darken the view");
            setLoadingOverlayVisible(true);
        } else {
            startBackgroundService();
            findViewById(R.id.finish_button).setEnabled(true);
        }
    }

    /**
     * The first service-running notice subscribes to profile updates if onCreate could not.
     */
    @Override
    protected void onXmppStatus(String action, boolean connected, int errorCode, boolean xmppError) {
        if (action.equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING) && !this.isProfileSubscribed) {
            this.isProfileSubscribed = true;
            this.subscribeProfileUpdates();
        }
    }

    /**
     * Null until the rating data arrives as message 440.
     */
    @Override
    public RatingIQ getProfile() {
        return this.loadedUser;
    }

    @Override
    public void onGenderPreferenceChanged(int fromPos, int toPos) {
        markFieldChanged(toPos, true);
    }

    /**
     * Nothing happens when neither end moved. A reversed range is swapped first, and prefs get the
     * lower age and the span: start 40 and end 30 become 30 to 40, saved as 30 and 10.
     */
    @Override
    public void onAgeRangeChanged(int startAge, int endAge, int viewIndex) {
        if ((startAge != this.minAge) || (endAge != this.maxAge)) {
            this.minAge = startAge;
            this.maxAge = endAge;
            // The swap result decides whether the row is redrawn in the corrected order.
            boolean ageSwapped = this.swapAgeRangeIfNeeded();
            UserPrefs.setIntPreference(EditProfileActivity.this,
                                                                     "MIN_AGE",
                                                                     this.minAge);
            UserPrefs.setIntPreference(EditProfileActivity.this,
                                                                     "MAX_AGE",
                                                                     this.maxAge - this.minAge);
            // After a swap only the row is refreshed and the profile values are left as they were;
            // without a swap the profile gets the new start and span. Key 6 is marked either way.
            if (ageSwapped) {
                adapter.notifyItemChanged(viewIndex);
            } else {
                userProfile.setValue("SAXAS", Integer.valueOf(this.minAge));
                userProfile.setValue("SAXAD", Integer.valueOf(this.maxAge - this.minAge));
            }
            this.markFieldChanged(6, false);
        }
    }

    private boolean swapAgeRangeIfNeeded() {
        boolean swapped = false;
        if (this.minAge > this.maxAge) {
            int t = this.minAge;
            this.minAge = this.maxAge;
            this.maxAge = t;
            swapped = true;
        }
        return swapped;
    }

    /**
     * Compares the low nibble of GENDER_PREF with the profile gender's flags. When they match the
     * gender row is just redrawn; when they differ a dialog asks whether to keep the new gender.
     */
    void confirmGenderChange() {
        int currentPref = UserPrefs.getIntPreference(asContext(),
                                                                               "GENDER_PREF", 0)
                                                  & 0x0f;
        int profileGender = ProfileUtils.genderFlags(this.userProfile.getGender()) & 0x0f;
        if (currentPref == profileGender) {
            // The selected gender matches the stored one, no need to ask
            adapter.notifyItemChanged(adapter.getItems().indexOf(Integer.valueOf(3)));
        } else {
            // The selected gender differs from the stored one. Prompt for confirmation
            // of the choice.
            new AlertDialog.Builder(EditProfileActivity.this).setTitle(R.string.dialog_gender_change_heading)
            .setMessage(getString(R.string.dialog_gender_change_message, userProfile.getGender()))
            .setPositiveButton(R.string.yes,
                      new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes marks key 3 and writes the profile gender into the low nibble, keeping
                    // the high nibble of the preference.
                    markFieldChanged(3, false);
                    int mygender = UserPrefs.getIntPreference(
                                                                             asContext(),
                                                                             "GENDER_PREF", 0)
                                                   & 0xf0
                                                   | ProfileUtils.genderFlags(userProfile.getGender()
                                                                              )
                                                   & 0x0f;
                    UserPrefs.setIntPreference(
                        asContext(),
                        "GENDER_PREF",
                        mygender);
                }
            }).setNegativeButton(R.string.no,
                                   new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No restores the profile gender from the stored nibble: 1 selects the first
                    // label, male, any other value the second.
                    int mySex = UserPrefs.getIntPreference(
                                                                  asContext(),
                                                                  "GENDER_PREF", 0)
                                                & 0xf;
                    Logger.logError("RRR _> my gender = " + mySex);
                    userProfile.setValue("SAXGE",
                                                             genderLabels[(mySex != 1) ? 1 : 0]);
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    adapter.notifyItemChanged(adapter.getItems().indexOf(Integer.valueOf(3)));
                }
            }).show();
        }
    }

    /**
     * Actions arrive from row views: 4 birthday, 3 gender, 6 age range; 5 and 14 only redraw the
     * row.
     */
    @Override
    public void onViewHolderAction(RecyclerView.ViewHolder viewHolder, int action, int index) {
        switch (action) {
        case 4: {
            DatePicker datePicker = (DatePicker)viewHolder.itemView.findViewById(R.id.datepicker);
            // DatePicker months start at 0, so one is added.
            int month = datePicker.getMonth() + 1;
            int day = datePicker.getDayOfMonth();
            int year = datePicker.getYear();
            Logger.logVerbose("EditProfileselected value = " + month + " / " + day + " /" + year);
            // The birthday is stored as month/day/year without zero padding, for example 3/7/1990.
            String birthDate = String.format(Locale.getDefault(), "%d/%d/%d", month, day, year);
            int age = ProfileUtils.ageFromBirthDate(birthDate);
            // Under 18 nothing is stored; the row is redrawn to drop the picked date.
            if (age < 18) {
                // Age is not valid. Show a dialog and bail out.
                final AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
                builder.setMessage(R.string.error_min_age_msg);
                builder.setTitle(R.string.error_min_age_title);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                adapter.notifyItemChanged(index);
                break;
            }
            // Age is valid. Update the value in profile iq
            userProfile.setValue("SAXBD", birthDate);
            adapter.notifyItemChanged(index);

            // Default age range preference: five years around the own age, kept within 18..99
            int minAge = age - 5;
            // Age 20 gives 15 to 25, raised to 18 to 25 and saved as 18 and 7; age 96 gives 91 to
            // 101, capped to 91 to 99 and saved as 91 and 8.
            int maxAge = age + 5;
            if (minAge < 18) {
                minAge = 18;
            }
            if (maxAge > 99) {
                maxAge = 99;
            } else if (maxAge < 18) {
                maxAge = 18;
            }
            UserPrefs.setIntPreference(EditProfileActivity.this, "MIN_AGE", minAge);
            UserPrefs.setIntPreference(EditProfileActivity.this, "MAX_AGE", maxAge - minAge);

            // index is reused for the age-range row so it shows the new default range.
            index = adapter.getItems().indexOf(6);
            adapter.notifyItemChanged(index);

            markFieldChanged(action, false);
            break;
        }
        case 3:
            confirmGenderChange();
            break;
        case 5:
            adapter.notifyItemChanged(index);
            break;
        // Reads the range from the row's holder. A changed range is swapped if reversed, written
        // to prefs as start plus span, copied into the profile and marked as key 6; the row is
        // redrawn either way.
        case 6:
            if (viewHolder instanceof EditProfileAdapter.FieldHolder) {
                int min = ((EditProfileAdapter.FieldHolder)viewHolder).minAge;
                int max = ((EditProfileAdapter.FieldHolder)viewHolder).maxAge;
                if ((this.minAge != min) || (this.maxAge != max)) {
                    this.minAge = min;
                    this.maxAge = max;
                    this.swapAgeRangeIfNeeded();
                    UserPrefs.setIntPreference(EditProfileActivity.this,
                                                                             "MIN_AGE",
                                                                             this.minAge);
                    UserPrefs.setIntPreference(EditProfileActivity.this,
                                                                             "MAX_AGE",
                                                                             this.maxAge
                                                                             - this.minAge);
                    userProfile.setValue("SAXAS", Integer.valueOf(this.minAge));
                    userProfile.setValue("SAXAD", Integer.valueOf(this.maxAge - this.minAge));
                    this.markFieldChanged(action, false);
                }
                adapter.notifyItemChanged(index);
            }
            break;
        case 14:
            adapter.notifyItemChanged(index);
            break;
        default:
            break;
        }
    }

    /**
     * Checks run in order and the first failure wins: 1 no photo or an empty header placeholder, 2
     * no birthday or under 18, 3 no gender or "invalid", 4 a zero age start or span, 5 a
     * GENDER_PREF of 0 or with an empty high nibble. Another user's profile always passes with -1.
     */
    private int validateProfile() {
        if (this.isSelfProfile) {
            if (this.userProfile.getImItems().size() == 0) {
                Logger.logInfo("EditProfile Missing profile picture");
                return 1;
            }
            if (TextUtils.isEmpty(this.userProfile.getImItems().get(0).getLabel())) {
                Logger.logInfo("EditProfile Missing profile picture");
                return 1;
            }
            String birthDay = this.userProfile.getBirthday();
            if (TextUtils.isEmpty(birthDay) || (ProfileUtils.ageFromBirthDate(birthDay) < 18)) {
                Logger.logInfo("EditProfile Missing birthday");
                return 2;
            }
            String gender = this.userProfile.getGender();
            if (TextUtils.isEmpty(gender) || gender.equalsIgnoreCase("invalid")) {
                Logger.logInfo("EditProfile Missing gender");
                return 3;
            }
            // A zero span also fails, so a range whose ends are equal does not pass.
            if ((this.userProfile.getAgeDelta() == 0) || (this.userProfile.getAgeStart() == 0)) {
                Logger.logInfo("EditProfile Missing age pref");
                return 4;
            }
            int genderPref = UserPrefs.getIntPreference(this, "GENDER_PREF", 0);
            // The high nibble is the part set by the 0x10 and 0x20 bits written at login or kept
            // by the gender dialogs.
            if ((genderPref == 0) || ((genderPref & 0xf0) == 0)) {
                Logger.logInfo("EditProfile Missing gender pref, gender pref = "
                               + Integer.toHexString(genderPref));
                return 5;
            }

        }
        Logger.logInfo("EditProfile profile OK");
        return -1;
    }

    /**
     * Records the photo's slot as holding the first item's index, not the given position.
     */
    @Override
    public void onPhotoUpdated(TransferItem item, int position) {
        photoSlotMap.put(Integer.valueOf(item.getLabel()), userProfile.getImItems().get(0).getIndex());
    }

    /**
     * Result code 12 returns the profile to the caller and closes the screen.
     */
    @Override
    public void closeWithProfileResult() {
        Intent intent = new Intent();
        intent.putExtra("intent_data_user_profile_bundle", userProfile);
        setResult(12, intent);
        finish();
    }

    /**
     * Result code 11 does the same with a different code for the caller.
     */
    @Override
    public void onRefresh() {
        Intent intent = new Intent();
        intent.putExtra("intent_data_user_profile_bundle", userProfile);
        setResult(11, intent);
        finish();
    }

    /**
     * Opens the block-user settings screen.
     */
    @Override
    public void hideLoading2() {
        this.openSettings();
    }

    /**
     * Runs off the main thread over photoPaths. Each non-null path is loaded synchronously as a
     * bitmap and saved twice under the slot's index: a 480 px wide image and a 100 by 100 "_thumb"
     * file, both at quality 80. A load failure is logged and the loop goes on to the next slot.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        ThumbnailCallback callback;

        ThumbnailTask(ThumbnailCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The array index is the slot number, so output names match the labels stored on the
            // items.
            for (int i = 0; i < params.length; i++) {
                String filePath = params[i];
                if (filePath != null) {
                    com.bumptech.glide.request.FutureTarget<Bitmap> thumbnail = null;
                    if (imageLoader != null && !isFinishing()) {
                        try {
                            // The future target blocks in get() until the bitmap is decoded, which
                            // is why this runs in the background; Integer.MIN_VALUE requests the
                            // original size.
                            thumbnail = imageLoader.load(filePath).asBitmap().into(Integer.MIN_VALUE, Integer.MIN_VALUE);
                            String uriName = String.valueOf(i);
                            File finalPath = new File(StorageUtils.getOrCreateDirectory(
                                                          asContext(),
                                                          userProfile.getUserId(),
                                                          false), uriName);
                            Logger.logVerbose("EditProfileuriName = " + uriName
                                              + " finalPath = " + finalPath.getAbsolutePath());
                            int height = thumbnail.get().getHeight();
                            int width = thumbnail.get().getWidth();
                            // Same sizing rule as for a picked photo: a 1440 px wide, 1920 px tall
                            // image has ratio 3 and gets a height of 640.
                            float ratio = width / 480.0F;
                            int optimalHeight = (ratio > 1) ? Math.max(480, (int) (height / ratio)) : 480;
                            Logger.logError("KELDA:: source dimen = " + width + "x" + height + " target = 480x" + height);
                            FacebookSyncHelper.saveThumbnail(thumbnail.get(), finalPath, 480,
                                                             optimalHeight, 80);
                            File thumbnailPath = new File(StorageUtils.getOrCreateDirectory(asContext(),
                                                                                            userProfile.getUserId(), false),
                                                          uriName + "_thumb");
                            Logger.logInfo("EditProfilethumb uriName = " + uriName + " finalPath = " + thumbnailPath.getAbsolutePath());
                            FacebookSyncHelper.saveThumbnail(thumbnail.get(), thumbnailPath,
                                                             100, 100, 80);
                        } catch (InterruptedException | ExecutionException e) {
                            Logger.logException(e);
                        } finally {
                            // The future target is released whether saving worked or not.
                            if (thumbnail != null) Glide.clear(thumbnail);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after every path was handled, then calls back, which sends the
         * whole vCard.
         */
        @Override
        protected void onPostExecute(Void result) {
            onThumbsDone(result);
        }

        protected void onThumbsDone(Void aVoid) {
            this.callback.onThumbsReady();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Called on the main thread once ThumbnailTask has gone through all slots, including when some
     * of them failed.
     */
    public interface ThumbnailCallback {
        void onThumbsReady();
    }
}
