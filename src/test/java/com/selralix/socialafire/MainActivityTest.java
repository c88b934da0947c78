package com.selralix.socialafire;

import com.ui.ServiceEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ui.AboutActivity;
import com.ui.SettingsActivity;
import com.ui.components.fragments.ChatListFragment2;
import com.ui.components.fragments.ChatTabsFragment;
import com.ui.components.fragments.MainViewFragment;
import com.ui.components.fragments.MyProfilePreferenceFragment;
import com.ui.components.fragments.PreferenceFragment;
import com.ui.components.fragments.SaLoginFragment;
import com.ui.components.fragments.SocialDiscoveryFragment;
import com.ui.editprofile.EditProfileActivity;
import com.ui.map.MapHandler;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    /** The state that sign-in leaves: the profile saved by the sign-in code's own savers, login state 1, sync state 9. */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        ServiceEngine.signIn(app, "1" + System.nanoTime());
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The location service's answer (GooglePlayServiceIntegration.broadcastLocation). */
    private void reportLocation() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.ACTION_GET_LOCATION_RESPONSE)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, true)
                .putExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG, new double[]{48.8566, 2.3522}));
        ShadowLooper.idleMainLooper();
    }

    private static MainViewFragment mainView(MainActivity activity) {
        return (MainViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The main screen opens on the map page, with the chat page (ChatListFragment2 holding the three chat tabs) beside it. */
    @Test
    public void signedInUserStartsOnMainScreenWithChatTabs() {
        MainViewFragment main = mainView(start());
        assertTrue(main.getCurrentPage() instanceof SocialDiscoveryFragment);
        ChatListFragment2 chats = null;
        for (Fragment page : main.getChildFragmentManager().getFragments()) {
            chats = page instanceof ChatListFragment2 ? (ChatListFragment2) page : chats;
        }
        assertTrue(chats.getChildFragmentManager().findFragmentById(R.id.content_view) instanceof ChatTabsFragment);
        assertEquals(3, ((TabLayout) chats.getView().findViewById(R.id.sliding_tabs)).getTabCount());
    }

    /** My profile, Settings and About each start their screen, which shows its page. */
    @Test
    @SuppressWarnings("unchecked")
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);
        int[] items = {R.id.main_menu_my_profile, R.id.main_menu_settings, R.id.main_menu_about};
        Class<? extends FragmentActivity>[] screens = new Class[]{SettingsActivity.class, SettingsActivity.class, AboutActivity.class};
        Class<?>[] pages = {MyProfilePreferenceFragment.class, PreferenceFragment.class, null};
        for (int i = 0; i < items.length; i++) {
            assertTrue(toolbar.getMenu().performIdentifierAction(items[i], 0));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            FragmentActivity screen = Robolectric.buildActivity(screens[i], next).setup().get();
            if (pages[i] != null) {
                assertEquals(pages[i], screen.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
            }
        }
    }

    /** Tapping the own marker on the map fills the toolbar header with the user's name; tapping the header opens the profile. */
    @Test
    public void ownMarkerFillsTheHeaderWhichOpensTheProfile() {
        MainActivity activity = start();
        reportLocation();
        MapHandler map = activity.getMapHandler();
        tapMarkerAt(map, map.getSelfPosition());
        ShadowLooper.idleMainLooper();
        View header = activity.findViewById(R.id.toolbar_profile_view);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Ann Lee", activity.getUserHeader().getDisplayName());
        // Robolectric's ShadowViewAnimator does not move TextSwitcher's next view, so look at both of its texts.
        ViewGroup name = (ViewGroup) activity.findViewById(R.id.toolbar_user_name);
        assertTrue((((TextView) name.getChildAt(0)).getText() + "|" + ((TextView) name.getChildAt(1)).getText()).contains("Ann Lee, F-"));
        // The drag handle's fling (DragTouchListener -> animateDim) to the chat page shows the plain toolbar;
        // back on the map, the selected user's header returns.
        activity.animateDim(0, true, true, true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, mainView(activity).getCurrentPageIndex());
        assertEquals(View.GONE, header.getVisibility());
        activity.animateDim(0, true, true, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, mainView(activity).getCurrentPageIndex());
        assertEquals(View.VISIBLE, header.getVisibility());
        activity.findViewById(R.id.toolbar_drag_view).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_SELF", false));
        // The marker's popup info button opens it too, with the last-seen time (a long) that the profile screen reads.
        map.getMap().clickMarker(ReflectionHelpers.<Marker>getField(map, "topMarker"));
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(-1L, next.getLongExtra("LASTSEEN", -1L));
    }

    /** Dragging the chat page's handle (DOWN, MOVE, UP) moves the map page's handle to the same height. */
    @Test
    public void draggingTheChatHandleMovesBothHandles() {
        MainActivity activity = start();
        View chatHandle = activity.findViewById(R.id.chatListHandle);
        View mapHandle = activity.findViewById(R.id.sdDragHandle);
        float target = chatHandle.getY() - 100;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] rawY = {300, 200, 200};
        for (int i = 0; i < actions.length; i++) {
            assertTrue(chatHandle.dispatchTouchEvent(MotionEvent.obtain(0, 100 * i, actions[i], 50, rawY[i], 0)));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(target, chatHandle.getY(), 1);
        assertEquals(target, mapHandle.getY(), 1);
    }

    /** A screen switch asked for while the app is in the background (state saved) is made on return, and only then. */
    @Test
    public void switchDeferredInBackgroundIsMadeOnceOnReturn() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause().saveInstanceState(new Bundle()).stop();
        // FacebookSyncHelper reports a cancelled Facebook login (onCancel, event 0): MainActivity asks for the login screen
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("FBSYNCHELPER_BROADCAST_EVENT_DATA")
                .putExtra("FBSYNCHELPER_BROADCAST_EVENT_TYPE", 0));
        ShadowLooper.idleMainLooper();
        List<Fragment> loginScreens = new ArrayList<>();
        c.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (f instanceof SaLoginFragment) {
                    loginScreens.add(f);
                }
            }
        }, false);
        c.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, loginScreens.size()); // the still signed-in user (sync state 9) goes on to the main screen
        assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MainViewFragment);
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, loginScreens.size());
        c.pause().stop().destroy();
    }

    /** The first-run tutorial's first step is prompted on the main screen once the own marker is placed. */
    @Test
    public void walkthruFirstStepShowsOnTheMainScreen() {
        MainActivity activity = start();
        reportLocation();
        assertNull(prompt(activity));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.walkthru_show_chat_title), prompt(activity).getPrimaryText().toString());
        // A tap hides it and the next step follows; the done step stays done on the next launch.
        prompt(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(prompt(activity));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        String next = activity.getString(R.string.walkthru_toggle_online_offline_title);
        assertEquals(next, prompt(activity).getPrimaryText().toString());
        MainActivity again = start();
        reportLocation();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(next, prompt(again).getPrimaryText().toString());
    }

    /** With no user selected the tutorial goes on without the step about a selected user; a tapped peer brings it. */
    @Test
    public void walkthruStepAboutTheSelectedUserWaitsForOne() {
        MainActivity activity = start();
        reportLocation();
        int[] titles = {R.string.walkthru_show_chat_title, R.string.walkthru_toggle_online_offline_title,
                R.string.walkthru_dnd_title, R.string.walkthru_joinme_title};
        for (int title : titles) {
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertEquals(activity.getString(title), prompt(activity).getPrimaryText().toString());
            prompt(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertNull(prompt(activity));
        // A peer's location update (NearbyMapHandler, event 305) puts it on the map; its marker is tapped.
        String peer = "p" + System.nanoTime();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION)
                .putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, 305).putExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID, peer)
                .putExtra("vlat", 48.8666).putExtra("vlng", 2.3522).putExtra("ol", true)
                .putExtra("SAXFN", "Bo").putExtra("SAXGE", "male").putExtra("SAXBD", "01/02/1995"));
        ShadowLooper.idleMainLooper();
        MapHandler map = activity.getMapHandler();
        tapMarkerAt(map, activity.getUser(peer).getPosition());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.walkthru_move_to_not_pref_user_location_title), prompt(activity).getPrimaryText().toString());
        assertTrue(prompt(activity).getSecondaryText().toString().contains("Bo"));
    }

    /** The nearby chats' unread badge hides when all are read and shows again when new unread chats come in. */
    @Test
    public void nearbyUnreadBadgeShowsAgainAfterAllWereRead() {
        MainActivity activity = start();
        View badge = activity.findViewById(R.id.unread_nearby_container);
        for (int unread : new int[]{3, 0, 3}) {
            activity.setUnreadNearbyCount(unread);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("badge at " + unread, unread > 0 ? View.VISIBLE : View.GONE, badge.getVisibility());
        }
        assertEquals("3", ((TextView) activity.findViewById(R.id.unread_nearby)).getText().toString());
    }

    /** Taps the visible marker that stands at the given position, once the renderer (own threads) has placed it. */
    private static void tapMarkerAt(MapHandler map, LatLng at) {
        Marker[] found = new Marker[1];
        ServiceEngine.await(() -> {
            for (Marker marker : map.getMap().getMarkers()) {
                found[0] = marker.isVisible() && marker.getPosition().equals(at) ? marker : found[0];
            }
            return found[0] != null;
        });
        map.getMap().clickMarker(found[0]);
    }

    /** The prompt view that the tap-target prompt lays over the activity. */
    private static MaterialTapTargetPrompt.PromptView prompt(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialTapTargetPrompt.PromptView) {
                return (MaterialTapTargetPrompt.PromptView) decor.getChildAt(i);
            }
        }
        return null;
    }
}
