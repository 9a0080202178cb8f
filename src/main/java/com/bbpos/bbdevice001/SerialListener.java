package com.bbpos.bbdevice001;

/**
 * Tells the bridge what the serial link reports.
 */
final class SerialListener {

    private final DeviceBridge controller;

    SerialListener(DeviceBridge controller) {
        this.controller = controller;
    }

    /**
     * The serial link is up: the listener hears that serial is connected.
     */
    void onStarted() {
        controller.notifyOpened();
    }
}
