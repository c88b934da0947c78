// Stand-in for Twitter Kit's TwitterAuthToken: an OAuth 1.0a user token and its secret.
package com.twitter.sdk.android.core;

import com.google.gson.annotations.SerializedName;

public class TwitterAuthToken extends AuthToken {

    @SerializedName("token")
    public final String token;

    @SerializedName("secret")
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    @Override
    public boolean isExpired() {
        // OAuth 1.0a tokens do not expire.
        return false;
    }
}
