/*
 * When run, gets the BBDeviceOTAController instance with two null arguments and calls
 * internalFunction1(true, "Bluetooth disconnected") on it; any Throwable is caught and dropped.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class BluetoothDisconnectOtaTask implements Runnable
{
    BluetoothDisconnectOtaTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
        }
        // ignored
        catch (Throwable t) {}
    }
}
