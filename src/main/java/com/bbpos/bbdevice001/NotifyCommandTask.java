/*
 * Holds a raw Hashtable of track data and, when run, passes that same table to the listener's
 * track data callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts track data to the listener.
 */
final class NotifyCommandTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable viewData;

    NotifyCommandTask(DeviceBridge controller, Hashtable viewData) {
        this.controller = controller;
        this.viewData = viewData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnTrackData(viewData);
    }
}
