package android.device;

import android.util.Log;

/**
 * Stand-in for the terminal's device-policy service (vendor API android.device.DeviceManager):
 * it keeps whether the home key and the status bar are enabled, as the system would.
 */
public class DeviceManager {
    private static boolean homeKeyEnabled = true;
    private static boolean statusBarEnabled = true;

    public void enableHomeKey(boolean enable) {
        homeKeyEnabled = enable;
        Log.d("DeviceManager", "home key " + (homeKeyEnabled ? "on" : "off"));
    }

    public void enableStatusBar(boolean enable) {
        statusBarEnabled = enable;
        Log.d("DeviceManager", "status bar " + (statusBarEnabled ? "on" : "off"));
    }
}
