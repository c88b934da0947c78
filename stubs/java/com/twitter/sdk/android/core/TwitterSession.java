// Stand-in for Twitter Kit's TwitterSession: a signed-in user's OAuth 1.0a session.
package com.twitter.sdk.android.core;

import com.google.gson.annotations.SerializedName;

public class TwitterSession extends Session<TwitterAuthToken> {

    @SerializedName("user_name")
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        super(authToken, userId);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
