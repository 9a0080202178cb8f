/*
 * Forwards its Hashtable by reference to the device info callback of the listener that the bridge
 * holds when run() executes.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts the device information to the listener.
 */
final class NotifyTableTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable decodeData;

    NotifyTableTask(DeviceBridge controller, Hashtable decodeData) {
        this.controller = controller;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnDeviceInfo(decodeData);
    }
}
