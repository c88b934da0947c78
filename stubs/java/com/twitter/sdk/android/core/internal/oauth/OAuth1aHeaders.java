// Stand-in for Twitter Kit's OAuth1aHeaders: builds an OAuth 1.0a HMAC-SHA1 Authorization header for a request.
package com.twitter.sdk.android.core.internal.oauth;

import com.twitter.sdk.android.core.AuthToken;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.internal.network.UrlUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuth1aHeaders {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The header for method and url (query parameters are taken from the url, percent-decoded).
     * postParams are the decoded names and values of a form body. A TwitterAuthToken adds
     * oauth_token and its secret to the signing key; other tokens sign with the consumer only.
     */
    public String getAuthorizationHeader(TwitterAuthConfig authConfig, AuthToken authToken, String callback,
                                         String method, String url, Map<String, String> postParams) {
        String nonce = Long.toHexString(System.nanoTime()) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        return getAuthorizationHeader(authConfig, authToken, callback, method, url, postParams, nonce, timestamp);
    }

    String getAuthorizationHeader(TwitterAuthConfig authConfig, AuthToken authToken, String callback,
                                  String method, String url, Map<String, String> postParams,
                                  String nonce, String timestamp) {
        TwitterAuthToken userToken = authToken instanceof TwitterAuthToken ? (TwitterAuthToken) authToken : null;

        Map<String, String> oauth = new LinkedHashMap<>();
        if (callback != null) {
            oauth.put("oauth_callback", callback);
        }
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", nonce);
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", timestamp);
        if (userToken != null && userToken.token != null) {
            oauth.put("oauth_token", userToken.token);
        }
        oauth.put("oauth_version", "1.0");

        URI uri = URI.create(url);
        List<String[]> params = new ArrayList<>();
        String query = uri.getRawQuery();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                params.add(encodedPair(UrlUtils.urlDecode(name), UrlUtils.urlDecode(value)));
            }
        }
        if (postParams != null) {
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                params.add(encodedPair(entry.getKey(), entry.getValue()));
            }
        }
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            params.add(encodedPair(entry.getKey(), entry.getValue()));
        }
        params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder paramString = new StringBuilder();
        for (String[] p : params) {
            if (paramString.length() > 0) {
                paramString.append('&');
            }
            paramString.append(p[0]).append('=').append(p[1]);
        }

        String base = method.toUpperCase(Locale.ENGLISH) + "&" + UrlUtils.percentEncode(baseUrl(uri))
                + "&" + UrlUtils.percentEncode(paramString.toString());
        String key = UrlUtils.percentEncode(authConfig.getConsumerSecret()) + "&"
                + UrlUtils.percentEncode(userToken != null ? userToken.secret : null);
        oauth.put("oauth_signature", sign(key, base));

        StringBuilder header = new StringBuilder("OAuth ");
        String[] order = {"oauth_callback", "oauth_consumer_key", "oauth_nonce", "oauth_signature",
                "oauth_signature_method", "oauth_timestamp", "oauth_token", "oauth_version"};
        boolean first = true;
        for (String name : order) {
            String value = oauth.get(name);
            if (value == null) {
                continue;
            }
            if (!first) {
                header.append(", ");
            }
            header.append(name).append("=\"").append(UrlUtils.percentEncode(value)).append('"');
            first = false;
        }
        return header.toString();
    }

    private static String[] encodedPair(String name, String value) {
        return new String[]{UrlUtils.percentEncode(name), UrlUtils.percentEncode(value)};
    }

    /** scheme://host[:port]/path, scheme and host in lower case, the default port left out. */
    private static String baseUrl(URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.ENGLISH);
        StringBuilder sb = new StringBuilder(scheme).append("://").append(uri.getHost().toLowerCase(Locale.ENGLISH));
        int port = uri.getPort();
        if (port != -1 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))) {
            sb.append(':').append(port);
        }
        String path = uri.getRawPath();
        sb.append(path == null || path.isEmpty() ? "/" : path);
        return sb.toString();
    }

    private static String sign(String key, String base) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature);
        } catch (Exception e) {
            throw new IllegalStateException("HMAC-SHA1 signing failed", e);
        }
    }
}
