/*
 * Writes log lines at or above a settable level to logcat through Firebase crash reporting,
 * optionally appends them to a file, and keeps the last 100 in memory for getLogSnapshot. The
 * level methods and both assert methods go through writeLog, which prefixes the thread name and
 * id. File output needs setLogLevel called with dump true first, since that sets the file name and
 * File. An ASSERT-level line is recorded and then raises a RuntimeException.
 */
package com.welvelix.client.log;

import android.util.Log;

import com.facebook.Profile;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Stack;

public class Logger {

    /**
     * Lines below this level are dropped. The default is INFO, so logVerbose, which logs at DEBUG,
     * writes nothing until setLogLevel lowers the level.
     */
    private static int logLevel = Log.INFO;

    private static boolean dumpToFile = false;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS", Locale.US);
    private static File logFile;
    private static String logFileName = null;
    private static String tag = null;
    private static Stack<String> stack = new Stack<String>();

    static String getCallerName() {
        // Frame 0 is this method, 1 is writeLog and 2 is the public log method, so frame 3 is the
        // code that called that method.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[3];
        String fullCallerName = caller.getClassName();
        int lastDotIndex = fullCallerName.lastIndexOf(".");
        // For example, class "com.welvelix.client.iq.TypingStatusIQ" with method "getTypingStatus"
        // gives "TypingStatusIQ.getTypingStatus".
        return fullCallerName.substring(lastDotIndex + 1) +
                "." + caller.getMethodName();
    }

    // Returns false only when the text was written to the log file; an ASSERT level throws.
    static boolean writeLog(String debugText, int level) {
        boolean shouldCrashApp = true;
        debugText = Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + " :: " + debugText;
        if (level >= logLevel) {
            if (dumpToFile) {
                FileOutputStream fileOutput = null;
                try {
                    // Above 10 MB (10485760 bytes) the file is deleted before this append. A
                    // marker line is put in front of the text so the fresh file starts with it.
                    if (logFile.exists() &&
                            logFile.length() > 10 * 1024 * 1024) {
                        Log.i("Logger",
                                "Log file size exceeds the 1 MB limit so flushing");
                        logFile.delete();
                        debugText = Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + " :: " + "Deleted old log started new log" + "\n" + debugText;
                    }
                    fileOutput = new FileOutputStream(logFileName, true);
                    fileOutput.write((dateFormat.format(System.currentTimeMillis()) + " :: " + getCallerName() + " --> " + debugText + System.getProperty("line.separator")).getBytes());
                    fileOutput.flush();
                    shouldCrashApp = false;
                } catch (Exception e) {
                    // Anything that can be done here?
                } finally {
                    if (fileOutput != null) {
                        try {
                            fileOutput.close();
                        } catch (Exception e) {
                            // Anything that can be done here?
                        }
                    }
                }
            }

            // The tag is added only for logcat and the in-memory stack; the file line above was
            // already written without it.
            debugText = tag + ": " + debugText;
            FirebaseCrash.logcat(level, getCallerName(), debugText);
            synchronized (stack) {
                stack.push(debugText);
                // At 101 entries the oldest, at index 0, is removed, which keeps the count at 100.
                if (stack.size() > 100) {
                    stack.remove(0);
                }
            }
            // The throw comes after the line is stored, so the line still appears in
            // getLogSnapshot.
            if (level == Log.ASSERT) {
                throw new RuntimeException();
            }
        }
        return shouldCrashApp;
    }

    public static void setLogLevel(int level, boolean dump, String name) {
        Log.e("Logger", "LOG LEVEL set is called with level = " + level + " dump = " + dump + " File name  = " + name);
        Logger.logLevel = level;
        Logger.dumpToFile = dump;
        logFileName = name;
        // writeLog's file branch relies on this File being set.
        if (dumpToFile) {
            logFile = new File(logFileName);
        }
    }

    public static void setTag(String new_tag){
        tag = new_tag;
    }

    public static void logError(String debugText) {
        writeLog(debugText, Log.ERROR);
    }

    /**
     * The stack trace goes to the log file only after writeLog has written the message there. When
     * the message is null, it depends on dumpToFile alone.
     */
    public static void logException(Exception e) {
        boolean dumpTrace;
        if (e == null || e.getMessage() == null) {
            dumpTrace = dumpToFile;
        } else {
            dumpTrace = !writeLog(e.getMessage(), Log.ERROR);
        }

        if(dumpTrace) {
            PrintStream ps = null;
            try {
                ps = new PrintStream(new FileOutputStream(logFileName, true));
                e.printStackTrace(ps);
            } catch(FileNotFoundException fnfe) {

            } finally {
                if(ps != null) {
                    ps.close();
                }
            }
        }
        e.printStackTrace();
    }

    public static void logVerbose(String debugText){
        writeLog(debugText, Log.DEBUG);
    }

    public static void logInfo(String debugText) {
        writeLog(debugText, Log.INFO);
    }

    public static void logWarning(String debugText) {
        writeLog(debugText, Log.WARN);
    }

    /**
     * With ASSERT at or above logLevel, writeLog throws a RuntimeException without a message.
     */
    public static void assertTrue(boolean condition, String debugText) {
        if (!condition) {
            writeLog(debugText, Log.ASSERT);
        }
    }

    /**
     * writeLog already throws when ASSERT passes the log level, so the throw carrying debugText
     * runs only when logLevel is set above ASSERT.
     */
    public static void requireTrue(boolean condition, String debugText) {
        if (!condition) {
            writeLog(debugText, Log.ASSERT);
            throw new RuntimeException(debugText);
        }
    }

    /**
     * Returns the current Facebook profile id, or null when there is no profile or the lookup
     * throws.
     */
    public static String getSessionId() {
        String sessionId = null;
        try {
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                sessionId = profile.getId();
            }
        } catch (Exception e) {
        }

        return sessionId;
    }

    /**
     * The last lines logged (at most 100, oldest first), one per line, for a crash report.
     */
    public static String getLogSnapshot() {
        StringBuilder snapshot = new StringBuilder();
        synchronized (stack) {
            for (String line : stack) {
                snapshot.append(line).append('\n');
            }
        }
        return snapshot.toString();
    }

    public static void logStatus(String status) {
        writeLog(status, Log.INFO);
    }
}
