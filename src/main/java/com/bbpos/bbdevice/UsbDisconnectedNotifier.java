/*
 * Runnable that calls onUsbDisconnected on BBDeviceController.listener and keeps no state.
 */
package com.bbpos.bbdevice;

final class UsbDisconnectedNotifier
implements Runnable {
    UsbDisconnectedNotifier(BBDeviceController argController) {
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onUsbDisconnected();
    }
}
