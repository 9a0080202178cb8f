/*
 * Holds a list of applications from construction and, when run, passes that same list reference to
 * the listener's select application request callback.
 */
package com.bbpos.bbdevice001;

import java.util.List;

/**
 * Posts the applications to select from to the listener.
 */
final class NotifyListFlagTask implements Runnable {

    private DeviceBridge controller;
    private final List updateInfo;

    NotifyListFlagTask(DeviceBridge controller, List updateInfo, boolean doneHttp) {
        this.controller = controller;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void run() {
        controller.listener.onRequestSelectApplication(updateInfo);
    }
}
