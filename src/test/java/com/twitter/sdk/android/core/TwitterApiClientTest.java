package com.twitter.sdk.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.network.OkHttpClientHelper;
import com.twitter.sdk.android.core.internal.network.UrlUtils;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.http.GET;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Twitter copy against a local HTTP server standing in for api.twitter.com. */
@RunWith(RobolectricTestRunner.class)
public class TwitterApiClientTest {

    public interface MapService {
        @GET("1.1/map.json")
        Call<Map<String, String>> map();

        @GET("1.1/null.json")
        Call<Map<String, String>> none();
    }

    private HttpServer server;
    private String base;
    /** Each request: path, raw query, Authorization, x-guest-token. */
    private final List<String[]> seen = new CopyOnWriteArrayList<>();
    private final AtomicInteger guestTokens = new AtomicInteger();
    /** API calls with this guest token (or every one, with "*") are answered 401. */
    private volatile String rejectedToken = "";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String guest = exchange.getRequestHeaders().getFirst("x-guest-token");
            seen.add(new String[]{path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Authorization"), guest});
            exchange.getRequestBody().readAllBytes();
            int code = 200;
            String reply = "{\"a\":\"b\"}";
            if (path.equals("/oauth2/token")) {
                reply = "{\"token_type\":\"bearer\",\"access_token\":\"app-token\"}";
            } else if (path.equals("/1.1/guest/activate.json")) {
                reply = "{\"guest_token\":\"guest-" + guestTokens.incrementAndGet() + "\"}";
            } else if (path.equals("/1.1/null.json")) {
                reply = "null";
            } else if (rejectedToken.equals("*") || rejectedToken.equals(guest)) {
                code = 401;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void oauthSigningPutsAValidAuthorizationHeaderOnTheRequest() throws Exception {
        TwitterSession session = new TwitterSession(new TwitterAuthToken("user-token", "user-secret"), 7L, "someone");
        OkHttpClient client = OkHttpClientHelper.getOkHttpClient(session, new TwitterAuthConfig("ckey", "csecret"));
        String url = base + "/1.1/statuses/update.json";
        Request request = new Request.Builder().url(url + "?status=a b!*")
                .post(new FormBody.Builder().add("text", "hi there").build()).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(200, response.code());
        }
        String[] sent = seen.get(0);
        // The query goes out re-encoded the way it was signed.
        assertEquals("status=a%20b%21%2A", sent[1]);
        assertTrue(sent[2], sent[2].startsWith("OAuth "));
        Map<String, String> oauth = new TreeMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(sent[2]);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        assertEquals("ckey", oauth.get("oauth_consumer_key"));
        assertEquals("user-token", oauth.get("oauth_token"));
        // The signature covers the query and the form fields (RFC 5849 base string).
        String signature = oauth.remove("oauth_signature");
        Map<String, String> params = new TreeMap<>(oauth);
        params.put("status", "a b!*");
        params.put("text", "hi there");
        StringBuilder paramString = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            paramString.append(paramString.length() == 0 ? "" : "&")
                    .append(UrlUtils.percentEncode(e.getKey())).append('=').append(UrlUtils.percentEncode(e.getValue()));
        }
        String baseString = "POST&" + UrlUtils.percentEncode(url) + "&" + UrlUtils.percentEncode(paramString.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("csecret&user-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8))), signature);
    }

    @Test
    public void guestAuthAddsBearerAndGuestTokenHeaders() throws Exception {
        OkHttpClient client = OkHttpClientHelper.getOkHttpClient(guestSessions());
        try (Response response = client.newCall(new Request.Builder().url(base + "/1.1/users/show.json").build()).execute()) {
            assertEquals(200, response.code());
        }
        String[] call = last("/1.1/users/show.json");
        assertEquals("bearer app-token", call[2]);
        assertEquals("guest-1", call[3]);
    }

    @Test
    public void authenticatorRetriesOnceWithARefreshedGuestSession() throws Exception {
        OkHttpClient client = OkHttpClientHelper.getOkHttpClient(guestSessions());
        Request request = new Request.Builder().url(base + "/1.1/users/show.json").build();
        rejectedToken = "guest-1";
        try (Response response = client.newCall(request).execute()) {
            assertEquals(200, response.code());
        }
        assertEquals(2, calls("/1.1/users/show.json").size());
        assertEquals("guest-2", last("/1.1/users/show.json")[3]);
        assertEquals("bearer app-token", last("/1.1/users/show.json")[2]);

        // A retry that is refused again is not retried a second time.
        rejectedToken = "*";
        try (Response response = client.newCall(request).execute()) {
            assertEquals(401, response.code());
        }
        assertEquals(4, calls("/1.1/users/show.json").size());
        assertEquals("guest-3", last("/1.1/users/show.json")[3]);
    }

    @Test
    public void gsonFactoryReturnsUnmodifiableMaps() throws Exception {
        TwitterApiClient apiClient = new TwitterApiClient(new OkHttpClient(), new TwitterApi(base));
        MapService service = apiClient.getService(MapService.class);
        assertSame(service, apiClient.getService(MapService.class));
        Map<String, String> map = service.map().execute().body();
        assertEquals("b", map.get("a"));
        try {
            map.put("c", "d");
            fail("map is modifiable");
        } catch (UnsupportedOperationException expected) {
        }
        // A JSON null becomes an empty map, never null.
        assertEquals(0, service.none().execute().body().size());
    }

    private GuestSessionProvider guestSessions() {
        return new GuestSessionProvider(new TwitterAuthConfig("ckey", "csecret"), new TwitterApi(base));
    }

    private List<String[]> calls(String path) {
        return seen.stream().filter(call -> call[0].equals(path)).collect(Collectors.toList());
    }

    private String[] last(String path) {
        List<String[]> calls = calls(path);
        return calls.get(calls.size() - 1);
    }
}
