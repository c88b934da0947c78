// Stand-in for Twitter Kit's Session: an auth token and the id of the user it belongs to.
package com.twitter.sdk.android.core;

import com.google.gson.annotations.SerializedName;

public class Session<T extends AuthToken> {

    @SerializedName("auth_token")
    private final T authToken;

    @SerializedName("id")
    private final long id;

    public Session(T authToken, long id) {
        if (authToken == null) {
            throw new IllegalArgumentException("AuthToken must not be null.");
        }
        this.authToken = authToken;
        this.id = id;
    }

    public T getAuthToken() {
        return authToken;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Session<?> session = (Session<?>) o;
        return id == session.id && authToken.equals(session.authToken);
    }

    @Override
    public int hashCode() {
        return 31 * authToken.hashCode() + (int) (id ^ (id >>> 32));
    }
}
