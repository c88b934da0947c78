/*
 * Hosts a two-page pager. Page 0 is the chat list and page 1 is the discovery/map page, and while
 * the user swipes, the toolbar colour and the title logo/text follow the pager's scroll offset.
 * The adapter is built in onViewCreated from the launch arguments, but only on a fresh start.
 * Later notification launches go through handleLaunchNotification to hostCallbacks and come back
 * as request codes in onFragmentResult, which picks the page. Page events and reset/menu events
 * are forwarded to the child fragments. Both broadcast receivers are live only between onStart and
 * onStop.
 */
package com.ui.components.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.talmetec.Analytics;
import com.ui.SettingsActivity;
import com.ui.components.CustomViewPager;
import com.ui.components.adapters.DiscoveryPagerAdapter;
import com.ui.map.UserMarker;
import com.util.AesCrypto;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

/**
 * Acts as its own pager's page-change listener; it is added in onCreateView, before the adapter
 * exists.
 */
public class MainViewFragment extends UiBaseFragment implements ViewPager.OnPageChangeListener {
    private CustomViewPager pager = null;
    private View titleLogo = null;
    private View profileView = null;
    private TextView titleText = null;
    private DiscoveryPagerAdapter pagerAdapter = null;
    /**
     * Created in onCreate, so onPageScrolled depends on onCreate having run first.
     */
    AccelerateInterpolator interpolator;
    ArgbEvaluator evaluator = new ArgbEvaluator();
    /**
     * Last page offset seen by onPageScrolled, where 0 means "not yet recorded". It is saved and
     * restored with the instance state.
     */
    private float lastHandlePosition = 0;
    /**
     * Handles only the FACEBOOK_LOGIN_FAILED action by logging out and restarting the app. It
     * receives broadcasts only while the fragment is started.
     */
    private BroadcastReceiver loginFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("FACEBOOK_LOGIN_FAILED")) {
                Logger.logInfo("MainViewFragment ::: performing backend logout after FACEBOOK_LOGIN_FAILED_ASYNC_EVENT");
                AppHelper.getInstance(getContext()).logout(false);
                AppHelper.getInstance(getContext()).restartApp(false);
            }
        }
    };
    // The link the app was opened with (MainActivity.broadcastDeepLink). Only a "join me" link
    // (ShareActivity.buildShareLink) opens a screen: the chat with its sharer, through the map's
    // chat action, while the sharer is on the map and the shared time (at + till) has not passed.
    private BroadcastReceiver targetUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri link = intent.getParcelableExtra("extra_notify_new_target_url");
            if (link != null && "joinME".equals(link.getQueryParameter("type"))) {
                // The "from" value is decrypted before lookup. A null result from getUser means
                // the sharer is not on the map, and nothing opens.
                UserMarker sharer = hostCallbacks.getUser(AesCrypto.decrypt(link.getQueryParameter("from")));
                try {
                    // "at" is parsed as is and "till" after decryption, and their sum is compared
                    // to the current time in milliseconds. For example, at=1000 and till=500 keep
                    // the link valid while now is below 1500. A missing or non-numeric "at" makes
                    // parseLong throw, which lands in the catch.
                    if (sharer != null && Long.parseLong(link.getQueryParameter("at"))
                            + Long.parseLong(AesCrypto.decrypt(link.getQueryParameter("till"))) > System.currentTimeMillis()) {
                        getProfileFragment().setUserVisible(sharer, true);
                    }
                } catch (NumberFormatException e) {
                    Logger.logInfo("MainViewFragment ::: ignoring join me link without a valid time");
                }
            }
        }
    };
    /**
     * Shared by animatePager and animatePageTo. It is reused across runs, and its listeners are
     * replaced on each run.
     */
    private ValueAnimator pageAnimator = new ValueAnimator();


    /**
     * The bundle is read by onViewCreated only when there is no saved state.
     */
    public static MainViewFragment newInstance(Bundle bundle) {
        MainViewFragment fragment = new MainViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Implemented by child pages that want pager events. isFromSwipeGesture is true only on the
     * idle-state path of onPageScrollStateChanged.
     */
    public static interface PageStateListener {
        public void onPageActivated(int activeTabIndex, boolean isFromSwipeGesture);
        public void onPageStateChanged(int currentPageState, int activeTabIndex);
    }

    /**
     * Page 0 takes its colour from the host, and any other page takes it from AppHelper.
     */
    private int getPageColor(int tab) {
        return tab == 0 ? hostCallbacks.getTabColor() : AppHelper.getInstance(getContext()).getTabColor();
    }
    @Override
    public void onPageScrolled(int i, float v, int i2) {
        int startColor = getPageColor(i);
        // Picks the other page's colour: i=0 ends at page 1, and i=1 ends at page 0. The toolbar
        // colour is then blended by offset v, so v=0.5 gives the midpoint of the two colours.
        int endColor = getPageColor(i + 1 > 1 ? 0 : 1);
        hostCallbacks.applyToolbarColor((Integer) evaluator.evaluate(v, startColor, endColor), true);

        // The first offset after an unset (0) value is only recorded, and the title is not
        // animated for it.
        if(lastHandlePosition == 0) {
            lastHandlePosition = v;
        }
        else if(lastHandlePosition != v) {
            // A jump from 0.9 or more straight to 0 is ignored and lastHandlePosition is kept, so
            // the title stays as it was at the end of the drag.
            if(lastHandlePosition >= 0.9 && v == 0) {
                return;
            }
            lastHandlePosition = v;

            ViewPropertyAnimator logoAnimator = titleLogo.animate();
            ViewPropertyAnimator titleAnimator = titleText.animate();

            // The interpolator has factor 1.0, which gives v squared. At v=0.5 the logo and the
            // text both get alpha 0.25. At v=0 the text is fully shown and the logo is hidden one
            // width to the right; at v=1 the reverse holds.
            float a = 1 - v;
            float c = interpolator.getInterpolation(v);
            float d = interpolator.getInterpolation(a);

            // A duration of 0 applies the translation and alpha at once on each scroll frame.
            logoAnimator.translationX(titleLogo.getWidth() - titleLogo.getWidth() * v).alpha(c).setDuration(0).start();

            titleAnimator.translationX(-(titleText.getWidth() * v)).alpha(d).setDuration(0).start();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The loop runs to the number of page views attached to the pager, not the adapter's
        // count. Each listener gets the new position with isFromSwipeGesture false.
        for(int i=0;i<pager.getChildCount();i++) {
            Fragment fragment = pagerAdapter.getFragment(i);
            if(fragment instanceof PageStateListener) {
                ((PageStateListener) fragment).onPageActivated(position, false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for(int i=0;i<pager.getChildCount();i++) {
            Fragment fragment = pagerAdapter.getFragment(i);
            if(fragment instanceof PageStateListener) {
                ((PageStateListener) fragment).onPageStateChanged(state, pager.getCurrentItem());
            }
        }

        // On idle, the current page additionally gets onPageActivated with true. The cast requires
        // that page to implement PageStateListener.
        if(state == CustomViewPager.SCROLL_STATE_IDLE) {
            PageStateListener fragment = (PageStateListener) pagerAdapter.getFragment(pager.getCurrentItem());
            Logger.assertTrue(fragment != null, "FIXME :: Invalid UI State. Fragment Can't be null");
            fragment.onPageActivated(pager.getCurrentItem(), true);
        }
        else {
            // While dragging or settling, the toolbar view is shown and the profile view is
            // hidden.
            getActivity().findViewById(R.id.toolbar_view).setVisibility(View.VISIBLE);
            profileView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        interpolator = new AccelerateInterpolator(1.0f);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_screen_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // The settings item also passes the current profile. Any other id leaves intent null and
        // falls to super.
        switch (item.getItemId()) {
            case R.id.main_menu_my_profile:
                intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("launch_fragment_key", MyProfilePreferenceFragment.class.getName());
                break;

            case R.id.main_menu_settings:
                intent = new Intent(getActivity(), com.ui.SettingsActivity.class);
                intent.putExtra("launch_fragment_key", PreferenceFragment.class.getName());
                intent.putExtra("intent_data_user_profile_bundle", hostCallbacks.getCurrentProfile());
                break;

            case R.id.main_menu_about:
                intent = new Intent(getActivity(), com.ui.AboutActivity.class);
                break;
        }

        boolean result = true;
        if(intent != null) {
            startActivity(intent);
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logInfo("MainViewFragment ::: onViewCreated "+this+" from saved instance state : "+(savedInstanceState != null));

        // The app bar is made visible each time this view is created.
        getActivity().findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);

        View view = inflater.inflate(R.layout.main_view_fragment, container, false);
        pager = (CustomViewPager) view.findViewById(R.id.fragment_container);
        pager.addOnPageChangeListener(this);

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Page 1 is the default on a fresh start. A restore reads the saved index instead.
        int defaultPosition = 1;
        int launchType = 0;
        Bundle args = null;
        // Notification arguments are read only on a fresh start. After a restore, args is null and
        // launchType stays 0.
        if(savedInstanceState == null && getArguments() != null) {
            args = getArguments();
            int notificationType = args.getInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", 0);
            Logger.logInfo("MainViewFragment ::: Notification launch notification type = "+notificationType);

            // launch type 2 opens the chat list page, 3 opens the map page
            switch (notificationType) {
                case 2:
                case 3:
                case 4:
                    launchType = 2;
                    break;

                case 1:
                case 7:
                    launchType = 3;
                    // For types 1 and 7 the nested bundle replaces args, and the notification type
                    // is copied into it. For example, type 7 gives launchType 3 and the nested
                    // bundle with type 7.
                    args = args.getBundle("INTENT_DATA_NOTIFICATION_ARGS");
                    Logger.assertTrue(args != null, "FIXME :: JOIN ME Notification must have arguments associated with it.");
                    args.putInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", notificationType);
                    break;

                // Type 5 opens the map page with no arguments.
                case 5:
                    launchType = 3;
                    args = null;
                    break;

                // An unknown type leaves launchType at 0 and drops the arguments.
                default:
                    args = null;
                    break;
            }
        }
        else {
            args = null;
        }

        pagerAdapter = new DiscoveryPagerAdapter(getChildFragmentManager(), launchType, args);
        // A limit of 2 keeps both pages alive, which the loops over child views and getFragment
        // rely on.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        // The title and profile views belong to the activity's toolbar, not to this fragment's
        // layout.
        titleLogo = getActivity().findViewById(R.id.title_logo);
        titleText = (TextView) getActivity().findViewById(R.id.title_text);
        profileView = getActivity().findViewById(R.id.toolbar_profile_view);
        profileView.setVisibility(View.GONE);

        if(savedInstanceState != null) {
            // The index defaults to 0 when the key is missing. lastHandlePosition is restored so
            // scrolling continues from the saved offset.
            defaultPosition = savedInstanceState.getInt("MainViewFragment_VISIBLE_PAGE_INDEX", 0);
            pager.setCurrentItem(defaultPosition);
            lastHandlePosition = savedInstanceState.getFloat("MainViewFragment_LAST_HANDLE_POSITION", lastHandlePosition);
        }
        else {
            // A fresh start always shows page 1 and tells the host that launch is complete.
            pager.setCurrentItem(1);
            hostCallbacks.onLaunchComplete();
        }

        // The title alpha is matched to the shown page, using the same ends as onPageScrolled:
        // page 0 shows the text and other pages show the logo. The chat-list view is logged on
        // every creation on page 0, while the discovery view is logged only on a fresh start.
        if(defaultPosition == 0) {
            Analytics.logScreenView(getContext(), ChatListFragment2.class.getName());
            titleLogo.setAlpha(0);
            titleText.setAlpha(1);
        }
        else {
            if(savedInstanceState == null) {
                Analytics.logScreenView(getContext(), SocialDiscoveryFragment.class.getName());
            }
            titleLogo.setAlpha(1);
            titleText.setAlpha(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means broadcasts sent while the fragment is
        // stopped are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginFailedReceiver, new IntentFilter("FACEBOOK_LOGIN_FAILED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(targetUrlReceiver, new IntentFilter("notify_new_target_url_received"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginFailedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(targetUrlReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logVerbose("MainViewFragment ::: onSaveInstance for MainViewFragment "+this);
        // These keys are read back in onViewCreated.
        outState.putInt("MainViewFragment_VISIBLE_PAGE_INDEX", pager.getCurrentItem());
        outState.putFloat("MainViewFragment_LAST_HANDLE_POSITION", lastHandlePosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Without animation or closing, the pager is dragged by targetPosition: through animatePager
     * when no fake drag is active, or directly when one is already open. Otherwise any running
     * animation is cancelled and one complete fake drag is performed. A close drags by the full
     * pager width, positive when fastSCroll is true and negative otherwise.
     */
    public void animatePageTo(float targetPosition, boolean animate, boolean closePage, boolean fastSCroll) {
        if(!animate && !closePage) {
            if(!pager.isFakeDragging()) {
                animatePager(pager, targetPosition, 0);
            }
            else {
                pager.fakeDragBy(targetPosition);
            }
        }
        else {
            if(pageAnimator.isRunning()) {
                if(closePage) {
                    // On close, listeners are dropped before cancel, so no end/cancel listener
                    // reacts to this cancellation.
                    pageAnimator.removeAllListeners();
                }
                pageAnimator.cancel();
            }

            if(closePage) {
                int index = pager.getCurrentItem();

                if(pager.isFakeDragging()) {
                    pager.endFakeDrag();
                }

                // Ending an open fake drag may already settle on another page. The full-width drag
                // is done only if the page did not change.
                if(pager.getCurrentItem() == index) {
                    pager.beginFakeDrag();
                    pager.fakeDragBy(fastSCroll ? pager.getWidth() : -pager.getWidth());
                    pager.endFakeDrag();
                }
            }
            else {
                pager.beginFakeDrag();
                pager.fakeDragBy(targetPosition);
                pager.endFakeDrag();
            }
        }
    }

    /**
     * Returns 1 minus the accelerate curve, so the fraction runs from 1 down to 0.
     * AccelerateInterpolator with a factor other than 1 raises input to twice the factor; with 1.2
     * that is input^2.4, so input 0.5 gives about 1 - 0.19 = 0.81.
     */
    class ReverseInterpolator extends AccelerateInterpolator {
        ReverseInterpolator(float factor) {
            super(factor);
        }

        @Override
        public float getInterpolation(float input) {
            return 1 - super.getInterpolation(input);
        }
    }

    /**
     * The animated value goes from distance down to 0 over a fixed 100 ms. Each update drags by
     * the drop since the previous value, so the drags add up to distance. For example, with
     * distance 100 at half time the value is about 81, so 19 has been dragged.
     */
    private void animatePager(final ViewPager pager, final float distance, int duration) {
        if(pageAnimator.isRunning()) {
            pageAnimator.cancel();
        }

        // After cancel the animator is no longer running, so this block runs on every call.
        if(!pageAnimator.isRunning()) {
            pageAnimator.removeAllUpdateListeners();
            pageAnimator.removeAllListeners();
            pageAnimator.setFloatValues(0, distance);

            pageAnimator.setDuration(100);
            pageAnimator.setInterpolator(new ReverseInterpolator(1.2f));
            pageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private Float previousValue = distance;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float a = (Float) animation.getAnimatedValue();
                    Float b = previousValue - a;

                    // Starts a fake drag on the first update if none is open. The drag is left
                    // open, so later non-animated animatePageTo calls go straight to fakeDragBy.
                    if (!pager.isFakeDragging()) {
                        pager.beginFakeDrag();
                    }

                    pager.fakeDragBy(b);

                    this.previousValue = a;
                }
            });
            pageAnimator.start();
        }
    }

    @Override
    int getPageType() {
        // Page type 1 identifies this fragment. onMenuVisibilityChanged skips children that report
        // the same type.
        return 1;
    }

    @Override
    public void onFragmentResult(int pageType, int requestCode, Bundle extras) {
        // request codes 2, 4 and 7 open the chat list page, 3 opens the map page
        if(requestCode == 2 || requestCode == 4 || requestCode == 7) {
            // When page 0 is already a ChatListFragment2, the menu is hidden and extras go to
            // onNotificationLaunch if they are marked as launched from a notification, otherwise
            // to onFragmentResult. If the page does not exist yet, non-null extras are handed to
            // the adapter through updateMode.
            pager.setCurrentItem(0, true);
            Fragment fragment = pagerAdapter.getFragment(0);
            if(fragment instanceof ChatListFragment2) {
                setHasOptionsMenu(false);
                if(extras != null && extras.getBoolean("LAUNCHED_FROM_NOTIFICATION")) {
                    ((ChatListFragment2) fragment).onNotificationLaunch(extras);
                }
                else {
                    ((ChatListFragment2) fragment).onFragmentResult(pageType, requestCode, extras);
                }
            }
            else if(fragment == null) {
                if(extras != null) {
                    pagerAdapter.updateMode(requestCode, extras);
                }
            }
        }
        else if(requestCode == 3) {
            // Request 3 scrolls to page 1. Extras go to its fragment, or to the adapter if that
            // page is not created yet.
            pager.setCurrentItem(1, true);
            if(extras != null) {
                // Page 1 must be a SocialDiscoveryFragment or this cast fails.
                SocialDiscoveryFragment fragment = (SocialDiscoveryFragment) pagerAdapter.getFragment(1);
                if(fragment != null) {
                    fragment.onNotificationLaunch(extras);
                }
                else {
                    pagerAdapter.updateMode(requestCode, extras);
                }
            }
        }
        else {
            // Any other request code turns the options menu back on.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onMenuVisibilityChanged(int pageType, boolean scrolling) {
        // Forwards the change to every created child whose page type differs, then shows this
        // fragment's menu only while scrolling is true.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            UiBaseFragment fragment = (UiBaseFragment) pagerAdapter.getFragment(i);
            if(fragment != null && fragment.getPageType() != pageType) {
                fragment.onMenuVisibilityChanged(pageType, scrolling);
            }
        }
        setHasOptionsMenu(scrolling);
    }

    @Override
    public void onReset() {
        super.onReset();
        // Propagates the reset to every page the adapter has already created.
        for (int index = 0; index < pagerAdapter.getCount(); index++) {
            UiBaseFragment fragment = (UiBaseFragment) pagerAdapter.getFragment(index);
            if(fragment != null) {
                fragment.onReset();
            }
        }
    }

    /**
     * Uses the same type mapping as onViewCreated, but sends launchType as the request code
     * through hostCallbacks. Codes 2 and 3 are the ones onFragmentResult maps to pages 0 and 1.
     * Unknown types give 0, and nothing is sent.
     */
    public void handleLaunchNotification(Bundle args) {
        int notificationType = args.getInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", 0);
        int launchType;
        Logger.logInfo("MainViewFragment ::: Notification launch notification type = "+notificationType);
        switch (notificationType) {
            case 2:
            case 3:
            case 4:
                launchType = 2;
                break;

            case 1:
            case 7:
                launchType = 3;
                args = args.getBundle("INTENT_DATA_NOTIFICATION_ARGS");
                Logger.assertTrue(args != null, "FIXME :: JOIN ME Notification must have arguments associated with it.");
                args.putInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", notificationType);
                break;

            case 5:
                launchType = 3;
                args = null;
                break;

            default:
                launchType = 0;
                args = null;
                break;
        }

        if(launchType != 0) {
            hostCallbacks.onFragmentResult(getPageType(), launchType, args);
        }
    }

    public int getCurrentPageIndex() {
        return pager.getCurrentItem();
    }

    public Fragment getCurrentPage() {
        // Returns null when the adapter has not created the current page.
        return pagerAdapter.getFragment(pager.getCurrentItem());
    }

    public SocialDiscoveryFragment getProfileFragment() {
        // Casts page 1 and returns null when it is not created yet. targetUrlReceiver calls
        // setUserVisible on the result.
        return (SocialDiscoveryFragment) pagerAdapter.getFragment(1);
    }
}
