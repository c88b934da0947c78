// Stand-in for Twitter Kit's AuthToken: base of the token types, with its creation time.
package com.twitter.sdk.android.core;

import com.google.gson.annotations.SerializedName;

public abstract class AuthToken {

    @SerializedName("created_at")
    protected final long createdAt;

    public AuthToken() {
        this(System.currentTimeMillis());
    }

    protected AuthToken(long createdAt) {
        this.createdAt = createdAt;
    }

    public abstract boolean isExpired();
}
