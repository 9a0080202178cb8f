/*
 * Runnable reporting a device busy condition through the OTA controller singleton; any Throwable
 * from the call is caught and dropped.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class DeviceBusyNotifier implements Runnable {

    DeviceBusyNotifier(BBDeviceController controller) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
        } catch (Throwable e) {
        }

    }
}
