package com.welvelix.client.service;

import android.content.Context;

import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;

/**
 * Stores the account-sync values of the Firebase login (FirebaseLoginManager) in the same
 * preferences that the Facebook login uses: the sync state, the login state and the own profile.
 */
public class XmppServiceHelper {

    /** Stores the profile sync state (UserPrefs.setFacebookSyncState). */
    public static void setFacebookSyncState(Context context, int syncState) {
        UserPrefs.setFacebookSyncState(context, syncState);
    }

    /** Stores the login state (UserPrefs.setFacebookLoginState). */
    public static void setFacebookLoginState(Context context, int loginState) {
        UserPrefs.setFacebookLoginState(context, loginState);
    }

    /** Stores the user's own profile (UserPrefs.saveProfile). */
    public static void storeProfile(Context context, CachedProfile profile) {
        UserPrefs.saveProfile(context, profile);
    }
}
