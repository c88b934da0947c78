/*
 * Signs each outgoing OkHttp request with an OAuth 1.0a Authorization header. It first rebuilds
 * the URL with every query name and value percent-encoded. It then builds the header from the auth
 * config, the session's token, the method, the rewritten URL and, for POST form bodies, the form
 * fields. The signature is built from the same URL that is sent.
 */
package com.twitter.sdk.android.core.internal.interceptor;

import com.twitter.sdk.android.core.AuthToken;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.internal.network.UrlUtils;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aHeaders;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OAuthSigningInterceptor implements Interceptor {
    final TwitterAuthConfig authConfig;
    final Session<? extends AuthToken> sessionManager;

    public OAuthSigningInterceptor(Session<? extends AuthToken> sessionManager, TwitterAuthConfig authConfig) {
        this.sessionManager = sessionManager;
        this.authConfig = authConfig;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // The URL is rewritten before signing, so the header is computed over exactly the query
        // string that goes out.
        Request newRequest = request.newBuilder().url(this.encodeHeaders(request.url())).build();
        String oauthHeader = this.buildAuthorizationHeader(newRequest);
        newRequest = newRequest.newBuilder().header("Authorization", oauthHeader).build();
        return chain.proceed(newRequest);
    }

    // Rebuilds the url with every query name and value percent-encoded
    HttpUrl encodeHeaders(HttpUrl headersToEncode) {
        // query(null) clears the existing query, so the loop below re-adds every parameter once
        // and keeps the original order.
        HttpUrl.Builder encodedHeadersBuilder = headersToEncode.newBuilder().query(null);
        int size = headersToEncode.querySize();

        for (int i = 0; i < size; ++i) {
            // The names and values are already encoded by UrlUtils.percentEncode, so they are
            // added with addEncodedQueryParameter to stop OkHttp encoding them a second time.
            encodedHeadersBuilder.addEncodedQueryParameter(UrlUtils.percentEncode(headersToEncode.queryParameterName(i)), UrlUtils.percentEncode(headersToEncode.queryParameterValue(i)));
        }

        return encodedHeadersBuilder.build();
    }

    String buildAuthorizationHeader(Request request) throws IOException {
        // The null argument is passed in the slot between the token and the method.
        return (new OAuth1aHeaders()).getAuthorizationHeader(this.authConfig, this.sessionManager.getAuthToken(), null, request.method(), request.url().toString(), this.getFormParams(request));
    }

    /**
     * Returns an empty map for every method other than POST, and also for POST bodies that are not
     * FormBody. If a form name repeats, the later value overwrites the earlier one in the map.
     */
    Map<String, String> getFormParams(Request request) throws IOException {
        Map<String, String> formParams = new HashMap<>();
        // Locale.US keeps the uppercase conversion independent of the device locale, so "post"
        // always matches "POST".
        String method = request.method().toUpperCase(Locale.US);
        if ("POST".equals(method)) {
            RequestBody body = request.body();
            if (body instanceof FormBody) {
                FormBody formBody = (FormBody) body;

                for (int i = 0; i < formBody.size(); ++i) {
                    formParams.put(formBody.name(i), formBody.value(i));
                }
            }
        }

        return formParams;
    }
}
