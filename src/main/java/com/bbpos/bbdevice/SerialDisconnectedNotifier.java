/*
 * Runnable that calls onSerialDisconnected on BBDeviceController.listener and keeps no state.
 */
package com.bbpos.bbdevice;

final class SerialDisconnectedNotifier
implements Runnable {
    SerialDisconnectedNotifier(BBDeviceController argController) {
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onSerialDisconnected();
    }
}
