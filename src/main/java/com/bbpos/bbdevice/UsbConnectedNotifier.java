/*
 * Runnable that calls onUsbConnected on BBDeviceController.listener and keeps no state.
 */
package com.bbpos.bbdevice;

final class UsbConnectedNotifier
implements Runnable {
    UsbConnectedNotifier(BBDeviceController argController) {
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onUsbConnected();
    }
}
