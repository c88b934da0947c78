/*
 * Shows the login screen and keeps its main button in step with the login, sync and profile states
 * stored in UserPrefs. onAttach captures the host callback, onCreateView builds the view and its
 * click handlers, and each onResume registers a local receiver for FACEBOOK_LOGIN_FAILED and
 * decides whether the button spins while the host's background service runs or becomes clickable
 * again; onPause unregisters the receiver. The button's state lives in the BUTTON_STATE view tag,
 * 1 enabled and 0 disabled, so repeated enable or disable calls return early.
 */
package com.ui.components.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.FacebookSdk;
import com.talmetec.Analytics;
import com.ui.ChatContracts;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.UserPrefs;

import java.util.Arrays;

/**
 * Login screen. The main button hands off to the host through callback.startFacebookLogin, and "other
 * options" starts a sign-in flow answered in onActivityResult under request code 12312. The host
 * must implement ChatContracts.ChatScreen, or onAttach throws.
 */
public class SaLoginFragment extends Fragment {

    private static final String TAG = SaLoginFragment.class.getSimpleName();
    /**
     * Fixed in onCreate from the stored login state being 0, and kept for the life of this
     * instance; it decides both the success handling in onActivityResult and the sync update in
     * onResume.
     */
    private boolean isRelogin = false;

    /**
     * Set in onCreateView and tied to this fragment's lifecycle; disableLoginButton relies on it,
     * so that method needs the view to have been created.
     */
    private RequestManager glideRequests;

    public static SaLoginFragment newInstance() {
        return new SaLoginFragment();
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while attached.
     */
    private ChatContracts.ChatScreen callback = null;

    /**
     * Registered only between onResume and onPause; the getActivity check also ignores a broadcast
     * arriving after detach.
     */
    private BroadcastReceiver loginFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                if (intent.getAction().equals("FACEBOOK_LOGIN_FAILED")) {
                    Logger.logVerbose(TAG + " facebook login failed async event received while being on SALoginFragment, enable Login button");
                    enableLoginButton();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int facebookLoginState = UserPrefs.getFacebookLoginState(getContext());

        // Login state 0 at creation marks a relogin.
        isRelogin = (facebookLoginState == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen view is logged only on a fresh creation, not when the fragment is recreated
        // from saved state.
        if (savedInstanceState == null) {
            Analytics.logScreenView(getContext(), getClass().getName());
        }

        Logger.logVerbose(TAG + " onCreateView Called for SALoginFragment --> " + this);

        View parentView = inflater.inflate(R.layout.activity_login, container, false);

        glideRequests = Glide.with(this);
        ImageView mainImageView = (ImageView) parentView.findViewById(R.id.login_background);
        glideRequests.load(R.drawable.welcome_bg).into(mainImageView);

        ImageView loading_image = (ImageView) parentView.findViewById(R.id.logo_loading_image);

        // The logo is a square a quarter of the screen width, e.g. 270 by 270 px on a 1080 px wide
        // display.
        loading_image.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / 4;
        loading_image.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / 4;
        loading_image.requestLayout();
        glideRequests.load(R.drawable.logo_loading).into(loading_image);

        final View loginButton = parentView.findViewById(R.id.login__button);

        // Sync state -1 gets the first-login label; any other state gets the label used after a
        // logout.
        if (UserPrefs.getFacebookSyncState(getContext()) == -1) {
            ((Button) loginButton.findViewById(R.id.button_)).setText(R.string.fb_login_text);
        } else {
            ((Button) loginButton.findViewById(R.id.button_)).setText(R.string.login_from_logout_text);
        }

        setupOtherOptions(parentView);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Logger.logVerbose(TAG + " Starting facebook login");

                Analytics.logSignUp(FacebookSdk.getApplicationContext(), (ContactPrivacyManager.CachedProfile) null, "click");
                // The button is disabled right after the hand-off; the failure broadcast or the
                // next onResume makes it clickable again.
                callback.startFacebookLogin();
                disableLoginButton();
            }
        });

        // FIRST_LAUNCH_LOGGED is set after the event, so the first_launch sign-up event is sent
        // once per stored preferences, and never for a recreated fragment.
        if (savedInstanceState == null) {
            boolean gotLogged = UserPrefs.getBooleanPreference(getContext(), UserPrefs.FIRST_LAUNCH_LOGGED, false);
            if (!gotLogged) {
                Analytics.logSignUp(FacebookSdk.getApplicationContext(), (ContactPrivacyManager.CachedProfile) null, "first_launch");
                UserPrefs.setBooleanPreference(getContext(), UserPrefs.FIRST_LAUNCH_LOGGED, true);
            }
        }

        TextView SAInfo = (TextView) parentView.findViewById(R.id.login_page_sa_info);
        SAInfo.setText(getString(R.string.sa_text));

