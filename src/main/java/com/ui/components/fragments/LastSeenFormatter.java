package com.ui.components.fragments;

import android.content.Context;

import com.util.AppHelper;

/**
 * Formats the "last seen" part of a user's status line. An empty result means "a few minutes"
 * (or nothing to add for an online user); callers show their own text for that case.
 */
public class LastSeenFormatter {

    private LastSeenFormatter() {
    }

    /**
     * Returns how long ago lastSeen (a time in milliseconds) was, e.g. "2 hrs 5 mins". detailed
     * adds the minutes and seconds; without it only whole hours are given. Online users, unknown
     * times and anything under a minute give "".
     */
    public static String formatLastSeen(Context context, long lastSeen, boolean isOnline, boolean detailed) {
        if (isOnline || lastSeen <= 0) {
            return "";
        }
        long elapsed = System.currentTimeMillis() - lastSeen;
        if (elapsed < 60 * 1000L) {
            return "";
        }
        return AppHelper.formatDuration(context, elapsed, detailed);
    }
}
