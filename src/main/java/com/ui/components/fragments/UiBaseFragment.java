/*
 * Base class for fragments hosted by a ChatContracts.ChatScreen activity. It binds to the host in
 * onAttach, registering as a dialog listener, and unregisters in onDetach. It gives every callback
 * of its listener interfaces a default, mostly empty, so subclasses override only what they use.
 * Each subclass supplies getPageType, which builds its fragment tag and, when it becomes visible,
 * names the item removed from the host.
 */
package com.ui.components.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.ui.ScreenTitles;
import com.ui.ChatContracts;
import com.ui.components.ChatActionListener;
import com.ui.components.SnackbarManager;
import com.ui.map.UserMarker;
import com.util.FirebaseConfigHelper;

/**
 * Base class for all hosted fragments
 */

public abstract class UiBaseFragment extends Fragment
        implements ChatActionListener,
        SnackbarManager.SnackbarListener,
        ChatContracts.Checkable,
        ChatContracts.ValueListener,
        ChatContracts.MapController,
        ChatContracts.DialogListener {

    /**
     * Set in onAttach and not cleared on detach; calls made before attaching would meet null.
     */
    protected ChatContracts.ChatScreen hostCallbacks = null;

    abstract int getPageType();

    @Override
    public void onAttach(Context context) {

        // A context that is not an Activity fails the cast with ClassCastException before the
        // instanceof test; an Activity that is not a ChatScreen gets IllegalArgumentException.
        if (!((Activity) context instanceof ChatContracts.ChatScreen)) {
            throw new IllegalArgumentException("Host activity must implement UiFragmentCallbacks.ActivityCallbacks");
        }

        hostCallbacks = (ChatContracts.ChatScreen) context;
        // Registration happens before super.onAttach, so the host already knows this fragment
        // during the platform's attach work.
        hostCallbacks.addDialogListener(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach, so the host stops sending dialog callbacks to a
        // detaching fragment.
        hostCallbacks.removeDialogListener(this);
        super.onDetach();
    }

    public void onInitialized() {
    }

    public void onFragmentResult(int requestCode, int resultType, Bundle data) {

    }

    /**
     * Default: the options menu follows the visibility flag; ChatTabsFragment and
     * ChatListFragment2 forward to children as well.
     */
    public void onMenuVisibilityChanged(int type, boolean visible) {
        setHasOptionsMenu(visible);
    }


    @Override
    public void refresh() {
    }

    @Override
    public FirebaseConfigHelper getMapState() {
        // Delegates to the host, so it needs an attached fragment.
        return hostCallbacks.getState();
    }

    @Override
    public void showUser(UserMarker user) {

    }

    @Override
    public void showUserDelayed(UserMarker user, long offset) {

    }

    @Override
    public void showUserAt(UserMarker user, LatLng at) {

    }

    @Override
    public void setMapEnabled(boolean isEnabled) {

    }

    @Override
    public void setUserSelected(UserMarker user, boolean isSelected) {

    }

    @Override
    public void zoomTo(LatLng target, float zoomLevel) {

    }

    @Override
    public void moveTo(LatLng at) {

    }

    @Override
    public void setUserVisible(UserMarker user, boolean isVisible) {

    }

    @Override
    public void onAction(String action, boolean isSuccess, int resultCode, boolean isOrdered) {

    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public boolean canSelect(int index) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Default false; ChatListFragment2.isEnabled pops an active chat child that reports false.
        return false;
    }

    @Override
    public void clearMap() {

    }

    @Override
    public void addItem(com.google.maps.android.clustering.Cluster item) {

    }

    @Override
    public UserMarker findUser(String userID) {
        return null;
    }

    @Override
    public void onPositionChanged(int from, int to) {

    }

    @Override
    public void onItemAction(View itemView, int itemType, String itemData) {

    }

    @Override
    public void onItemClick(View itemView, int itemType, String itemData) {
    }

    public void onUserRemoved(String userID) {
    }

    @Override
    public void onItemLongClick(View itemView, int itemType, String itemData) {

    }

    @Override
    public void onAvatarClick(View itemView, int actionType, String itemData) {

    }

    @Override
    public void onSnackbarShown(View itemView) {

    }

    @Override
    public void onSnackbarDismissed(View itemView) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Becoming visible asks the host to remove the item for this page type; skipped when not
        // yet attached.
        if (isVisible) {
            if (hostCallbacks != null) {
                hostCallbacks.removeItem(getPageType());
            }
        }
    }

    @Override
    public String getPeerDisplayName() {
        return null;
    }

    public void onNotificationLaunch(Bundle args) {
    }

    @Override
    public void onMessageShown(String key, String value) {
    }

    public void onFragmentHidden() {
    }

    public void onReset() {
    }

    public String getFragmentTag() {
        // The same title lookup ChatListFragment2 uses to find its children, so a child's tag
        // depends only on its page type.
        return ScreenTitles.getScreenTitle(getPageType());
    }

    @Override
    public boolean isBusy() {
        // Default reports busy; subclasses override it to report otherwise.
        return true;
    }

    @Override
    public void onRatingSubmitted(int rating, String desc) {
    }
}
