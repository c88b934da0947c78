/*
 * Hosts one settings fragment at a time in R.id.content, chosen by a class name passed in the
 * launching intent. When a preference names a fragment, further screens are swapped in on the back
 * stack. The current fragment and the launch key are saved on state save and restored in onCreate.
 * XMPP status events are relayed to registered dialog listeners, and the activity closes itself on
 * a failed login with reason code 4. A registered Checkable can block the back button.
 */
package com.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.ui.components.fragments.ChatListFragment;
import com.util.BaseGoogleActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseGoogleActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Each listener receives every XMPP status event, in the order it was added.
     */
    public List<ChatContracts.DialogListener> listeners = new ArrayList<>();
    /**
     * While this is set and enabled, onBackPressed ignores the back press. setCheckable and
     * clearPendingBlock replace it.
     */
    private ChatContracts.Checkable backHandler = null;
    private Fragment currentFragment = null;
    private String launchFragmentKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_view_layout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        // A fragment saved by onSaveInstanceState takes priority over the launch key.
        if (null != savedInstanceState) {
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "current_fragment");
        }

        if (null == currentFragment) {
            launchFragmentKey = bundle.getString("launch_fragment_key");
            // The intent's key is used first, and the saved key is consulted only when the intent
            // has none. When the intent carries the key, it is removed from the bundle before the
            // bundle becomes the fragment's arguments.
            if (null == launchFragmentKey && savedInstanceState != null) {
                launchFragmentKey = savedInstanceState.getString("launch_fragment_key");
            } else {
                bundle.remove("launch_fragment_key");
            }
            currentFragment = Fragment.instantiate(this, launchFragmentKey, bundle);
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, currentFragment)
                .commit();

    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        Logger.logInfo(" Creating preference = " + preference.getFragment());
        // ChatListFragment is built through its own factory; every other preference fragment is
        // instantiated by class name with no arguments.
        if (preference.getFragment().equals(ChatListFragment.class.getName())) {
            currentFragment = ChatListFragment.newInstance(3);
        } else {
            currentFragment = PreferenceFragmentCompat.instantiate(preference.getContext(), preference.getFragment());
        }

        // Adding the transaction to the back stack lets the back button return to the previous
        // preference screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, currentFragment)
                .addToBackStack(null).commit();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resolveConnectionError();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Example: a Checkable whose isEnabled returns true swallows the press and the overlay
        // stays. With none set, or a disabled one, the overlay is hidden and normal back
        // navigation runs.
        boolean b = backHandler == null || !backHandler.isEnabled();
        if (b) {
            hideLoadingOverlay();
            super.onBackPressed();
        }
    }

    void hideLoadingOverlay() {
        View v = findViewById(R.id.activity_overlay);
        v.setClickable(false);
        v.setFocusable(false);
        v.setVisibility(View.GONE);
        findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
    }

    @Override
    protected void onXmppStatus(String action, boolean action_status, int reason_code, boolean is_uploading) {
        // Listeners are notified before the activity may finish, so they also see the login
        // failure.
        if (!listeners.isEmpty()) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onAction(action, action_status, reason_code, is_uploading);
            }
        }
        if (action.equals(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS)) {
            if (!action_status && reason_code == 4) {
                finish();
            }
        }
        super.onXmppStatus(action, action_status, reason_code, is_uploading);
    }

    @Override
    public void addDialogListener(ChatContracts.DialogListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDialogListener(ChatContracts.DialogListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setCheckable(ChatContracts.Checkable checkable) {
        backHandler = checkable;
    }

    public void addListener(ChatContracts.DialogListener listener) {
        addDialogListener(listener);
    }

    public void removeListener(ChatContracts.DialogListener listener) {
        removeDialogListener(listener);
    }

    public void requestLogin(int type) {
        startIntegrationService(type);
    }

    public void requestBackendCheck(int type) {
        startIntegrationService(type);
    }

    public void onUserBlocked() {
        hideLoadingOverlay();
    }

    public void clearPendingBlock() {
        setCheckable(null);
    }

    public void openSettingsPage(ContactPrivacyManager.CachedProfile profile, int position, boolean fromSelf) {
        openProfile(profile, position, fromSelf);
    }


    @Override
    public ContactPrivacyManager.CachedProfile getCurrentProfile() {
        return UserPrefs.createProfile(UserPrefs.getStringPreference(this, UserPrefs.USER_UUID, null), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an attached fragment can be put into the bundle. The launch key is saved
        // regardless, so onCreate can rebuild from it.
        if (currentFragment != null && currentFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "current_fragment", currentFragment);
        }
        outState.putString("launch_fragment_key", launchFragmentKey);
    }
}
