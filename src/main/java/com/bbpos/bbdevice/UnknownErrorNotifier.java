/*
 * Runnable reporting an unknown error through the OTA controller singleton; any Throwable from the
 * call is caught and dropped.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class UnknownErrorNotifier implements Runnable {

    UnknownErrorNotifier(BBDeviceController controller) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
        } catch (Throwable e) {
        }

    }
}
