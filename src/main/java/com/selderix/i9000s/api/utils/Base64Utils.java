package com.selderix.i9000s.api.utils;

import android.util.Base64;

/**
 * Base64 text without line breaks.
 */
public class Base64Utils {
    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
