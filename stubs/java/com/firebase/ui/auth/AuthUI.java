// Stand-in for FirebaseUI Auth's AuthUI: builds the sign-in Intent (to the stand-in KickoffActivity) from the builder's settings.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    public static final String EXTRA_PROVIDERS = "extra_providers";
    public static final String EXTRA_TOS_URL = "extra_tos_url";
    public static final String EXTRA_PRIVACY_POLICY_URL = "extra_privacy_policy_url";
    public static final String EXTRA_THEME = "extra_theme";
    public static final String EXTRA_LOGO = "extra_logo";
    public static final String EXTRA_SMART_LOCK = "extra_smart_lock_enabled";
    public static final String EXTRA_ALLOW_NEW_EMAILS = "extra_allow_new_emails";

    private static AuthUI instance;

    private final Context context;

    private AuthUI(Context context) {
        this.context = context;
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI(ActivityThread.currentApplication());
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public class SignInIntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();
        private String tosUrl;
        private String privacyPolicyUrl;
        private int theme;
        private int logo;
        private boolean smartLockEnabled = true;
        private boolean allowNewEmailAccounts = true;

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            this.tosUrl = tosUrl;
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            this.smartLockEnabled = enabled;
            return this;
        }

        public SignInIntentBuilder setAllowNewEmailAccounts(boolean enabled) {
            this.allowNewEmailAccounts = enabled;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                if (providers.contains(config.getProviderId())) {
                    throw new IllegalArgumentException("Each provider can only be set once. "
                            + config.getProviderId() + " was set twice.");
                }
                providers.add(config.getProviderId());
            }
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, KickoffActivity.class);
            intent.putStringArrayListExtra(EXTRA_PROVIDERS, new ArrayList<>(providers));
            intent.putExtra(EXTRA_TOS_URL, tosUrl);
            intent.putExtra(EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl);
            intent.putExtra(EXTRA_THEME, theme);
            intent.putExtra(EXTRA_LOGO, logo);
            intent.putExtra(EXTRA_SMART_LOCK, smartLockEnabled);
            intent.putExtra(EXTRA_ALLOW_NEW_EMAILS, allowNewEmailAccounts);
            return intent;
        }
    }

    public static class IdpConfig {

        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class Builder {

            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }
    }
}
