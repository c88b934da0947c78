/*
 * Adds guest-token headers to each outgoing OkHttp request. For every call it reads the current
 * guest session from the provider. If there is a token, the request is rebuilt with both headers;
 * otherwise it is sent unchanged.
 */
package com.twitter.sdk.android.core.internal.interceptor;

import com.twitter.sdk.android.core.GuestSession;
import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthHeaderInterceptor implements Interceptor {
    final GuestSessionProvider sessionManager;

    public AuthHeaderInterceptor(GuestSessionProvider sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        GuestSession session = this.sessionManager.getCurrentSession();
        // With no session, or a session lacking a token, the request is sent without any auth
        // headers.
        GuestAuthToken authToken = session == null ? null : session.getAuthToken();
        Response response;
        if (authToken != null) {
            Request.Builder builder = request.newBuilder();
            addAuthHeaders(builder, authToken);
            request = builder.build();
            response = chain.proceed(request);
        } else {
            response = chain.proceed(request);
        }

        return response;
    }

    /**
     * header replaces any existing value with the same name. For example, token type "bearer" and
     * access token "abc" give Authorization "bearer abc".
     */
    static void addAuthHeaders(Request.Builder builder, GuestAuthToken authToken) {
        builder.header("Authorization", authToken.getTokenType() + " " + authToken.getAccessToken());
        builder.header("x-guest-token", authToken.getGuestToken());
    }
}
