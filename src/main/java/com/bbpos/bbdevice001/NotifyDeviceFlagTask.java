/*
 * Captures an int flag and a boolean together and, when run, passes both in that order to the
 * listener's print data request callback.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a request for print data to the listener.
 */
final class NotifyDeviceFlagTask implements Runnable {

    private DeviceBridge controller;
    private final int flag;
    private final boolean ret;

    NotifyDeviceFlagTask(DeviceBridge controller, int flag, boolean ret) {
        this.controller = controller;
        this.flag = flag;
        this.ret = ret;
    }

    @Override
    public final void run() {
        controller.listener.onRequestPrintData(flag, ret);
    }
}
