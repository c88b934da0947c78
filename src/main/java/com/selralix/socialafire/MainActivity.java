/*
 * Hosts one fragment container and swaps it between the login screen and the main view. Three
 * inputs drive the swaps: local broadcasts from the sign-up sync, status callbacks from the
 * messaging service through onXmppStatus, and the login and sync states stored in UserPrefs.
 * Sign-up runs as a numbered sync state machine: each broadcast event starts the next profile
 * step, and sync state 9 with login state 1 counts as a finished sign-up that shows the main view.
 * A fragment swap that throws after state saving is flagged and replayed in onResume. The activity
 * also holds shared UI state for its fragments: the toolbar drag listener, snackbars and their
 * callbacks, unread badges, a cache of map user markers, deep links and the rewarded video ad.
 */
package com.selralix.socialafire;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talmetec.Analytics;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.api.Status;
import com.jirbo.adcolony.AdColony;
import com.ui.ChatContracts;
import com.ui.MenuTinter;
import com.ui.MessageLimiter;
import com.ui.components.DeepLinkHelper;
import com.ui.components.DragTouchListener;
import com.ui.components.ImageLoader;
import com.ui.components.SnackbarManager;
import com.ui.components.fragments.MainViewFragment;
import com.ui.components.fragments.ProfileHeaderController;
import com.ui.components.fragments.SaLoginFragment;
import com.ui.components.fragments.SocialDiscoveryFragment;
import com.ui.editprofile.EditProfileActivity;
import com.ui.map.MapHandler;
import com.ui.map.UserMarker;
import com.util.AppHelper;
import com.util.BaseGoogleActivity;
import com.util.FacebookSyncHelper;
import com.util.FacebookSyncTask;
import com.util.InterstitialAdManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;
import com.welvelix.location.LocationsInfo;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("ResourceType")
public class MainActivity extends BaseGoogleActivity implements RewardedVideoAdListener, SnackbarManager.SnackbarListener,
        ChatContracts.ValueListener {

    /**
     * hideActionBar sets this window flag when the login screen is shown and showActionBar clears
     * it, so the login screen runs full screen while the main view keeps the status bar.
     */
    private final int fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;

    /**
     * 82 slots, filled once by the static block below, so index i holds the text of i + 18: index
     * 0 is "18" and index 81 is "99".
     */
    public static String[] ageOptions = new String[81 + 1];

    DeepLinkHelper navigationHelper;
    /**
     * Every service status is passed to these listeners through dispatchStateChanged, in the order
     * they were added. Adding the same listener twice makes it receive each status twice.
     */
    List<ChatContracts.DialogListener> listeners = new ArrayList<ChatContracts.DialogListener>();
    /**
     * Last sign-out error kept from the service. While it is 4, startBackgroundService does
     * nothing, and onSessionReset sets it back to 0. It is saved and restored under "MALE".
     */
    int errorCode = 0;
    /**
     * Set when a fragment swap threw IllegalStateException. onResume then replays the swap named
     * by pendingFragmentTag. It is saved under "MAIEC", so the replay survives recreation.
     */
    boolean commitPending = false;
    /**
     * Read by onPrepareOptionsMenu and written by setUnreadMenuVisibility, which also invalidates
     * the menu so the new value takes effect.
     */
    boolean optionsMenuEnabled = true;
    /**
     * Scratch list reused by getUserProfile, which clears and refills it on each call.
     */
    Vector<TransferItem> profileItems = new Vector<>(6);
    /**
     * Map user markers keyed by marker id. addUser fills it, getUser and getUserProfile read it,
     * and removeUser also clears the removed marker.
     */
    private HashMap<String, UserMarker> userCache = new HashMap<String, UserMarker>();
    /**
     * Per-id callbacks added by registerSnackbar. canSelect asks them for every id except 3, which
     * this activity tracks itself through snackbarVisible.
     */
    private SparseArrayCompat<ChatContracts.ValueListener> snackbarCallbacks = new SparseArrayCompat<>();
    /**
     * Names the swap to replay in onResume, either "LoginViewFragment" or "MainViewFragment"; it
     * is only read while commitPending is true.
     */
    private String pendingFragmentTag = null;
    /**
     * The fragment last placed in main_fragment_container. Most methods choose between login and
     * main behaviour through instanceof checks on it.
     */
    private Fragment currentFragment = null;
    /**
     * Guards the one-time launch of the profile editor for sync states 6 and 7. showLoginFragment
     * resets it, and so does an OK result for request 27. It is saved under "MAHAS".
     */
    private boolean profileEditShown = false;
    /**
     * Pending deep link. It comes from a deferred app link, the launch intent or
     * onDeepLinkReceived, and broadcastDeepLink clears it only after delivering it to the main
     * view.
     */
    private Uri deepLinkUri = null;
    /**
     * First-launch flag from onDeepLinkReceived, reused when onStatusError broadcasts a link.
     */
    private boolean deepLinkFirstLaunch = false;

    /**
     * Navigation code last reported through onFragmentResult. onBackPressed turns 7 back into 0.
     */
    private int navigationState = 0;
    /**
     * Intent whose extras and link are still to be handled. onNewIntent replaces it and the
     * handlers set it to null once done.
     */
    private Intent launchIntent;
    /**
     * Sync task started when sign-up reaches state 9, kept so onDestroy can cancel it.
     */
    private AsyncTask profileTask = null;
    /**
     * Visibility of the update snackbar (id 3). onPositionChanged and onUpdateVersionFound write
     * it and canSelect reads it.
     */
    private boolean snackbarVisible;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Reward from the last completed video, handed out once by getReward.
     */
    private RewardItem pendingReward;
    private MessageLimiter rewardHelper;
    /**
     * The snackbar view on screen, held from onSnackbarShown until onSnackbarDismissed.
     */
    private View snackbarView;
    private boolean adShowing;
    static {
        // Lets AppCompat inflate vector drawables from resources on older platform versions. It is
        // set once per process, before any layout here is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The loop covers the 82 values 18 through 99, exactly the array length, so i - 18 stays
        // within 0..81.
        for (int i = 18; i <= 99; i++) ageOptions[i - 18] = String.valueOf(i);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Logger.logError("MainActivity  rewarded video loaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // Cleared again in onRewardedVideoAdClosed.
        adShowing = true;
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        Logger.logError("MainActivity  Reward video closed");
        adShowing = false;
        // The cancel event is logged only when getHeader().consumeLimitHit() returns true. Its
        // label is "watchvideo_cancel_" followed by the gender label of the current profile.
        if (getHeader().consumeLimitHit()) {
            Analytics.logWatchVideo(this, "watchvideo_cancel_"
                    + Analytics.getGenderLabel(getCurrentProfile().getGender()));
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Logger.logError("MainActivity  User rewarded with " + rewardItem.getType() + " amount = " + rewardItem.getAmount());
        CachedProfile profile = getCurrentProfile();
        // The amount added to the limit comes from the gender-based value in getState, not from
        // rewardItem. The item itself is only kept for getReward.
        getHeader().increaseLimit(getState().getWatchVideoReward(profile.getGender()));
        pendingReward = rewardItem;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Only logs the failure; nothing here loads the ad again.
        Logger.logError("MainActivity rewarded video failed to load = " + i);
    }

    /**
     * Called when the sync reports no profile errors. If the backend is not ready,
     * ACCOUNT_CREATED_ON_FB_LOGIN stays unset. onXmppStatus then performs the login on the next
     * ACTION_NOTIFY_SERVICE_RUNNING while the sync state is between 2 and 6.
     */
    private void completeSignUp() {
        String uuid = UserPrefs.getStringPreference(asContext(), UserPrefs.USER_UUID, null);
        Logger.assertTrue(uuid != null, "UUID can't be NULL:: FIXME");
        // The profile built from the stored sign-up preferences is saved before the branch, so it
        // is stored even when the login is put off.
        UserPrefs.saveProfile(this, FacebookSyncHelper.buildProfileFromPrefs(this));
        if (GooglePlayServiceIntegration.isInitialized()) {
            UserPrefs.setBooleanPreference(this, "ACCOUNT_CREATED_ON_FB_LOGIN", true);
            XmppServiceHandler.getInstance().sendLogin(uuid);
        } else {
            Logger.logInfo("MainActivity  Client backend instance not ready yet. Wait for it.");
        }
        // State 2 is written whether or not login was sent. queryProfilePictures then starts the
        // picture step of the sync.
        UserPrefs.setFacebookSyncState(this, 2);
        queryProfilePictures();
    }

    /**
     * Rebuilds a push message from the launch intent and hands it to the messaging service as a
     * string map. It runs only when the intent carries a "from" extra.
     */
    private void forwardPushFromLaunchIntent() {
        if (launchIntent != null) {
            Bundle extras = launchIntent.getExtras();
            if (extras != null
                    && extras.containsKey("from")) {
                // The push message body arrives split over numbered "SUN_" extras
                String data = "";
                // Parts are read from SUN_0 upward and reading stops at the first missing index.
                // SUN_0 = "ab" and SUN_1 = "cd" with no SUN_2 gives "abcd". SUN_0 and SUN_2
                // without SUN_1 gives only the text of SUN_0.
                int seq = 0;

                while (true) {
                    final String key = "SUN_" + seq;

                    String value = extras.getString(key);
                    if (value == null) {
                        break;
                    }
                    data += value;

                    seq++;
                }

                // With no SUN_0 part the body stays empty and nothing is forwarded.
                if (!data.isEmpty()) {
                    Map<String, String> extrasItem = new HashMap<>();

                    extrasItem.put("fcmbg", Boolean.toString(true));
                    extrasItem.put("MB", data);
                    extrasItem.put("cfr", extras.getString("from"));
                    // Bundle.getLong returns 0 when the sent-time extra is missing, so MTS then
                    // becomes "0".
                    extrasItem.put("MTS", String.valueOf(extras.getLong("google.sent_time")));
                    extrasItem.put("mid", extras.getString("google.message_id"));

                    XmppServiceHandler.getInstance().handleGcmMessage(extrasItem);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* initialise the singleton */
        ImageLoader.getInstance().initRequestManager(getApplicationContext());
        // Clears callbacks left on the shared loader singleton, since it can outlive an earlier
        // instance of this activity.
        ImageLoader.getInstance().clearCallbacks();

        // The gender preference migration runs before anything in this activity reads GENDER_PREF.
        migrateGenderPrefs(this);

        InterstitialAdManager.getInstance(getApplicationContext());
        AdColony.configure(this, null, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");

        // The listener is set before the first load, so load callbacks reach this activity.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        Logger.logVerbose("MainActivity  onCreate for MainActivity :: " + this);
        // The layout must be set before any findViewById below. setupToolbarSwitchers needs the
        // two TextSwitchers it contains.
        setContentView(R.layout.activity_main);

        final Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        setupToolbarSwitchers();
        appBarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);

        Analytics.getFirebaseAnalytics(this);
        checkForUpdate();

        //Disable chat specific views
        appBarLayout.setVisibility(View.GONE);
        findViewById(R.id.searchView).setVisibility(View.GONE);
        findViewById(R.id.toolbar_profile_view).setVisibility(View.GONE);

        // This receiver drives the sign-up state machine; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(fbSyncReceiver,
                new IntentFilter("FBSYNCHELPER_BROADCAST_EVENT_DATA"));
        // onLaunchComplete uses this helper to check for an invite.
        navigationHelper = new DeepLinkHelper(this, this);

        // The callback only stores the link and rewrites it. Delivery happens later, when
        // onStatusError calls broadcastDeepLink.
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData deferredLink) {
                if (deferredLink != null) {
                    Logger.logInfo("MainActivity Deferred Link url :: " + deferredLink.getTargetUri());
                    Logger.logInfo("MainActivity Deferred Link promocode :: " + deferredLink.getPromotionCode());
                    Logger.logInfo("MainActivity Deferred Link refer :: " + deferredLink.getRef());

                    deepLinkUri = deferredLink.getTargetUri();
                    appendUtmSource();
                }
            }
        });

        // Kept for handleIntentLaunch and for the link fallback in onStatusError.
        launchIntent = getIntent();

        if (findViewById(R.id.main_fragment_container) != null) {
            // On recreation the fragment manager has already restored the fragment, so the current
            // one is looked up rather than created. The pending-swap state saved in
            // onSaveInstanceState is read back as well.
            if (savedInstanceState != null) {
                profileEditShown = savedInstanceState.getBoolean("MAHAS");
                currentFragment = getSupportFragmentManager().
                        findFragmentById(R.id.main_fragment_container);
                commitPending = savedInstanceState.getBoolean("MAIEC", commitPending);
                pendingFragmentTag = savedInstanceState.getString("MANTF", pendingFragmentTag);
                errorCode = savedInstanceState.getInt("MALE", errorCode);
            } else {
                // A fresh start shows the main view only when the login state is 1 and the sync
                // state is 9. Any other pair, such as login 1 with sync 5 partway through, shows
                // the login screen.
                boolean isAuthenticated = UserPrefs.getFacebookLoginState(this) == 1;
                if (isAuthenticated) {
                    isAuthenticated = UserPrefs.getFacebookSyncState(getApplicationContext()) == 9;
                }
                Logger.logVerbose("MainActivity User is logged in = " + isAuthenticated);
                if(isAuthenticated) {
                    currentFragment = MainViewFragment.newInstance(null);
                } else {
                    currentFragment = SaLoginFragment.newInstance();
                    hideActionBar();
                }
            }

            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.main_fragment_container, currentFragment).
                    commit();

            // Also covers the restored case, where hideActionBar was not called above.
            if(currentFragment instanceof SaLoginFragment) {
                hideActionBar();
            }
        }

        // Both objects must exist before showLoginFragment or showMainFragment run, because those
        // methods use them without null checks.
        toolbarScroller = new DragTouchListener();
        snackbarManager = new SnackbarManager(this, this);

        // showLoginFragment removes this registration and showMainFragment adds it back.
        addSnackbarListener(toolbarScroller);
        toolbarScroller.setSwipeListener(this);

        NativeExpressAdView pullDownView = (NativeExpressAdView) findViewById(R.id.pull_down_below);
        // The pull-down native ad only logs failures; nothing retries the load.
        pullDownView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int reason) {
                Logger.logVerbose("MainActivity  Failed to load ad for #1, reason : " + reason);
                super.onAdFailedToLoad(reason);
            }
        });
        pullDownView.loadAd(buildAdRequest(true));
        // Does nothing when a restored errorCode is 4.
        startBackgroundService();
    }

    /**
     * Runs at most once per install. The migration flag defaults to true and is set to false at
     * the end, even when no preference was stored.
     */
    public static void migrateGenderPrefs(Context context) {
        final boolean migrationNeeded = UserPrefs.getBooleanPreference(context, UserPrefs.PREFERENCE_GENDER_MIGRATION, true);
        if (migrationNeeded) {
            // Old filter bits 0x1 and 0x2 map to the subscription bits 0x10 and 0x20
            final int prefs = UserPrefs.getIntPreference(context, "GENDER_PREF", 0);
            // Example: a stored 3 has both old bits and becomes 3 | 0x10 | 0x20 = 0x33. The old
            // bits stay set. A stored 0 is left as is.
            if (prefs != 0) {
                int newPrefs = UserPrefs.getIntPreference(context, "GENDER_PREF", 0);
                if ((prefs & 1) == 1) {
                    newPrefs |= 0x10;
                }

                if ((prefs & 2) == 2) {
                    newPrefs |= 0x20;
                }

                newPrefs |= UserPrefs.getIntPreference(context, "GENDER_PREF", 0);
                UserPrefs.setIntPreference(context, "GENDER_PREF", newPrefs);
            }

            UserPrefs.setBooleanPreference(context, UserPrefs.PREFERENCE_GENDER_MIGRATION, false);
        }
    }

    /**
     * Gives the name and detail switchers a factory for single-line, emoji-capable white text
     * views. The selected and focusable state is what lets the marquee ellipsize scroll long text.
     */
    private void setupToolbarSwitchers() {
        ((TextSwitcher)findViewById(R.id.toolbar_user_name)).setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new EmojiconTextView(new ContextThemeWrapper(asContext(), R.style.Subheading1B), null, 0);
                textView.setTextColor(ContextCompat.getColor(asContext(), R.color.TEXTWHITE));
                textView.setMaxLines(1);
                textView.setSingleLine(true);
                textView.setFocusable(true);
                textView.setSelected(true);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                return textView;
            }
        });

        ((TextSwitcher)findViewById(R.id.toolbar_user_detail)).setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // Same view as for the name, but in the smaller Body0C style.
                TextView textView = new EmojiconTextView(new ContextThemeWrapper(asContext(), R.style.Body0C), null, 0);
                textView.setTextColor(ContextCompat.getColor(asContext(), R.color.TEXTWHITE));
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setFocusable(true);
                textView.setSelected(true);
                textView.setSingleLine(true);
                return textView;
            }
        });
    }

    private void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.hide();
        }
        // Full screen goes with the login screen. showActionBar undoes both steps.
        getWindow().setFlags(fullscreenFlag, fullscreenFlag);
    }

    private void showActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.show();
        }
        getWindow().clearFlags(fullscreenFlag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logVerbose("MainActivity  onStart for MainActivity :: " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logVerbose("MainActivity  onStop for MainActivity :: " + this);
    }

    /**
     * Maps a fragment to the tag strings used by pendingFragmentTag. With null it falls back to
     * the fragment in the container. Anything else, including an empty container, gives "INVALID
     * STATE".
     */
    private String getFragmentName(Fragment fragment) {
        String fragName;
        if (fragment == null) {
            fragment = getSupportFragmentManager().
                    findFragmentById(R.id.main_fragment_container);
        }

        if (fragment instanceof MainViewFragment) {
            fragName = "MainViewFragment";
        } else if (fragment instanceof SaLoginFragment) {
            fragName = "LoginViewFragment";
        } else {
            fragName = "INVALID STATE";
        }
        return fragName;
    }

    /**
     * Restores the action bar and the toolbar scroller hooks. It then swaps in a new main view
     * unless that view is already current or the activity is finishing. Nothing is swapped when
     * the layout has no login_switcher.
     */
    private void showMainFragment() {
        showActionBar();
        toolbarScroller.setSwipeListener(this);
        addSnackbarListener(toolbarScroller);

        View switcher = findViewById(R.id.login_switcher);
        if(switcher != null) {
            switcher.setVisibility(View.INVISIBLE);

            if(!isFinishing() && !(getFragmentName(currentFragment).equals("MainViewFragment"))) {
                try {
                    MainViewFragment mainViewFragment =
                                MainViewFragment.newInstance(null);
                    getSupportFragmentManager().beginTransaction().
                            replace(R.id.main_fragment_container, mainViewFragment).commit();
                    // The old fragment is removed in a second transaction after the replace, and
                    // currentFragment is moved over only once both commits return.
                    getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                    currentFragment = mainViewFragment;
                } catch (IllegalStateException e) {
                    commitPending = true;
                    pendingFragmentTag = "MainViewFragment";
                }
            }
        }
    }

    /**
     * The loop re-reads the size on each pass, so a listener added during dispatch is also called
     * in the same pass.
     */
    void dispatchStateChanged(String action, boolean success, int error, boolean xmppFailure) {
        if (!listeners.isEmpty()) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onAction(action, success, error, xmppFailure);
            }
        }
    }

    @Override
    protected void onXmppStatus(String action, boolean success, int error, boolean xmppFailure) {
        // The sync state is read first. Dialog listeners then get every status before this method
        // reacts, and super runs last.
        int state = UserPrefs.getFacebookSyncState(getApplicationContext());
        dispatchStateChanged(action, success, error, xmppFailure);

        if (action.equals(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS)) {
            // Login failures are acted on only after sign-up finished (state 9); during sign-up
            // this method ignores them.
            if (state != 9) {
                return;
            }

            if (!success) {
                switch (error) {
                    // Error 4 resets the main view, returns to login and shows the sign-out
                    // reason. Through errorCode it also blocks startBackgroundService until
                    // onSessionReset.
                    case 4:
                        errorCode = error;
                        if(currentFragment instanceof MainViewFragment) {
                            ((MainViewFragment) currentFragment).onReset();
                        }
                        showLoginFragment();
                        handleSignOutReason(error);
                        break;

                    // Error 5 only resets the main view and stays on it. Other errors get no
                    // handling here.
                    case 5:
                        if(currentFragment instanceof MainViewFragment) {
                            ((MainViewFragment) currentFragment).onReset();
                        }
                        break;
                }
            }
        } else if (action.equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING)) {
            // Ads are turned off when both minimum counts are 0 or less, or when both pending
            // counts reach their minimum. With minimums 3 and 2, counts 3 and 2 turn ads off,
            // while 3 and 1 leave the setting as it was.
            if (getState().getMinAdRemoveInviteCountMale() <= 0 && getState().getMinAdRemoveInviteCountFemale() <= 0) {
                getState().setAdsEnabled(false);
            } else if (XmppServiceHandler.getPendingSyncFlags(this) >= getState().getMinAdRemoveInviteCountMale()
                    && XmppServiceHandler.getPendingUpdateFlags(this) >= getState().getMinAdRemoveInviteCountFemale()) {
                getState().setAdsEnabled(false);
            }

            // Deferred login from completeSignUp, for states 2 through 6 with no login sent yet
            // and a stored UUID. The flag is set before sendLogin, so a later service-running
            // status does not send the login again.
            if (state >= 2
                    && state < 7
                    && !UserPrefs.getBooleanPreference(this, "ACCOUNT_CREATED_ON_FB_LOGIN", false)) {
                final String uuid = UserPrefs.getStringPreference(asContext(), UserPrefs.USER_UUID, null);
                if (uuid != null) {
                    UserPrefs.setBooleanPreference(this, "ACCOUNT_CREATED_ON_FB_LOGIN", true);
                    Logger.logInfo("MainActivity  Performing login since we were not able to do it while Facebook Sync");
                    XmppServiceHandler.getInstance().sendLogin(uuid);
                }
            }

            // States 6 and 7 open the profile editor once: state 6 in edit mode and state 7 in
            // commit mode. The result comes back as request 26 in onActivityResult.
            if (state == 6
                    || state == 7) {
                if (!profileEditShown) {
                    profileEditShown = true;

                    Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
                    intent.putExtra("intent_data_user_profile_bundle", getCurrentProfile());
                    intent.putExtra("IS_SELF", true);

                    String launchMode = state == 6 ?
                            "_START_ACTIVITY_FOR_PROFILE_EDIT" : "_START_ACTIVITY_FOR_PROFILE_COMMIT";
                    intent.putExtra("_LAUNCH_MODE", launchMode);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(intent, 26);
                }
            } else if (state == 9
                    && UserPrefs.getFacebookLoginState(this) == 1) {
                // A finished sign-up asks for the main view on each service-running status;
                // showMainFragment does nothing when that view is already current.
                requestMainFragment();
            }
        } else if(action.equals(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE)) {
            // Account delete status: every branch below ends on the login screen.
            if(currentFragment instanceof MainViewFragment) {
                ((MainViewFragment) currentFragment).onReset();
            }

            if (!success || error != 0) {
                switch (error) {
                    // Errors 1 and 2 show login without a sign-out reason.
                    case 1:
                    case 2:
                        showLoginFragment();
                        break;

                    // Other errors show the reason and keep errorCode only when sign-up had
                    // finished (sync state 9).
                    default:
                        showLoginFragment();
                        if (UserPrefs.getFacebookSyncState(this) == 9) {
                            handleSignOutReason(error);
                            errorCode = error;
                        }
                        break;
                }
            } else {
                // Success with error 0 still shows the reason, passing 0.
                showLoginFragment();
                handleSignOutReason(error);
            }
        }
        super.onXmppStatus(action, success, error, xmppFailure);
    }

    @Override
    public void animateDim(final float targetPageOffset,
                              final boolean isSettling, final boolean isUp,
                              final boolean shouldHide) {
        ((MainViewFragment)currentFragment).animatePageTo(targetPageOffset,
                    isSettling, isUp, shouldHide);
    }

    @Override
    public void startLocationService() {
        super.startLocationService();
    }

    @Override
    public void onLaunchComplete() {
        // Launch extras are handled before the invite check.
        handleIntentLaunch();
        navigationHelper.checkInvite(false);
    }

    @Override
    public void startBackgroundService() {
        // Only error 4 blocks the start; every other errorCode value lets the service start.
        if(errorCode != 4)
            super.startBackgroundService();
    }

    @Override
    public void onSessionReset() {
        // Stops the integration service and clears the error, so startBackgroundService works
        // again, then shows the main view.
        stopIntegrationService();
        errorCode = 0;
        requestMainFragment();
    }

    @Override
    public void requestMainFragment() {
        showMainFragment();
    }

    /**
     * Returns false when login is already current, after enabling its button again. It returns
     * true otherwise, including when the swap is put off.
     */
    private boolean showLoginFragment() {
        boolean backButtonEnabled = true;
        toolbarScroller.clearListener();
        removeSnackbarListener(toolbarScroller);
        // Clears every snackbar listener, not only the scroller, and dismisses the snackbar on
        // screen. showMainFragment adds back only the scroller.
        snackbarListeners.clear();
        snackbarManager.dismissCurrent();
        // Resetting the guard lets a new sign-up open the profile editor again.
        profileEditShown = false;

        //Disable chat specific views
        appBarLayout.setVisibility(View.GONE);
        findViewById(R.id.searchView).setVisibility(View.GONE);
        findViewById(R.id.toolbar_profile_view).setVisibility(View.GONE);

        if(getFragmentName(currentFragment).equals("LoginViewFragment")) {
            ((SaLoginFragment) currentFragment).enableLoginButton();
            backButtonEnabled = false;
        } else {
            // Dialog listeners are told with the action "NTPSLV" before the swap.
            dispatchStateChanged("NTPSLV", false, 0, false);
            SaLoginFragment loginViewFragment = SaLoginFragment.newInstance();
            try {
                getSupportFragmentManager().beginTransaction().
                        replace(R.id.main_fragment_container, loginViewFragment).commit();
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                currentFragment = null;
                currentFragment = loginViewFragment;
                hideActionBar();
            } catch (IllegalStateException e) {
                // Same deferral as in showMainFragment; onResume replays it.
                commitPending = true;
                pendingFragmentTag = "LoginViewFragment";
            }
        }
        return backButtonEnabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logVerbose("MainActivity  onResume for MainActivity :: " + this);
        // Replays a swap that threw while state was saved. The flag is cleared first, because the
        // replay can throw again and set it anew.
        if(commitPending) {
            commitPending = false;
            if(pendingFragmentTag.equals("LoginViewFragment")) {
                showLoginFragment();
            } else if(pendingFragmentTag.equals("MainViewFragment")) {
                showMainFragment();
            }
        }

        // Launch extras are handled only once Play services are initialized. The intent is then
        // cleared, so the same launch is not handled again on a later resume. A link (data or app
        // link) is kept for the invite result, whose onStatusError reads and clears it.
        if(GooglePlayServiceIntegration.isInitialized()) {
            handleIntentLaunch();
            if (launchIntent != null && launchIntent.getData() == null && bolts.AppLinks.getTargetUrl(launchIntent) == null)
                launchIntent = null;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logVerbose("MainActivity  onDestroy for MainActivity :: " + this);
        // AsyncTask.cancel(true) may interrupt the thread running the task.
        if (profileTask != null) {
            profileTask.cancel(true);
        }

        profileTask = null;

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fbSyncReceiver);
        if(snackbarManager != null) {
            snackbarManager.dismissCurrent();
            snackbarManager.cancelPending();
        }

        // Dismisses and cancels pending snackbars before dropping the manager, and clears the
        // callbacks so none outlive this activity.
        snackbarManager = null;
        snackbarCallbacks.clear();
        snackbarListeners.clear();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logVerbose("MainActivity  onSaveInstance state for MainActivity :: " + this);
        // These keys mirror the ones onCreate reads back. The fragment itself is restored by the
        // fragment manager, not from these keys.
        outState.putBoolean("MAIEC", commitPending);
        outState.putString("MANTF", pendingFragmentTag);
        outState.putInt("MALE", errorCode);
        outState.putBoolean("MAHAS", profileEditShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDataChanged(final int value) {
        super.onDataChanged(value);
    }

    @Override
    public void addDialogListener(ChatContracts.DialogListener listener) {
        // Duplicates are allowed; removeDialogListener removes only one entry per call.
        listeners.add(listener);
    }

    @Override
    public void removeDialogListener(ChatContracts.DialogListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStatusChanged(int status) {
        // Only status 7 is stored here. Any status other than 3 leads to onLoadingChanged(false),
        // which this class leaves empty.
        switch (status) {
            case 7:
                navigationState = status;
                break;
        }

        if (status != 3) {
            onLoadingChanged(false);
        }
    }

    @Override
    public void onLoadingChanged(boolean isMatching) {

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle extras) {
        // Every result code is stored as navigationState, not only 7, before onStatusChanged sees
        // it. The result then goes on to the main view.
        navigationState = resultCode;
        onStatusChanged(navigationState);

        if (currentFragment instanceof MainViewFragment) {
            ((MainViewFragment) currentFragment).onFragmentResult(requestCode, resultCode, extras);
        }
    }

    @Override
    public int getNavigationState() {
        return navigationState;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 26 is the profile editor started from onXmppStatus: OK starts the background
            // service and cancel finishes this activity. Other result codes are ignored.
            case 26:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        startBackgroundService();
                        break;

                    case Activity.RESULT_CANCELED:
                        finish();
                        break;
                }
                break;

            // Request 27 works the same way, and on OK it also resets the editor guard.
            case 27:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        profileEditShown = false;
                        startBackgroundService();
                        break;

                    case Activity.RESULT_CANCELED:
                        finish();
                        break;
                }
                break;

            // Request 28 only logs the outcome of a share.
            case 28:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Logger.logVerbose("MainActivity  Share succeeded");
                        break;

                    case Activity.RESULT_CANCELED:
                        Logger.logVerbose("MainActivity  Share failed");
                        break;

                    default:
                        Logger.logVerbose("MainActivity  Share error");
                        break;
                }
                break;

            // Request 563 turns a result from the current page into a navigation action. Code 11
            // gives 7, or 3 on the discovery page; code 12 gives 3; any other code does nothing.
            case 563:
                final Fragment fragment = getCurrentPage();
                if (fragment != null) {
                    final boolean isSocialFragment = fragment instanceof SocialDiscoveryFragment;
                    int action = -1;
                    switch (resultCode) {
                        case 11:
                            action = !isSocialFragment ? 7 : 3;
                            break;

                        case 12:
                            action = 3;
                            break;
                    }
                    if (action != -1) {
                        // data must carry the profile whenever an action was chosen, because the
                        // profile is read without a null check.
                        final CachedProfile profile = data.getParcelableExtra("intent_data_user_profile_bundle");
                        final Bundle args = new Bundle();
                        args.putParcelable("intent_data_user_profile_bundle", profile);
                        args.putInt("ACTION", resultCode);
                        final int minAge = UserPrefs.getIntPreference(this, "MIN_AGE", 18);
                        // MAX_AGE is added to MIN_AGE, so with the defaults 18 and 81 the accepted
                        // range is 18 to 99.
                        final int maxAge = UserPrefs.getIntPreference(this, "MAX_AGE", 81) + minAge;
                        // The mask keeps only the upper gender bits. Before migration the default
                        // 3 masks to 0; after it, the default 48 (0x30) passes through unchanged.
                        final int genderFlags = getGenderPrefFlags() & 0xf0;
                        final int gender = ProfileUtils.genderFlags(profile.getGender());
                        final boolean inRange = ProfileUtils.isInRangeWithFlag(profile.getAge(), minAge, maxAge, gender, genderFlags);
                        // The start view is 0 for a fully enabled profile, otherwise 1 when age
                        // and gender match the stored filter, and otherwise 2. The same value goes
                        // under both keys.
                        final int startView = profile.isFullyEnabled() ? 0 : (inRange ? 1 : 2);
                        args.putInt("INTENT_DATA_CHAT_LAUNCH_FROM", startView);
                        args.putInt("INTENT_DATA_CHAT_START_VIEW", startView);
                        // Request code 0 is passed, and onFragmentResult stores the action as
                        // navigationState.
                        onFragmentResult(0, action, args);
                    }
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is only stored here; it is handled at the next onResume or onLaunchComplete.
        launchIntent = intent;
    }

    void handleIntentLaunch() {
        // Needs the LAUNCHED_FROM_NOTIFICATION extra both present and true.
        if (launchIntent != null && launchIntent.hasExtra("LAUNCHED_FROM_NOTIFICATION")) {
            final boolean isNotificationLaunch = launchIntent.
                    getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false);
            Logger.logInfo("MainActivity  Notification launch : " + isNotificationLaunch + " type = "
            + launchIntent.getIntExtra("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", 0));
            if (isNotificationLaunch) {
                // Notification extras are forwarded only when the main fragment is current.
                // forwardPushFromLaunchIntent below runs in every case.
                if (currentFragment instanceof MainViewFragment) {
                    // Missing bundles are passed on as null, and a missing type defaults to 0.
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("LAUNCHED_FROM_NOTIFICATION", launchIntent.
                            getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false));

                    bundle.putInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE",
                            launchIntent.getIntExtra("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", 0));

                    bundle.putBundle("intent_data_chat_view_args", launchIntent.
                            getBundleExtra("intent_data_chat_view_args"));

                    bundle.putBundle("INTENT_DATA_NOTIFICATION_ARGS", launchIntent.
                            getBundleExtra("INTENT_DATA_NOTIFICATION_ARGS"));
                    ((MainViewFragment)currentFragment).handleLaunchNotification(bundle);
                }
            }
        }
        forwardPushFromLaunchIntent();
    }

    @Override
    public void onBackPressed() {
        boolean backHandlerUsed = false;
        // While the app bar is not fully collapsed, back only collapses it with animation.
        if (appBarLayout != null && isActive()) {
            appBarLayout.setExpanded(false, true);
        } else {
            if (navigationState == 7) {
                navigationState = 0;
            }
            // On the main view, a Checkable given through setCheckable that reports enabled takes
            // the press. With none set, or on the login screen, the default back behaviour runs.
            if (currentFragment != null &&
                    !(currentFragment instanceof SaLoginFragment)) {
                backHandlerUsed = backPressHandler != null ?
                        backPressHandler.isEnabled() : backHandlerUsed;
            }

            if(!backHandlerUsed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onRemoteConfigFetched(boolean visible) {
        // Only the login screen reacts to the fetched config.
        if(currentFragment instanceof SaLoginFragment) {
            ((SaLoginFragment) currentFragment).setOtherOptionsVisible(visible);
        }
    }

    @Override
    protected void onUpdateVersionFound(String newVersion) {
        // Shown only on the main view. The snackbar with id 3 is built once with a 10000 ms
        // duration, later versions only change its text, and its action opens the update URL from
        // getState.
        if (currentFragment instanceof MainViewFragment) {
            Logger.logVerbose("Snackbar :: showing version snackbar");
            // Set before showing, so canSelect(3) answers true even before onPositionChanged
            // reports.
            snackbarVisible = true;
            Snackbar snackbar;
            if (null == (snackbar = snackbarManager.
                    getSnackbar(3))) {
                snackbar = Snackbar.make(findViewById(R.id.main),
                        getString(R.string.update_available_snackbar_msg, newVersion),
                        10000);

                snackbar.setAction(R.string.app_update_critical_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUrl(getState().getAppUpdateUrl());
                    }
                });
                snackbarManager.register(3, snackbar, false);
            } else {
                snackbar.setText(getString(R.string.update_available_snackbar_msg, newVersion));
            }
            snackbarManager.showSnackbar(3);
        }

    }

    @Override
    public void onFailure(String source) {

    }

    @Override
    public void onDeepLinkReceived(String url, boolean firstLaunch) {
        // The link is used as given, without the utm rewrite. launchIntent is cleared so onResume
        // and onStatusError do not handle the same launch again.
        deepLinkUri = Uri.parse(url);
        deepLinkFirstLaunch = firstLaunch;
        Logger.assertTrue(deepLinkUri != null, "Success Reported with invalid deeplink url : " + url);
        broadcastDeepLink(firstLaunch);
        launchIntent = null;
    }

    @Override
    public void onStatusError(Status status) {
        // Fallback link source: an app link target in the launch intent wins over its plain data
        // URI, and either one is rewritten by appendUtmSource. With neither, a deferred link
        // stored earlier may still be sent below.
        if (launchIntent != null) {
            deepLinkUri = bolts.AppLinks.getTargetUrl(launchIntent);
            if (deepLinkUri != null) {
                appendUtmSource();
            } else {
                deepLinkUri = launchIntent.getData();
                if (deepLinkUri != null) {
                    appendUtmSource();
                }
            }
        }
        if (deepLinkUri != null) {
            broadcastDeepLink(deepLinkFirstLaunch);
        }
        launchIntent = null;
    }

    /**
     * When the link has a "link" query parameter, it is replaced by that inner URI with the outer
     * utm_source appended. For example, an outer link carrying link=X and utm_source=S becomes X
     * with utm_source=S added. Without "link" the URI is unchanged. deepLinkUri must be non-null
     * on entry.
     */
    private void appendUtmSource() {
        final String utmSource = deepLinkUri.getQueryParameter("utm_source");
        final String redirectString = deepLinkUri.getQueryParameter("link");
        if (redirectString != null) {
            deepLinkUri = Uri.parse(redirectString).buildUpon()
                    .appendQueryParameter("utm_source", utmSource)
                    .build();
        }
    }

    private void broadcastDeepLink(boolean firstLaunch) {
        Logger.logVerbose("MainActivity  Notifying deep link launch with url ::: "
                + deepLinkUri + " is new user = " + firstLaunch);
        // Delivered only while the main view is current, as a local broadcast. Otherwise
        // deepLinkUri stays set for a later call.
        if (currentFragment instanceof MainViewFragment) {
            Analytics.logShareLink(this, deepLinkUri);
            Intent intent = new Intent("notify_new_target_url_received");
            intent.putExtra("extra_notify_new_target_url", deepLinkUri);
            intent.putExtra("extra_notify_new_target_url_first_launch", firstLaunch);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            deepLinkUri = null;
        }

    }

    @Override
    public void setUnreadMenuVisibility(int which, boolean visible) {
        optionsMenuEnabled = visible;
        supportInvalidateOptionsMenu();
        if (currentFragment instanceof MainViewFragment) {
            ((MainViewFragment)currentFragment).onMenuVisibilityChanged(which, visible);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu shows only when this flag and the superclass both allow it; tinting runs either
        // way.
        final boolean visible = optionsMenuEnabled && super.onPrepareOptionsMenu(menu);
        MenuTinter.tintMenu(menu, ContextCompat.getColor(this, R.color.ToolbarMenuColor));
        return visible;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        int id = item.getItemId();

        // The home arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void updateToolbarProfile(CachedProfile profile, UserMarker marker) {
        if (!isFinishing()) {
            // With only a marker, the profile comes from preferences for the user's own marker and
            // from the marker cache otherwise. The assert checks that both ids match.
            if (marker != null && profile == null) {
                if (marker.isSelf()) {
                    profile = UserPrefs.createProfile(marker.getId(), this);
                } else {
                    profile = getUserProfile(marker.getId());
                }
                Logger.assertTrue(profile.getUserId().equals(marker.getId()),
                        "FIXME ::: Profile UUID doesn't matches with User UUID " + profile.getUserId() + " user = " + marker.getId());
            }

            final View toolbarProfileView = findViewById(R.id.toolbar_profile_view);
            // A non-null profile swaps the plain toolbar for the profile view; null shows the
            // plain toolbar again.
            final boolean isVisible = profile != null;

            findViewById(R.id.toolbar_view).setVisibility(isVisible ? View.GONE : View.VISIBLE);
            toolbarProfileView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            final ProfileHeaderController headerController = getUserHeader();
            if (headerController != null && currentFragment instanceof MainViewFragment) {
                final MainViewFragment parent = ((MainViewFragment) currentFragment);
                final View profileView = toolbarProfileView.findViewById(R.id.conversation_image);

                // On page 0 the home arrow shows and tapping the avatar acts as back. On other
                // pages the arrow is hidden and the avatar is not clickable.
                if (parent.getCurrentPageIndex() == 0) {
                    toolbarProfileView.findViewById(android.R.id.home).setVisibility(View.VISIBLE);
                    toolbarProfileView.findViewById(android.R.id.home).setAlpha(1.0f);
                    profileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                } else {
                    toolbarProfileView.findViewById(android.R.id.home).setVisibility(View.GONE);
                    profileView.setOnClickListener(null);
                    profileView.setClickable(false);
                }

                if (profile != null) {
                    boolean selfView = false;
                    // When a marker is given, its gender replaces the flags derived from the
                    // profile.
                    int colorSelector = ProfileUtils.genderFlags(profile.getGender());
                    if (marker != null) {
                        selfView = marker.isSelf();
                        colorSelector = marker.getGender();
                    }
                    headerController.bindUser(profile.getUserId(), selfView, colorSelector, profile);
                }
            }
        }
    }

    @Override
    public ProfileHeaderController getUserHeader() {
        // Created on first use and then reused.
        if (userHeader == null) {
            userHeader = new ProfileHeaderController(this);
        }
        return userHeader;
    }

    @Override
    public void startDeepLinkHandling() {
        // Collapses the app bar with animation.
        appBarLayout.setExpanded(false, true);
    }

    @Override
    public void addUser(UserMarker user) {
        // An entry with the same id replaces the earlier one.
        userCache.put(user.getId(), user);
    }

    @Override
    public UserMarker getUser(String key) {
        return userCache.get(key);
    }

    @Override
    public HashMap<String, UserMarker> getUsers() {
        // Returns the live map, so changes by the caller affect the cache.
        return userCache;
    }

    @Override
    public void removeUser(String key) {
        final UserMarker user = userCache.remove(key);
        if (user != null) {
            user.clearMarker(true);
        }
    }

    @Override
    public CachedProfile getUserProfile(String key) {
        final UserMarker user = userCache.get(key);
        CachedProfile profile = null;

        if (user != null) {
            final LocationsInfo information = user.getUser();
            profileItems.clear();
            final int tags = information.getHeadSize();
            final boolean male = (tags & 1) == 1;
            final boolean female = (tags & 2) == 2;
            CachedProfile.parseItems(profileItems, information.getProfilePhotosJson(), true);
            profile = new CachedProfile();
            profile.update(information.getJid(), true, information.isVerifiedUser() ?
                            3 : 0, information.isHidden(), 0L)
                    .populate(information.getJid(), information.getFirstName(),
                            information.getLastName(), information.getEntityId(),
                            information.getOrganization(), information.getWorkExperience(),
                            null, information.getGender(),
                            information.getBirthday(), information.getRelationship(), information.getUserLocation(),
                            information.getAboutMe(), false,
                            information.isVerifiedUser(), male, female,
                            information.getAgeFrom(), information.getAgeTo(), information.getCreationTime(), profileItems);
        }
        return profile;
    }

    @Override
    public void registerSnackbar(int id, Snackbar snackbar, boolean sticky, ChatContracts.ValueListener callback) {
        // A new callback replaces any earlier one for the same id.
        snackbarManager.register(id, snackbar, sticky);
        snackbarCallbacks.remove(id);
        snackbarCallbacks.put(id, callback);
    }

    @Override
    public boolean canSelect(int id) {
        boolean visible;
        switch (id) {
            case 3:
                visible = snackbarVisible;
                break;

            default:
                final ChatContracts.ValueListener callback = snackbarCallbacks.get(id);
                visible = callback != null ? callback.canSelect(id) : false;
                break;
        }
        return visible;
    }

    @Override
    public void onPositionChanged(int id, int event) {
        // Only id 3 is tracked: events 1 and 4 mean visible, every other event means hidden.
        if (id == 3) {
            snackbarVisible = event == 1 || event == 4;
        }
    }

    @Override
    public void hideSnackbars() {
        snackbarManager.dismissCurrent();
    }

    @Override
    public void requestSnackbar(int id) {
        Logger.logVerbose("Snackbar :: requesting snackbar :: " + id);
        snackbarManager.showSnackbar(id);
    }

    @Override
    public void unregisterSnackbarCallback(int id) {
        snackbarCallbacks.remove(id);
    }

    @Override
    public void setPanelView(int which, View view) {
        // 1 selects the first view; any other value, 0 or 2 alike, selects the second.
        if (which == 1) {
            toolbarScroller.setFirstView(view);
        } else {
            toolbarScroller.setSecondView(view);
        }
    }

    @Override
    public void setTouchListener(int which, View.OnTouchListener listener) {
        if (which == 1) {
            toolbarScroller.addFirstTouchListener(listener);
        } else {
            toolbarScroller.addSecondTouchListener(listener);
        }
    }

    @Override
    public void setDragOffset(float offset) {
        // The cast truncates toward zero: 12.7 becomes 12 and -12.7 becomes -12.
        toolbarScroller.resetBottomMargin((int) offset);
    }

    @Override
    public void addSnackbarListener(SnackbarManager.SnackbarListener listener) {
        // Keeps the list free of duplicates, so each listener hears each event once.
        if (!snackbarListeners.contains(listener)) {
            snackbarListeners.add(listener);
        }
    }

    @Override
    public void removeSnackbarListener(SnackbarManager.SnackbarListener listener) {
        snackbarListeners.remove(listener);
    }

    @Override
    public void onSnackbarShown(View view) {
        // The view is stored before the listeners run, so getSnackbarView returns it while they
        // handle the event.
        snackbarView = view;
        for (SnackbarManager.SnackbarListener listener : snackbarListeners) {
            listener.onSnackbarShown(view);
        }
    }

    @Override
    public void onSnackbarDismissed(View view) {
        for (SnackbarManager.SnackbarListener listener : snackbarListeners) {
            listener.onSnackbarDismissed(view);
        }
        // Cleared only after every listener has seen the dismissed view.
        snackbarView = null;
    }

    @Override
    public View getSnackbarView() {
        return snackbarView;
    }

    @Override
    public int getPageIndex() {
        // Outside the main view the index comes from the superclass.
        return currentFragment != null && currentFragment instanceof MainViewFragment
                ? ((MainViewFragment) currentFragment).getCurrentPageIndex() : super.getPageIndex();
    }

    @Override
    public CachedProfile getCurrentProfile() {
        return super.getCurrentProfile();
    }

    @Override
    public RewardedVideoAd getRewardedVideoAd() {
        return rewardedVideoAd;
    }

    int unreadNearbyCount = 0;
    int unreadFriendsCount = 0;

    @Override
    public void setUnreadNearbyCount(int value) {
        ((TextView)findViewById(R.id.unread_nearby)).setText(String.valueOf(value));
        View target = findViewById(R.id.unread_nearby_container);
        if (value > 0) {
            if (unreadNearbyCount == 0 || unreadNearbyCount != value) {
                unreadNearbyCount = value;
                showBadge(target);
            }
        } else {
            unreadNearbyCount = 0;
            hideBadge(target);
        }
    }

    @Override
    public void setUnreadFriendsCount(int value) {
        ((TextView)findViewById(R.id.unread_friends)).setText(String.valueOf(value));
        View target = findViewById(R.id.unread_friends_container);
        if (value > 0) {
            if (unreadFriendsCount == 0 || unreadFriendsCount != value) {
                unreadFriendsCount = value;
                showBadge(target);
            }
        } else {
            unreadFriendsCount = 0;
            hideBadge(target);
        }
    }


    /**
     * A badge already on screen drops 50 pixels into place with a bounce over 500 ms. A hidden one
     * is made visible as its animation starts and scales back to full size over 300 ms, undoing
     * the zero scale left by hideBadge.
     */
    private void showBadge(final View tar) {
        if (tar.getVisibility() == View.VISIBLE) {
            final ObjectAnimator animation = ObjectAnimator.ofFloat(tar, "translationY", -50, 0);
            animation.setDuration(500L);
            animation.setInterpolator(new BounceInterpolator());
            animation.start();
        } else {
            ViewCompat.animate(tar).setListener(new ViewPropertyAnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(View v) {
                    v.setVisibility(View.VISIBLE);
                }

            }).scaleX(1.0f).scaleY(1.0f).setDuration(300L).start();
        }
    }

    /**
     * Does nothing when the badge is already gone. Otherwise the badge shrinks to zero over 300 ms
     * and is set to GONE when the animation ends.
     */
    private void hideBadge(final View tar) {
        if (tar.getVisibility() != View.GONE) {
            ViewCompat.animate(tar).setListener(new ViewPropertyAnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(View v) {
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(View v) {
                    v.setVisibility(View.GONE);
                }

            }).scaleX(0.0f).scaleY(0.0f).setDuration(300L).start();
        }
    }

    /**
     * Held for the ad controller through getInfo and updateInfo.
     */
    ChatContracts.AdController.MessageRecord currentAction;

    @Override
    public ChatContracts.AdController.MessageRecord getInfo() {
        return currentAction;
    }

    @Override
    public void updateInfo(ChatContracts.AdController.MessageRecord inf) {
        currentAction = inf;
    }

    @Override
    public RewardItem getReward() {
        // Hands out the reward once; a second call returns null until onRewarded runs again.
        final RewardItem item = pendingReward;
        pendingReward = null;
        return item;
    }

    /**
     * True while the rewarded video is on screen, so no interstitial is shown over it.
     */
    @Override
    public boolean isAdShowing() {
        return adShowing;
    }

    @Override
    public MapHandler getMapHandler() {
        // Null unless the main view is current and has a profile page.
        if (currentFragment instanceof MainViewFragment) {
            final SocialDiscoveryFragment fragment = ((MainViewFragment)currentFragment).getProfileFragment();
            if (fragment != null) {
                return fragment.getMapController();
            }
        }
        return null;
    }

    @Override
    public MessageLimiter getHeader() {
        // Created on first use and then reused.
        if (rewardHelper == null) {
            rewardHelper = new MessageLimiter(this);
        }
        return rewardHelper;
    }

    @Override
    public Fragment getCurrentPage() {
        // Null unless the main view is current.
        return currentFragment instanceof MainViewFragment ?
                ((MainViewFragment)currentFragment).getCurrentPage() : null;
    }

    private AppBarLayout appBarLayout;
    private DragTouchListener toolbarScroller;
    private ProfileHeaderController userHeader;
    private SnackbarManager snackbarManager;
    private ArrayList<SnackbarManager.SnackbarListener> snackbarListeners = new ArrayList<>(1);
    /**
     * Set by setCheckable and consulted by onBackPressed.
     */
    private ChatContracts.Checkable backPressHandler = null;

    @Override
    public boolean isActive() {
        // False only when the bar's offset equals its full scroll range, that is, fully collapsed.
        // With range 200, y -200 gives 1 and false, while y -50 gives 0.25 and true.
        final int totalScrollRange = appBarLayout.getTotalScrollRange();
        return Math.abs(appBarLayout.getY()) / totalScrollRange != 1f;
    }

    @Override
    public void setCheckable(ChatContracts.Checkable handler) {
        backPressHandler = handler;
    }

    private int getGenderPrefFlags() {
        // The default depends on the migration flag: 3 (the old bits 0x1 and 0x2) before it, 48
        // (0x30, the new bits) after.
        final boolean migrationNeeded = UserPrefs.getBooleanPreference(this, UserPrefs.PREFERENCE_GENDER_MIGRATION, true);
        return migrationNeeded ? UserPrefs.getIntPreference(this, "GENDER_PREF", 3)
               : UserPrefs.getIntPreference(this, "GENDER_PREF", 48);

    }

    /**
     * Sync events arrive as a type plus an optional string and are ignored once the activity is
     * finishing. Events 0, 1, 3, 4 and 8 return to login. Event 2 continues with the step for the
     * stored sync state, event 5 checks the profile error bits, and events 6, 7, 10, 11 and 12
     * start the next step.
     */
    private WakefulBroadcastReceiver fbSyncReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                String action = intent.getAction();
                Logger.logVerbose("MainActivity  broadcast received " + action);
                if (action.equals("FBSYNCHELPER_BROADCAST_EVENT_DATA")) {
                    int event = intent.getIntExtra("FBSYNCHELPER_BROADCAST_EVENT_TYPE", 0);
                    final String data = intent.getStringExtra("FBSYNCHELPER_BROADCAST_EVENT_DATA");
                    switch (event) {
                        case 0:
                        case 3:
                        case 4:
                            Logger.logVerbose("MainActivity  Facebook login error code for showing login fragment = " + event);
                            showLoginFragment();
                            break;

                        case 1:
                            Logger.logError("MainActivity  FACEBOOK_LOGIN_ERROR ");
                            showLoginFragment();
                            break;

                        case 2:
                            // Non-null data marks first-time setup. The stored sync state then
                            // picks the next step: 1 or 11 fetch profile data, 2 fetches pictures,
                            // 4 the album, 5 starts the picture download, 6 and 7 the background
                            // service, and 9 shows the main view.
                            final int state = UserPrefs.getFacebookSyncState(getApplicationContext());
                            if (data != null) {
                                UserPrefs.setBooleanPreference(asContext(), "preference_first_time_user_setup", true);
                            }
                            Logger.logVerbose("MainActivity  facebook login success, current state = " + state);
                            if(currentFragment instanceof SaLoginFragment) {
                                ((SaLoginFragment) currentFragment).disableLoginButton();
                            }
                            switch (state) {
                                case 1:
                                case 11:
                                    Logger.logVerbose("MainActivity Getting facebook profile data");
                                    // Clearing the flag lets the deferred-login check in
                                    // onXmppStatus apply again to this sign-up.
                                    UserPrefs.setBooleanPreference(MainActivity.this, "ACCOUNT_CREATED_ON_FB_LOGIN", false);
                                    queryProfileData();
                                    break;

                                case 2:
                                    queryProfilePictures();
                                    break;

                                case 4:
                                    queryProfileAlbum();
                                    break;

                                case 5:
                                    startProfilePictureDownload();
                                    break;

                                case 6:
                                    startBackgroundService();
                                    break;

                                case 7:
                                    startBackgroundService();
                                    break;

                                case 9:
                                    requestMainFragment();
                                    // Kept in profileTask so onDestroy can cancel it.
                                    profileTask = new FacebookSyncTask(asContext()).execute();
                                    break;
                            }
                            break;

                        case 5:
                            if(currentFragment instanceof SaLoginFragment) {
                                ((SaLoginFragment) currentFragment).disableLoginButton();
                            }
                            // data must hold a decimal integer. A value of 0 means no profile
                            // errors and completes sign-up.
                            final int imageErrors = Integer.parseInt(data);
                            if (imageErrors != 0) {
                                Logger.logVerbose("MainActivity Facebook Error === " + imageErrors);
                                int messageId = 0;

                                // Only the first matching bit counts, in the order 8, 4, 2, then
                                // the log-only bits. For example, 0x0C shows only the
                                // missing-gender message. Only bits 8, 4 and 2 set messageId. The
                                // others just log, leave the user on the current screen and skip
                                // completeSignUp.
                                if ((imageErrors & 8) != 0) {
                                    messageId = R.string.missing_gender_message;
                                } else if ((imageErrors & 4) != 0) {
                                    messageId = R.string.missing_bday_message;
                                } else if ((imageErrors & 2) != 0) {
                                    messageId = R.string.missing_lastname_message;
                                } else if ((imageErrors & 0x10) != 0) {
                                    Logger.logError("MainActivity  Failed to get profile profile picture from facebook");
                                } else if ((imageErrors & 0x100) != 0) {
                                    Logger.logError("MainActivity  Failed to get profile picture album from facebook");
                                } else if ((imageErrors & 0x200) != 0) {
                                    Logger.logError("MainActivity  Failed to get profile picture url from facebook ");
                                } else if ((imageErrors & 0x800) != 0) {
                                    Logger.logError("MainActivity  Failed to get relationship stats from facebook ");
                                } else if ((imageErrors & 0x1000) != 0) {
                                    Logger.logError("MainActivity  Failed to get verified stats from facebook ");
                                }

                                if (messageId != 0) {
                                    // A missing-field error wipes user data, shows a notice that
                                    // cannot be cancelled and returns to login.
                                    final AppHelper appHelper = AppHelper.getInstance(asContext());
                                    appHelper.clearUserData(true);
                                    new AlertDialog.Builder(asContext()).setTitle(R.string.general_failure_message_title).
                                            setMessage(messageId).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                    showLoginFragment();
                                }
                            } else {
                                completeSignUp();
                            }
                            break;

                        case 6:
                        case 12:
                            // Each step event keeps the login button disabled while the next step
                            // runs.
                            if(currentFragment instanceof SaLoginFragment) {
                                ((SaLoginFragment) currentFragment).disableLoginButton();
                            }
                            startProfilePictureDownload();
                            break;

                        case 7:
                            if(currentFragment instanceof SaLoginFragment) {
                                ((SaLoginFragment) currentFragment).disableLoginButton();
                            }
                            queryProfileAlbum();
                            break;

                        case 8:
                            if(currentFragment instanceof SaLoginFragment) {
                                ((SaLoginFragment) currentFragment).disableLoginButton();
                            }
                            // A failed picture URL download ends sign-up and returns to login.
                            Logger.logError("MainActivity  FACEBOOK_PROFILE_PICS_URL_DOWNLOAD_FAILED ");
                            showLoginFragment();
                            break;

                        case 10:
                            if(currentFragment instanceof SaLoginFragment) {
                                ((SaLoginFragment) currentFragment).disableLoginButton();
                            }
                            // Event 10 starts the background service directly.
                            startBackgroundService();
                            break;

                        case 11:
                            if(currentFragment instanceof SaLoginFragment) {
                                ((SaLoginFragment) currentFragment).disableLoginButton();
                            }
                            Logger.logError("MainActivity  FACEBOOK_PROFILE_NO_PHOTOS_PERMISSION, or  we need to ask user to complete his profile");
                            Logger.logVerbose("MainActivity  starting background service so that user can choose photos.");
                            // Event 11 also starts the background service rather than returning to
                            // login.
                            startBackgroundService();
                            break;
                    }
                }
            }
        }
    };
}
