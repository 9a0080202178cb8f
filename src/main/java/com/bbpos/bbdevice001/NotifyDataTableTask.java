/*
 * Holds a Hashtable of EMV data and, when run, passes that same table to the listener's EMV data
 * callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts EMV data to the listener.
 */
final class NotifyDataTableTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable data;

    NotifyDataTableTask(DeviceBridge controller, Hashtable data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEmvData(data);
    }
}
