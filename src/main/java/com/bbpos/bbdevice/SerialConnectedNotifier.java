/*
 * Runnable that calls onSerialConnected on BBDeviceController.listener and keeps no state.
 */
package com.bbpos.bbdevice;

final class SerialConnectedNotifier
implements Runnable {
    SerialConnectedNotifier(BBDeviceController argController) {
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onSerialConnected();
    }
}