        TextView tnc = (TextView) parentView.findViewById(R.id.login_page_sa_tnc);
        // LinkMovementMethod makes the spans in these texts respond to taps.
        tnc.setMovementMethod(LinkMovementMethod.getInstance());
        AppHelper.replaceUrlSpans(tnc);

        TextView privacy = (TextView) parentView.findViewById(R.id.login_page_sa_link);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        AppHelper.replaceUrlSpans(privacy);

        return parentView;
    }

    /**
     * setOnClickListener replaces any earlier listener, so calling this again from
     * setOtherOptionsVisible leaves a single handler.
     */
    private void setupOtherOptions(View parentView) {
        View otherOptions = parentView.findViewById(R.id.login_page_other_options);
        otherOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isLoggedOut() is true, sync state is reset to -1 and a sign-in flow with
                // Twitter and Google providers starts. Otherwise a toast is shown and
                // syncProfile(true) is called.
                if (com.firebase.login.FirebaseLoginManager.getInstance(getActivity()).isLoggedOut()) {
                    // Reset state
                    UserPrefs.setFacebookSyncState(FacebookSdk.getApplicationContext(), -1);
                    startActivityForResult(com.firebase.ui.auth.AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setTosUrl("http://www.app.example/legal.html")
                            .setPrivacyPolicyUrl("http://www.app.example/legal.html#privacy")
                            .setTheme(R.style.SignupTheme)
                            .setAllowNewEmailAccounts(false)
                            .setLogo(R.drawable.logo_welcome)
                            .setIsSmartLockEnabled(false)
                            .setAvailableProviders(Arrays.asList(new com.firebase.ui.auth.AuthUI.IdpConfig.Builder("twitter.com").build(), new com.firebase.ui.auth.AuthUI.IdpConfig.Builder("google.com").build()))

                            .build(), 12312);
                } else {
                    Toast.makeText(FacebookSdk.getApplicationContext(), "Already logged in", Toast.LENGTH_SHORT).show();
                    com.firebase.login.FirebaseLoginManager.getInstance(getActivity()).syncProfile(true);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in flow started by setupOtherOptions is handled; other request codes pass
        // through to super alone.
        if (requestCode == 12312) {
            com.firebase.ui.auth.IdpResponse response = com.firebase.ui.auth.IdpResponse.fromResultIntent(data);
            // On success, login state 1 and the toast are applied only when this is not a relogin.
            // syncProfile(isRelogin) runs in both cases.
            if (resultCode == Activity.RESULT_OK) {
                if (!isRelogin) {
                    UserPrefs.setFacebookLoginState(FacebookSdk.getApplicationContext(), 1);
                    Toast.makeText(FacebookSdk.getApplicationContext(), "Sign in success", Toast.LENGTH_SHORT).show();
                }
                com.firebase.login.FirebaseLoginManager.getInstance(getActivity()).syncProfile(isRelogin);
                return;
            } else {
                // Sign in failed
                if (response == null) {
                    // A null response is treated as the user cancelling the flow.
                    Toast.makeText(FacebookSdk.getApplicationContext(), "Sign in cancelled", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Error code 10 gets the network toast, and 20 and every other code get the same
                // unknown-error toast.
                if (response.getErrorCode() == 10) {
                    Toast.makeText(FacebookSdk.getApplicationContext(), "Sign in failed network issue", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (response.getErrorCode() == 20) {
                    Toast.makeText(FacebookSdk.getApplicationContext(), "Sign in failed unknown error", Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(FacebookSdk.getApplicationContext(), "Sign in failed unknown error", Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Called before super.onAttach with the application context. The
        // FacebookSdk.getApplicationContext() calls below pass their result where a Context is expected.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        // The callback is checked after super.onAttach, so a host without ChatScreen fails on
        // attach.
        super.onAttach(context);
        if (context instanceof ChatContracts.ChatScreen) {
            callback = (ChatContracts.ChatScreen) context;
        } else {
            throw new RuntimeException(context.toString() + "must implement SALoginFragmentCallback");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Returns early when the tag already says enabled; otherwise it shows the root container if
     * that is the switcher's next view, makes the button clickable and restores the static icon.
     */
    @SuppressWarnings({"ResourceType"})
    public void enableLoginButton() {
        if (getActivity() != null) {

            Logger.logVerbose(TAG + " EnableLoginButton on " + this);
            final View loginButton = getActivity().findViewById(R.id.login__button);
            Integer currentState = (Integer) loginButton.getTag(R.id.BUTTON_STATE);

            if ((currentState != null) && currentState.equals(1)) {
                return;
            }

            loginButton.setTag(R.id.BUTTON_STATE, 1);

            ViewSwitcher switcher = (ViewSwitcher) getActivity().findViewById(R.id.login_switcher);


            View rootContainer = getActivity().findViewById(R.id.root_container);

            TextView versionText = (TextView) rootContainer.findViewById(R.id.version_text);
            versionText.setText("0.9.0.38 (Beta)");

            ImageView facebookLoginButton = (ImageView) getActivity().findViewById(R.id.facebook_login_button);

            // Flipping only when the root container is next keeps repeated calls from toggling
            // back to the other view.
            if (switcher.getNextView() == rootContainer) {
                switcher.showNext();

            }
            loginButton.setClickable(true);

            // Clearing the Glide request first stops the pending loading animation from
            // overwriting the static icon.
            Glide.clear(facebookLoginButton);
            facebookLoginButton.setImageResource(R.drawable.fb_icon);


        }
    }

    /**
     * Returns early when the tag already says disabled; otherwise it shows the animated loading
     * image and blocks further clicks.
     */
    public void disableLoginButton() {

        if (getActivity() != null) {
            Logger.logVerbose(TAG + " DisableLoginButton ");
            final View loginButton = getActivity().findViewById(R.id.login__button);
            Integer currentState = (Integer) loginButton.getTag(R.id.BUTTON_STATE);
            if ((currentState != null) && currentState.equals(0)) {
                return;
            }
            loginButton.setTag(R.id.BUTTON_STATE, 0);

            ImageView facebookLoginButton = (ImageView) getActivity().findViewById(R.id.facebook_login_button);
            // DiskCacheStrategy.SOURCE caches the original loading image data on disk for later
            // loads.
            glideRequests.load(R.drawable.loading_fb_blue).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).into(facebookLoginButton);

            loginButton.setClickable(false);
        }
    }


    @Override
    public void onDestroy() {
        Logger.logVerbose(TAG + " destroying SALoginFragment : " + this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("FACEBOOK_LOGIN_FAILED");
        // Registered on every resume and removed on every pause, so a failure broadcast only
        // reaches the visible fragment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginFailedReceiver, intentFilter);

        boolean connectedToFacebook = (UserPrefs.getFacebookLoginState(getContext()) == 1);
        if (connectedToFacebook) {

            int profileState = UserPrefs.getProfileState(getContext());

            Logger.logVerbose(TAG + "Current profile state = " + profileState);
            // Bit 2 marks a profile update in progress and bit 3 permission to continue; for
            // example state 12 sets both, state 4 only in progress.
            boolean isInProgress = ((profileState & 4) == 4);
            boolean mayContinue = ((profileState & 8) == 8);
            boolean firstLogin = UserPrefs.getBooleanPreference(getContext(), UserPrefs.USER_FRESH_LOGIN, true);

            Logger.logVerbose(TAG + "isInProgress = " + isInProgress + " mayContinue = " + mayContinue + " isReloginAfterLogout = " + isRelogin + " firstLogin = " + firstLogin);
            // The sync update is skipped only for a fresh login whose profile work is in progress
            // and may not continue.
            if (!((firstLogin) && (isInProgress) && (!mayContinue))) {

                if (isRelogin) {
                    if (UserPrefs.getFacebookLoginState(getContext()) != 11) {
                        Logger.logVerbose(TAG + "update facebook sync status and continue...");
                        // Writing sync state 9 here feeds the switch below, which reads the state
                        // again after this point.
                        UserPrefs.setFacebookSyncState(getContext(), 9);
                    } else {
                        Logger.logInfo(TAG + " UUID Change detected.");
                    }
                } else {
                    Logger.logInfo(TAG + "User profile sync is pending");
                }

            }
        }

        // Read after the block above so a 9 written there takes effect in the same resume.
        int facebookSyncState = UserPrefs.getFacebookSyncState(getContext());
        int facebookLoginState = UserPrefs.getFacebookLoginState(getContext());

        Logger.logVerbose(TAG + " Facebook Sync State " + facebookSyncState + " login State = " + facebookLoginState);

        if (connectedToFacebook) {
            boolean pendingCheck = false;
            // States 6, 7, 11 and 9 keep the button busy and start the background service; state 9
            // also asks for the main fragment unless this is a relogin. Any other state, or no
            // login, re-enables the button.
            switch (facebookSyncState) {

                case 6:
                case 7:
                case 11:
                    pendingCheck = true;
                    break;
                case 9:
                    if (!isRelogin) {
                        callback.requestMainFragment();
                    }
                    pendingCheck = true;
                    break;
            }

            if (pendingCheck) {
                disableLoginButton();
                callback.startBackgroundService();
            } else {
                enableLoginButton();
            }
        } else {
            enableLoginButton();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginFailedReceiver);

    }

    /**
     * Does nothing before the view exists or after it is destroyed, and re-binds the listener
     * every time it runs.
     */
    public void setOtherOptionsVisible(boolean visible) {
        if (getView() != null) {
            getView().findViewById(R.id.login_page_other_options).setVisibility(visible ? View.VISIBLE : View.GONE);
            setupOtherOptions(getView());
        }
    }

}
