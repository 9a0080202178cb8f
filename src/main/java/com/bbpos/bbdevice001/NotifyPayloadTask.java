/*
 * Forwards a Hashtable to the image data callback of the listener the bridge holds when run()
 * executes; the table itself is kept, not a copy.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts image data to the listener.
 */
final class NotifyPayloadTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable ledClickData;

    NotifyPayloadTask(DeviceBridge controller, Hashtable ledClickData) {
        this.controller = controller;
        this.ledClickData = ledClickData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnImageData(ledClickData);
    }
}
