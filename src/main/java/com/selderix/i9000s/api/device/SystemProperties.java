package com.selderix.i9000s.api.device;

/**
 * Reads a platform system property (for example "pwv.project"), or def when it is unset.
 */
public class SystemProperties {
    public static String getSystemProperty(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
