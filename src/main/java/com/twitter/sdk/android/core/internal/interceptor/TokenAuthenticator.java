/*
 * Answers OkHttp authentication challenges for guest requests. It rebuilds the session that the
 * failed request used from its headers and asks the provider to refresh it. If a new token comes
 * back, it returns the same request with the new headers. Returning null tells OkHttp to stop and
 * pass the failed response back.
 */
package com.twitter.sdk.android.core.internal.interceptor;

import com.twitter.sdk.android.core.GuestSession;
import com.twitter.sdk.android.core.GuestSessionProvider;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {
    final GuestSessionProvider sessionManager;

    public TokenAuthenticator(GuestSessionProvider sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Request authenticate(Route route, Response request) throws IOException {
        // The parameter is the failed response, despite its name.
        return this.buildRetryRequest(request);
    }

    Request buildRetryRequest(Response response) {
        Request request = null;
        // A null return covers three cases: the response already followed an earlier one, the
        // refresh produced no session, or the refreshed session has no token.
        if (this.isRetryAllowed(response)) {
            GuestSession session = this.sessionManager.refreshCurrentSession(this.sessionFromRequest(response));
            GuestAuthToken authToken = session == null ? null : session.getAuthToken();
            if (authToken != null) {
                Request newResponse = response.request();
                request = this.withAuthHeaders(newResponse, authToken);
            }
        }

        return request;
    }

    /**
     * Returns null unless both headers are present on the failed request, so a request sent
     * without guest headers gets no session to refresh.
     */
    GuestSession sessionFromRequest(Response response) {
        Headers requestHeaders = response.request().headers();
        String authHeader = requestHeaders.get("Authorization");
        String guestToken = requestHeaders.get("x-guest-token");
        GuestSession session = null;
        if (authHeader != null && guestToken != null) {
            // Strips the lowercase "bearer " prefix written by AuthHeaderInterceptor; for example,
            // "bearer abc" becomes "abc".
            GuestAuthToken authToken = new GuestAuthToken("bearer", authHeader.replace("bearer ", ""), guestToken);
            session = new GuestSession(authToken);
        }

        return session;
    }

    Request withAuthHeaders(Request request, GuestAuthToken authToken) {
        Request.Builder builder = request.newBuilder();
        AuthHeaderInterceptor.addAuthHeaders(builder, authToken);
        return builder.build();
    }

    // Only the first response may be retried
    boolean isRetryAllowed(Response response) {
        boolean allowRetry = true;
        int responseCount = 1;

        // Counts the chain of earlier responses. A response with no prior gives 1, which allows a
        // retry; a response with one prior gives 2, which blocks it.
        for (Response prior = response.priorResponse(); prior != null; prior = prior.priorResponse()) {
            ++responseCount;
        }

        if (responseCount >= 2) {
            allowRetry = false;
        }

        return allowRetry;
    }
}
