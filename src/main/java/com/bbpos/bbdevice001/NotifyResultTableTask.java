/*
 * Hands its Hashtable, held by reference rather than copied, to the EMV report callback of the
 * bridge's listener when run() executes.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an EMV report to the listener.
 */
final class NotifyResultTableTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable cfg;

    NotifyResultTableTask(DeviceBridge controller, Hashtable cfg) {
        this.controller = controller;
        this.cfg = cfg;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEmvReport(cfg);
    }
}
