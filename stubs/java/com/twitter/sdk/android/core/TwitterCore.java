// Stand-in for Twitter Kit's TwitterCore: the app's auth config and its guest session provider; set up once with initialize(config).
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.TwitterApi;

public class TwitterCore {

    private static TwitterCore instance;

    private final TwitterAuthConfig authConfig;
    private GuestSessionProvider guestSessionProvider;

    TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /** Stand-in for Twitter.initialize: makes the instance that getInstance() returns. */
    public static synchronized TwitterCore initialize(TwitterAuthConfig authConfig) {
        instance = new TwitterCore(authConfig);
        return instance;
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public synchronized GuestSessionProvider getGuestSessionProvider() {
        if (guestSessionProvider == null) {
            guestSessionProvider = new GuestSessionProvider(authConfig, new TwitterApi());
        }
        return guestSessionProvider;
    }
}
