package com.bbpos.bbdevice001;

/**
 * Posts a stopped scan to the listener.
 */
final class NotifyStoppedTask implements Runnable {

    private DeviceBridge controller;

    NotifyStoppedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onBluetoothScanStopped();
    }
}
