// Stand-in for Twitter Kit's Logger (the error level that the copy uses).
package com.twitter.sdk.android.core;

public interface Logger {

    void e(String tag, String text);
}
