/*
 * Holds a Hashtable of encrypted DUKPT data and, when run, passes that same table to the
 * listener's encrypted DUKPT data callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts encrypted DUKPT data to the listener.
 */
final class NotifyFeedbackTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable pinViewData;

    NotifyFeedbackTask(DeviceBridge controller, Hashtable pinViewData) {
        this.controller = controller;
        this.pinViewData = pinViewData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEncryptedDukptData(pinViewData);
    }
}
