package com.ui;

import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.maps.model.LatLng;
import com.ui.components.DeepLinkHelper;
import com.ui.components.SnackbarHelper.SnackbarListener;
import com.ui.components.fragments.ProfileHeaderController;
import com.ui.map.MapHandler;
import com.ui.map.UserMarker;
import com.util.FirebaseConfigHelper;
import com.util.RatingHelper.RatingListener;
import com.welvelix.client.profile.ProfileCache.CachedProfile;

import java.util.Date;
import java.util.HashMap;

/**
 * Groups the view and controller contracts used by the chat screen. The class itself has no
 * members.
 */
public class ChatContracts {

    /**
     * Every chat view also inherits the whole BaseView contract, including the DeepLinkListener
     * callbacks.
     */
    interface ChatView extends BaseView {
        void showChatMessage(CachedProfile contact, UserMarker user);
        void setTyping(int typing, boolean incoming);
        ProfileHeaderController getFragment();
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
     * This interface is private, so outside code reaches its methods only through ChatScreen,
     * which extends it.
     */
    private interface UserListView extends ChatView {
        void addUser(UserMarker marker);
        void removeUser (String uid);
        UserMarker getUser(String id);
        CachedProfile getUserProfile(String id);
        void setBadge(int count);
        void setStatus(int status);
        HashMap<String, UserMarker> getUsers();
        MapHandler getUserListState();
    }

    /**
     * ChatScreen inherits three updateInfo overloads (float, SnackbarListener and MessageRecord).
     * A bare null argument is therefore ambiguous on this type and must be cast.
     */
    public interface ChatScreen extends AdController, UserListView {
        void sendMessage(CachedProfile contact, int cancel, boolean permanent);
        void setCheckable(Checkable checkable);
        void restoreState(int requestCode, int resultCode, Bundle intent);
        void addDialogListener(DialogListener dialogListener);
        void removeItem(int position);
        void removeDialogListener(DialogListener dialogListener);
        int getState();
        void setLoading(boolean loading);
        MessageLimiter getHeader();
        CachedProfile getSelection();
        int getPosition();
        void dismiss();
        FirebaseConfigHelper getConfigHelper();
    }

    interface BaseView extends DeepLinkHelper.DeepLinkListener {
        void updateInfo (float alpha);
        void setDimAmount2(float dimAmount, boolean animation, boolean fade, boolean reset);
        void animateDim(int duration, Snackbar alphaValue, boolean progressive, ValueListener listener);
        void setTouchListener(int size, View.OnTouchListener listener);
        void setPanelView(int size, View panelView);
        void setPanelVisible(int size, boolean visible);
        void updateInfo(SnackbarListener message);
        void removePanel(SnackbarListener reference);
        void setTitleRes(int titleRes);
        void setSubtitleRes(int titleRes);
        void setMenuRes(int titleRes);
        void showLoading();
        void hideLoading();
        void showError();
        void hideError();
        View getRootView();
        int getPanelHeight();
    }

    public interface AdController {
        void updateInfo(MessageRecord info);
        boolean isReady();
        MessageRecord getInfo();
        RewardItem getReward();
        boolean isRewarded();
        AdRequest buildAdRequest(boolean testMode);

        /**
         * A plain mutable holder nested in an interface, so it is implicitly public and static.
         * Fields start as null and count as 0. Nothing here validates or copies them.
         */
        class MessageRecord {
            public String label;
            public Date date;
            public Location location;
            public int count;

            public String note;
            public String title;
        }
    }

    /**
     * Implementers must also fulfil RatingListener.
     */
    public interface MapController extends RatingListener {

        void zoomTo(LatLng latLng, float zoom);

        void addItem(com.google.maps.android.a.a_2 item);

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
    }

    public interface ValueListener {
        boolean canSelect(int position);
        void onPositionChanged(int position, int selected);
    }

    public interface Checkable {
        boolean isEnabled();
    }
}
