/*
 * Calls the argument-free signature verification tamper alert of the listener that the bridge
 * holds at the moment run() executes, so a listener set after construction receives it.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.StatusType;

/**
 * Posts a signature verification tamper alert to the listener.
 */
final class NotifyStatusMessageTask implements Runnable {

    private DeviceBridge controller;

    NotifyStatusMessageTask(DeviceBridge controller, StatusType sts, String notice) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onSignatureVerificationTamperAlert();
    }
}
