// Stand-in for Twitter Kit's OkHttpClientHelper: OkHttp clients that authenticate with a guest session or sign with a user session.
package com.twitter.sdk.android.core.internal.network;

import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.internal.interceptor.AuthHeaderInterceptor;
import com.twitter.sdk.android.core.internal.interceptor.OAuthSigningInterceptor;
import com.twitter.sdk.android.core.internal.interceptor.TokenAuthenticator;

import okhttp3.OkHttpClient;

public class OkHttpClientHelper {

    public static OkHttpClient getOkHttpClient(GuestSessionProvider guestSessionProvider) {
        return new OkHttpClient.Builder()
                .addInterceptor(new AuthHeaderInterceptor(guestSessionProvider))
                .authenticator(new TokenAuthenticator(guestSessionProvider))
                .build();
    }

    public static OkHttpClient getOkHttpClient(Session<? extends TwitterAuthToken> session,
                                               TwitterAuthConfig authConfig) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        return new OkHttpClient.Builder()
                .addInterceptor(new OAuthSigningInterceptor(session, authConfig))
                .build();
    }
}
