// Stand-in for Twitter Kit's AccountService Retrofit interface (no endpoint of it is called).
package com.twitter.sdk.android.core.services;

public interface AccountService {
}
