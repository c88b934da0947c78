// Stand-in for Firebase Auth's FirebaseUser: a signed-in user with its provider entries (no service behind it).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser implements UserInfo {

    private final String uid;
    private final String providerId;
    private final String displayName;
    private final String email;
    private final String phoneNumber;
    private final Uri photoUrl;
    private final List<UserInfo> providerData = new ArrayList<>();
    private String idToken;

    /**
     * A stand-in user as a sign-in would produce it. providerData holds one entry per linked
     * provider (for example a FirebaseUser built with providerId "twitter.com" and that
     * provider's uid).
     */
    public FirebaseUser(String uid, String providerId, String displayName, String email,
                        String phoneNumber, Uri photoUrl, List<? extends UserInfo> providerData) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.photoUrl = photoUrl;
        if (providerData != null) {
            this.providerData.addAll(providerData);
        }
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.unmodifiableList(providerData);
    }

    /**
     * The token is made when first asked for and made anew when forceRefresh is set.
     */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (idToken == null || forceRefresh) {
            idToken = UUID.randomUUID().toString();
        }
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        source.setResult(new GetTokenResult(idToken));
        return source.getTask();
    }
}
