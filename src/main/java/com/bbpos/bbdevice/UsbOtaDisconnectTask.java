/*
 * Passes true and "USB disconnected" to internalFunction1 of the BBDeviceOTAController from
 * getInstance(null, null), ignoring any Throwable.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class UsbOtaDisconnectTask
implements Runnable {
    UsbOtaDisconnectTask(BBDeviceController argController) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
        }
        catch (Throwable throwable) {
            return;
        }
    }
}
