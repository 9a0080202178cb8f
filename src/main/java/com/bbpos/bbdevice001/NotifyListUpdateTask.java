/*
 * Holds a transaction data list and, when run, passes that same list reference to the listener's
 * transaction data list callback.
 */
package com.bbpos.bbdevice001;

import java.util.List;

/**
 * Posts an updated transaction list to the listener.
 */
final class NotifyListUpdateTask implements Runnable {

    private DeviceBridge controller;
    private final List updateInfo;

    NotifyListUpdateTask(DeviceBridge controller, List updateInfo) {
        this.controller = controller;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void run() {
        controller.listener.onReturnTransactionDataList(updateInfo);
    }
}
