/*
 * Calls the argument-free tamper detected callback on the listener read from the bridge when run()
 * executes, so a listener replaced after the task is built still receives it.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.StatusDetail;
import com.bbpos.bbdevice001.DeviceBridge.StatusType;

/**
 * Posts a detected tamper to the listener.
 */
final class NotifyStatusPairTask implements Runnable {

    private DeviceBridge controller;

    NotifyStatusPairTask(DeviceBridge controller, StatusType sts, StatusDetail detail, String altText) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onTamperDetected();
    }
}
