/*
 * Declares the screen-level interfaces that the chat UI's activity, map and list views implement
 * or call, plus one small profile record. ChatScreen is the widest of them: it joins AdController
 * with UserListView, which extends ChatView, which extends BaseView, which in turn extends the
 * deep-link listener. An implementer of ChatScreen must therefore provide every method in that
 * chain, except the few that have default bodies. MapController, ValueListener, Checkable,
 * DialogListener and ResultCallback2 are separate callback shapes. Code passes them in through
 * methods such as setCheckable, addDialogListener and registerSnackbar.
 */
package com.ui;

import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.maps.model.LatLng;
import com.ui.components.DeepLinkHelper;
import com.ui.components.SnackbarManager.SnackbarListener;
import com.ui.components.fragments.ProfileHeaderController;
import com.ui.map.MapHandler;
import com.ui.map.UserMarker;
import com.util.FirebaseConfigHelper;
import com.util.RatingDialogHelper.RatingListener;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;

import java.util.Date;
import java.util.HashMap;

public class ChatContracts {

    /**
     * Toolbar, unread-menu, header and keyboard operations for a chat screen. The interface is
     * package-private, so only types in com.ui can name it directly.
     */
    interface ChatView extends BaseView {
        void updateToolbarProfile(CachedProfile contact, UserMarker user);
        void setUnreadMenuVisibility(int typing, boolean incoming);
        ProfileHeaderController getUserHeader();
        void hideKeyboard();
        boolean isActive();
    }

    public interface DialogListener {
        void onAction(String action, boolean positive, int code, boolean data);
    }

    public interface ResultCallback2 {
        void onMessage(int message, String data);
    }

    /**
     * Adds a user registry keyed by id (getUsers exposes it as a HashMap) and the map handler.
     * Because this interface is private, code outside ChatContracts reaches these methods only
     * through ChatScreen.
     */
    private interface UserListView extends ChatView {
        void addUser(UserMarker marker);
        void removeUser (String uid);
        UserMarker getUser(String id);
        CachedProfile getUserProfile(String id);
        void setUnreadNearbyCount(int count);
        void setUnreadFriendsCount(int status);
        HashMap<String, UserMarker> getUsers();
        MapHandler getMapHandler();
    }

    /**
     * The host contract: BaseGoogleActivity implements it (mostly as no-ops) and MainActivity
     * overrides it; the fragments reach their activity through it.
     */
    public interface ChatScreen extends AdController, UserListView {
        void openProfile(CachedProfile profile, int position, boolean fromSelf);
        void setCheckable(Checkable checkable);
        void onFragmentResult(int requestCode, int resultCode, Bundle intent);
        void addDialogListener(DialogListener dialogListener);
        void removeItem(int position);
        void removeDialogListener(DialogListener dialogListener);
        int getNavigationState();
        void onLoadingChanged(boolean loading);
        MessageLimiter getHeader();
        CachedProfile getCurrentProfile();
        int getPageIndex();
        void dismiss();
        FirebaseConfigHelper getState();
        void startBackgroundService();
        void startLocationService();
        void onDataChanged(int value);
        void startFacebookLogin();
        /**
         * Implementers may skip these five methods. The defaults do nothing, and isAdShowing
         * reports false.
         */
        default void onLaunchComplete() {}
        default void requestMainFragment() {}
        default void startDeepLinkHandling() {}
        default boolean isAdShowing() { return false; }
        default void unregisterSnackbarCallback(int id) {}
    }

    /**
     * The base UI services every chat view must offer: dimming, snackbars, progress dialog, tab
     * state and touch or panel hooks.
     */
    interface BaseView extends DeepLinkHelper.DeepLinkListener {
        void setDragOffset(float alpha);
        void animateDim(float dimAmount, boolean animation, boolean fade, boolean reset);
        /**
         * The ValueListener passed here is the same selection callback type declared at the end of
         * ChatContracts.
         */
        void registerSnackbar(int duration, Snackbar alphaValue, boolean progressive, ValueListener listener);
        void setTouchListener(int size, View.OnTouchListener listener);
        void setPanelView(int size, View panelView);
        void applyToolbarColor(int size, boolean visible);
        void addSnackbarListener(SnackbarListener message);
        void removeSnackbarListener(SnackbarListener reference);
        void onStatusChanged(int titleRes);
        void requestSnackbar(int titleRes);
        void setTabPosition(int position);
        void showProgressDialog();
        void hideProgressDialog();
        void onSessionReset();
        void hideSnackbars();
        View getSnackbarView();
        int getTabColor();
    }

    /**
     * Ad access that also carries the user's MessageRecord. updateInfo and getInfo exchange the
     * record, and buildAdRequest takes a test-mode flag.
     */
    public interface AdController {
        void updateInfo(MessageRecord info);
        boolean isReady();
        MessageRecord getInfo();
        RewardItem getReward();
        boolean isRewarded();
        AdRequest buildAdRequest(boolean testMode);

        /**
         * A mutable holder with public fields and no validation. Age is stored apart from
         * birthday, and nothing here keeps the two consistent.
         */
        class MessageRecord {
            public String gender;
            public Date birthday;
            public Location location;
            public int age;

            public String city;
            public String country;
        }
    }

    /**
     * Extending RatingListener means any map controller must also handle rating callbacks.
     */
    public interface MapController extends RatingListener {

        void zoomTo(LatLng latLng, float zoom);

        void addItem(com.google.maps.android.clustering.Cluster item);

        void showUser (UserMarker userMarker);

        void showUserAt(UserMarker userMarker, LatLng position);

        void showUserDelayed(UserMarker userMarker, long delay);

        void setUserSelected(UserMarker userMarker, boolean selected);

        void moveTo(LatLng latLng);

        void showMessage(String message);

        UserMarker findUser(String uid);

        FirebaseConfigHelper getMapState ();

        void setUserVisible(UserMarker userMarker, boolean selected);

        void clearMap();

        void setMapEnabled(boolean enabled);

        boolean isBusy();

        void refresh();

        void onUserRemoved(String uid);
    }

    /**
     * Only declares a selectability check and a change notification. Whether canSelect is
     * consulted before onPositionChanged depends on the caller.
     */
    public interface ValueListener {
        boolean canSelect(int position);
        void onPositionChanged(int position, int selected);
    }

    /**
     * The ChatScreen.setCheckable method accepts an implementation of this single-method
     * interface.
     */
    public interface Checkable {
        boolean isEnabled();
    }
}
