/*
 * Passes true and "Serial disconnected" to internalFunction1 of the BBDeviceOTAController from
 * getInstance(null, null). Any Throwable, including one from getInstance, is caught and ignored.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class SerialOtaDisconnectTask
implements Runnable {
    SerialOtaDisconnectTask(BBDeviceController argController) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Serial disconnected");
        }
        catch (Throwable throwable) {
            return;
        }
    }
}
