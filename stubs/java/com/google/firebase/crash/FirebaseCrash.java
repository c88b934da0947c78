// Stand-in for Firebase Crash Reporting: log lines go to logcat and, with reports, are kept in memory (nothing is sent).
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrash {

    private static final int MAX_LOGS = 500;
    private static final List<String> logs = new ArrayList<>();
    private static final List<Throwable> reports = new ArrayList<>();

    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
        log(message);
    }

    public static void log(String message) {
        synchronized (logs) {
            logs.add(message);
            if (logs.size() > MAX_LOGS) {
                logs.remove(0);
            }
        }
    }

    public static void report(Throwable throwable) {
        synchronized (logs) {
            reports.add(throwable);
        }
    }

    /** Stand-in only: the last 500 lines given to log/logcat, oldest first. */
    public static List<String> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** Stand-in only: the reported throwables, oldest first. */
    public static List<Throwable> getReports() {
        synchronized (logs) {
            return new ArrayList<>(reports);
        }
    }
}
