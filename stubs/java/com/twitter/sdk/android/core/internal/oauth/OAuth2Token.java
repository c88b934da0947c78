// Stand-in for Twitter Kit's OAuth2Token: an app-only bearer token (type and access token).
package com.twitter.sdk.android.core.internal.oauth;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.AuthToken;

public class OAuth2Token extends AuthToken {

    public static final String TOKEN_TYPE_BEARER = "bearer";

    @SerializedName("token_type")
    private final String tokenType;

    @SerializedName("access_token")
    private final String accessToken;

    public OAuth2Token(String tokenType, String accessToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public boolean isExpired() {
        // Bearer tokens stay valid until revoked.
        return false;
    }
}
