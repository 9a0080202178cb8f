package com.quatevia.barcode.camera;

import android.util.Log;

/**
 * Debug and verbose logging of the camera decoder.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
