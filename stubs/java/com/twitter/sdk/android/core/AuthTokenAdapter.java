// Stand-in for Twitter Kit's AuthTokenAdapter: (de)serializes an AuthToken with a type name so the right token class comes back.
package com.twitter.sdk.android.core;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.twitter.sdk.android.core.internal.oauth.GuestAuthToken;
import com.twitter.sdk.android.core.internal.oauth.OAuth2Token;

import java.lang.reflect.Type;

public class AuthTokenAdapter implements JsonSerializer<AuthToken>, JsonDeserializer<AuthToken> {

    private static final String AUTH_TYPE = "auth_type";
    private static final String AUTH_TOKEN = "auth_token";

    // A plain Gson, so that writing a token's own fields does not come back to this adapter.
    private final Gson gson = new Gson();

    @Override
    public JsonElement serialize(AuthToken src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty(AUTH_TYPE, typeName(src.getClass()));
        json.add(AUTH_TOKEN, gson.toJsonTree(src));
        return json;
    }

    @Override
    public AuthToken deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        String type = object.getAsJsonPrimitive(AUTH_TYPE).getAsString();
        return gson.fromJson(object.get(AUTH_TOKEN), tokenClass(type));
    }

    static String typeName(Class<?> cls) {
        if (cls == GuestAuthToken.class) {
            return "guest";
        } else if (cls == OAuth2Token.class) {
            return "oauth2";
        } else if (cls == TwitterAuthToken.class) {
            return "oauth1a";
        }
        throw new JsonParseException("Unknown auth token type " + cls.getName());
    }

    static Class<? extends AuthToken> tokenClass(String type) {
        if ("guest".equals(type)) {
            return GuestAuthToken.class;
        } else if ("oauth2".equals(type)) {
            return OAuth2Token.class;
        } else if ("oauth1a".equals(type)) {
            return TwitterAuthToken.class;
        }
        throw new JsonParseException("Unknown auth token type " + type);
    }
}
