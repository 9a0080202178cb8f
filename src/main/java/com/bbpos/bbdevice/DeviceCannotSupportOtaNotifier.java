/*
 * Runnable telling the OTA controller singleton that the device cannot support OTA, catching and
 * dropping any Throwable the call raises.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class DeviceCannotSupportOtaNotifier implements Runnable {

    DeviceCannotSupportOtaNotifier(BBDeviceController controller) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
        } catch (Throwable e) {
        }

    }
}
