// Stand-in for Twitter Kit's Twitter entry class: its logger, which writes to logcat.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {

    private static final Logger LOGGER = new Logger() {
        @Override
        public void e(String tag, String text) {
            Log.e(tag, text);
        }
    };

    public static Logger getLogger() {
        return LOGGER;
    }
}
