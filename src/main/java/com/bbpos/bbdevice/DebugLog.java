package com.bbpos.bbdevice;

import android.util.Log;

/**
 * The SDK's log. Lines go to the Android log only while logging is enabled; errors always do.
 */
public final class DebugLog {
    private static final String TAG = "BBDevice";
    private static boolean enabled = false;
    private static long startTime = System.currentTimeMillis();

    private DebugLog() {
    }

    /**
     * Restarts the clock that prefixes each line with the milliseconds since start.
     */
    public static void init() {
        startTime = System.currentTimeMillis();
    }

    /**
     * The controller is the one whose logging is switched; it may still be null.
     */
    public static void setEnabled(boolean isEnabled, BBDeviceController controller) {
        enabled = isEnabled;
        if (isEnabled) {
            info("[DebugLog] enabled for " + controller);
        }
    }

    public static boolean isDebugLogEnabled() {
        return enabled;
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, line(message));
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, line(message));
        }
    }

    public static void log(String message) {
        if (enabled) {
            Log.v(TAG, line(message));
        }
    }

    public static void logError(String message) {
        Log.e(TAG, line(message));
    }

    /**
     * Logs the class and method that called it.
     */
    public static void trace() {
        if (enabled) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.v(TAG, line(caller.getClassName() + "." + caller.getMethodName()));
        }
    }

    private static String line(String message) {
        return "[" + (System.currentTimeMillis() - startTime) + "] " + message;
    }
}
