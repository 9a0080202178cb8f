package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

/**
 * Receives, for a firmware update in progress, the reader's device info and every link or device
 * failure that ends the update. One instance serves the process; the listener is the update's
 * owner.
 */
public final class BBDeviceOTAController {
    /**
     * The owner of a firmware update.
     */
    public interface BBDeviceOTAControllerListener {
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

        void onUpdateStopped(boolean isError, String message);
    }

    private static BBDeviceOTAController instance;
    private BBDeviceOTAControllerListener listener;

    private BBDeviceOTAController() {
    }

    /**
     * The context is not needed here; a null listener keeps the one an earlier call set.
     */
    public static synchronized BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController();
        }
        if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /**
     * A link or device event that stops the update, with its message.
     */
    public void internalFunction1(boolean isError, String message) {
        if (listener != null) {
            listener.onUpdateStopped(isError, message);
        }
    }

    /**
     * The device info the controller read while the update was listening.
     */
    public void internalFunction2(Hashtable<String, String> deviceInfo) {
        if (listener != null) {
            listener.onReturnDeviceInfo(deviceInfo);
        }
    }
}
