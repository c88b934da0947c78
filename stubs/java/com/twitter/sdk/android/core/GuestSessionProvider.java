// Stand-in for Twitter Kit's GuestSessionProvider: holds the guest session and gets a new one (app-only bearer token, then a guest token) from the Twitter API when there is none or it expired.
package com.twitter.sdk.android.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.network.UrlUtils;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GuestSessionProvider {

    private final TwitterAuthConfig authConfig;
    private final TwitterApi api;
    private final OkHttpClient client = new OkHttpClient();
    private GuestSession currentSession;

    public GuestSessionProvider(TwitterAuthConfig authConfig, TwitterApi api) {
        this.authConfig = authConfig;
        this.api = api;
    }

    /** The held session, or a new one when there is none or its token expired; null if none can be had. */
    public synchronized GuestSession getCurrentSession() {
        if (currentSession == null || currentSession.getAuthToken().isExpired()) {
            currentSession = requestGuestSession();
        }
        return currentSession;
    }

    /**
     * Replaces the given expired session with a new one, unless another caller already did; returns
     * the session to use (null if none can be had).
     */
    public synchronized GuestSession refreshCurrentSession(GuestSession expiredSession) {
        if (currentSession == null || currentSession.equals(expiredSession)
                || (expiredSession != null && sameToken(currentSession, expiredSession))) {
            currentSession = requestGuestSession();
        }
        return currentSession;
    }

    private static boolean sameToken(GuestSession a, GuestSession b) {
        GuestAuthToken ta = a.getAuthToken();
        GuestAuthToken tb = b.getAuthToken();
        return ta.getAccessToken() != null && ta.getAccessToken().equals(tb.getAccessToken())
                && ta.getGuestToken() != null && ta.getGuestToken().equals(tb.getGuestToken());
    }

    private GuestSession requestGuestSession() {
        try {
            String credentials = UrlUtils.percentEncode(authConfig.getConsumerKey()) + ":"
                    + UrlUtils.percentEncode(authConfig.getConsumerSecret());
            String basic = "Basic " + okio.ByteString.encodeString(credentials, Charset.forName("UTF-8")).base64();
            JsonObject appToken = post(api.getBaseHostUrl() + "/oauth2/token", basic,
                    new FormBody.Builder().add("grant_type", "client_credentials").build());
            String tokenType = appToken.get("token_type").getAsString();
            String accessToken = appToken.get("access_token").getAsString();

            JsonObject guest = post(api.getBaseHostUrl() + "/1.1/guest/activate.json", "Bearer " + accessToken,
                    RequestBody.create(null, new byte[0]));
            String guestToken = guest.get("guest_token").getAsString();
            return new GuestSession(new GuestAuthToken(tokenType, accessToken, guestToken));
        } catch (Exception e) {
            Twitter.getLogger().e("Twitter", "Failed to get a guest session " + e.getMessage());
            return null;
        }
    }

    private JsonObject post(String url, String authorization, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).header("Authorization", authorization).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }
}
