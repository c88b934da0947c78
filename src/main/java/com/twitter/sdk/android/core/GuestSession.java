/*
 * Stores a guest auth token as a session and converts such sessions to JSON strings and back. The
 * nested serializer builds one Gson instance that reads and writes the token through
 * AuthTokenAdapter. Both directions catch failures and log them, returning an empty string or null
 * instead.
 */
package com.twitter.sdk.android.core;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;

public class GuestSession extends Session<GuestAuthToken> {

    public GuestSession(GuestAuthToken authToken) {
        // Every guest session passes the same 0L here, so that value never tells two guest
        // sessions apart.
        super(authToken, 0L);
    }

    public static class SessionSerializer implements com.twitter.sdk.android.core.internal.persistence.SerializationStrategy {
        private final Gson gson;

        public SessionSerializer() {
            this.gson = (new GsonBuilder())
                    .registerTypeAdapter(GuestAuthToken.class, new AuthTokenAdapter())
                    .create();
        }

        @Override
        public String serialize(Object session) {
            // The cast runs outside any try block, so an object that is not a GuestSession throws
            // ClassCastException rather than yielding an empty string.
            return this.serializeSession((GuestSession) session);
        }

        @Override
        public Object deserialize(String input) {
            return this.deserializeSession(input);
        }

        public String serializeSession(GuestSession session) {
            String result = "";
            // A null session, a session without a token, or a Gson failure all return the empty
            // string.
            if (session != null && session.getAuthToken() != null) {
                try {
                    result = this.gson.toJson(session);
                } catch (Exception e) {
                    Twitter.getLogger().e("Twitter", "Failed to serialize session " + e.getMessage());
                }

            }

            return result;
        }

        public GuestSession deserializeSession(String input) {
            GuestSession session = null;
            // TextUtils.isEmpty is true for null as well as "", so both return null without
            // calling Gson.
            if (!TextUtils.isEmpty(input)) {
                try {
                    session = this.gson.fromJson(input, GuestSession.class);
                } catch (Exception e) {
                    Twitter.getLogger().e("Twitter", "Failed to deserialize session " + e.getMessage());
                }

            }

            return session;
        }
    }
}
