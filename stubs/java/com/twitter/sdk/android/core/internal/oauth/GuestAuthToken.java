// Stand-in for Twitter Kit's GuestAuthToken: a bearer token plus a guest token, which expires three hours after it was made.
package com.twitter.sdk.android.core.internal.oauth;

import com.google.gson.annotations.SerializedName;

public class GuestAuthToken extends OAuth2Token {

    private static final long EXPIRES_IN_MS = 3 * 60 * 60 * 1000L;

    @SerializedName("guest_token")
    private final String guestToken;

    public GuestAuthToken(String tokenType, String accessToken, String guestToken) {
        super(tokenType, accessToken);
        this.guestToken = guestToken;
    }

    public String getGuestToken() {
        return guestToken;
    }

    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() >= createdAt + EXPIRES_IN_MS;
    }
}
