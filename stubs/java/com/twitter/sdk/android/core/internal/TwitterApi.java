// Stand-in for Twitter Kit's TwitterApi: the base URL of the Twitter REST API.
package com.twitter.sdk.android.core.internal;

public class TwitterApi {

    public static final String BASE_HOST_URL = "https://api.twitter.com";

    private final String baseHostUrl;

    public TwitterApi() {
        this(BASE_HOST_URL);
    }

    public TwitterApi(String baseHostUrl) {
        this.baseHostUrl = baseHostUrl;
    }

    public String getBaseHostUrl() {
        return baseHostUrl;
    }
}
