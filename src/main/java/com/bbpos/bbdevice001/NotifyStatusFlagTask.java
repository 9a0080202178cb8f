/*
 * Picks one of two barcode reader callbacks from the boolean given at construction; each is called
 * with no arguments on the listener the bridge holds when run() executes, so a listener set after
 * construction still hears it.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.StatusType;

/**
 * Posts a barcode reader connecting (true) or disconnecting (false) to the listener.
 */
final class NotifyStatusFlagTask implements Runnable {

    private DeviceBridge controller;
    private final boolean flag;

    NotifyStatusFlagTask(DeviceBridge controller, StatusType sts, boolean flag) {
        this.controller = controller;
        this.flag = flag;
    }

    @Override
    public final void run() {
        if (flag) {
            controller.listener.onBarcodeReaderConnected();
        } else {
            controller.listener.onBarcodeReaderDisconnected();
        }
    }
}
