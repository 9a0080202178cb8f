/*
 * Passes a TerminalDataType and a Hashtable, in that order, to the VAS result callback of the
 * bridge's listener. The table is kept by reference and the listener is read only when run()
 * executes.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import com.bbpos.bbdevice001.DeviceBridge.TerminalDataType;

/**
 * Posts a VAS result to the listener.
 */
final class NotifyTerminalDataTask implements Runnable {

    private DeviceBridge controller;
    private final TerminalDataType dataType;
    private final Hashtable data;

    NotifyTerminalDataTask(DeviceBridge controller, TerminalDataType dataType, Hashtable data) {
        this.controller = controller;
        this.dataType = dataType;
        this.data = data;
    }

    @Override
    public final void run() {
        controller.listener.onReturnVasResult(dataType, data);
    }
}
