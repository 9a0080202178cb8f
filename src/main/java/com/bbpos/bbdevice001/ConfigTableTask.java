package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts EMV tag data to the listener.
 */
final class ConfigTableTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable decodedData;

    ConfigTableTask(DeviceBridge controller, Hashtable decodedData) {
        this.controller = controller;
        this.decodedData = decodedData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEmvTagData(decodedData);
    }
}
