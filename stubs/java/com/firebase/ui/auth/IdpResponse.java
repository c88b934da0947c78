// Stand-in for FirebaseUI Auth's IdpResponse: the sign-in result carried in the result Intent (provider and email, or an error code).
package com.firebase.ui.auth;

import android.content.Intent;
import android.os.Bundle;

public class IdpResponse {

    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final String providerType;
    private final String email;
    private final int errorCode;

    public IdpResponse(String providerType, String email) {
        this(providerType, email, 0);
    }

    public IdpResponse(int errorCode) {
        this(null, null, errorCode);
    }

    private IdpResponse(String providerType, String email, int errorCode) {
        this.providerType = providerType;
        this.email = email;
        this.errorCode = errorCode;
    }

    /** Null when the Intent carries no response (for example a cancelled sign-in). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        Bundle bundle = resultIntent.getBundleExtra(EXTRA_IDP_RESPONSE);
        if (bundle == null) {
            return null;
        }
        return new IdpResponse(bundle.getString("provider"), bundle.getString("email"),
                bundle.getInt("error_code"));
    }

    public Intent toIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("provider", providerType);
        bundle.putString("email", email);
        bundle.putInt("error_code", errorCode);
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, bundle);
    }

    public String getProviderType() {
        return providerType;
    }

    public String getEmail() {
        return email;
    }

    /** 0 on success; 10 is no network, 20 an unknown error. */
    public int getErrorCode() {
        return errorCode;
    }
}
