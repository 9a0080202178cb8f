package com.selderix.i9000s.api.utils;

import android.util.Log;

/**
 * Log output of the API under one tag.
 */
public class LogUtils {
    private static final String TAG = "SelderixApi";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Logs the bytes as hex after the given label; a null array is logged as "null".
     */
    public static void dHex(String tag, byte[] data) {
        Log.d(TAG, tag + (data == null ? "null" : Funs.bytesToHexString(data)));
    }
}
