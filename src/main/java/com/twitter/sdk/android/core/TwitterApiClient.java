/*
 * Builds the HTTP client for API calls: OkHttp carries the authentication, Retrofit maps service
 * interfaces onto requests, and Gson parses responses. The no-argument constructor uses the shared
 * guest session provider, and the session constructor uses a user session plus the shared auth
 * config; both reach the package-private constructor. Service proxies are made lazily and kept in
 * a map keyed by interface class, so each interface gets one proxy per client.
 */
package com.twitter.sdk.android.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.twitter.sdk.android.core.adapter.UnmodifiableMapTypeAdapterFactory;
import com.twitter.sdk.android.core.services.AccountService;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    /**
     * Built once per client and shared by every service proxy it creates, so all services use the
     * same HTTP client, base URL and Gson setup.
     */
    final Retrofit retrofit;
    /**
     * Keyed by service interface class; the value is the Retrofit proxy for that class.
     */
    final ConcurrentHashMap<Class, Object> serviceCache;

    public TwitterApiClient() {
        this(com.twitter.sdk.android.core.internal.network.OkHttpClientHelper.getOkHttpClient(TwitterCore.getInstance().getGuestSessionProvider()),
                new com.twitter.sdk.android.core.internal.TwitterApi());
    }

    /**
     * Requests from this client carry the given user session's credentials, not the guest
     * session's.
     */
    public TwitterApiClient(TwitterSession session) {
        this(com.twitter.sdk.android.core.internal.network.OkHttpClientHelper.getOkHttpClient(session, TwitterCore.getInstance().getAuthConfig()),
                new com.twitter.sdk.android.core.internal.TwitterApi());
    }

    TwitterApiClient(OkHttpClient httpClient, com.twitter.sdk.android.core.internal.TwitterApi api) {
        this.serviceCache = this.createServiceCache();
        this.retrofit = this.createRetrofit(httpClient, api);
    }

    private Retrofit createRetrofit(OkHttpClient httpClient, com.twitter.sdk.android.core.internal.TwitterApi api) {
        return (new Retrofit.Builder()).client(httpClient).baseUrl(api.getBaseHostUrl()).addConverterFactory(GsonConverterFactory.create(this.createGson())).build();
    }

    private Gson createGson() {
        // SafeListAdapter and UnmodifiableMapTypeAdapterFactory apply to every type Gson parses
        // here; BindingValues gets its own dedicated adapter.
        return (new GsonBuilder()).registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeListAdapter())
                .registerTypeAdapterFactory(new UnmodifiableMapTypeAdapterFactory())
                .registerTypeAdapter(com.twitter.sdk.android.core.models.BindingValues.class, new com.twitter.sdk.android.core.models.BindingValuesAdapter()).create();
    }

    private ConcurrentHashMap createServiceCache() {
        return new ConcurrentHashMap();
    }

    public AccountService getAccountService() {
        return this.getService(AccountService.class);
    }

    /**
     * Two threads can both miss the check and each create a proxy, but putIfAbsent keeps only the
     * first one stored, so every caller reads back the same instance.
     */
    protected <T> T getService(Class<T> cls) {
        if (!this.serviceCache.containsKey(cls)) {
            this.serviceCache.putIfAbsent(cls, this.retrofit.create(cls));
        }

        return (T) this.serviceCache.get(cls);
    }
}
