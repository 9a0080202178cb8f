/*
 * Forwards its Hashtable by reference to the encrypted DUKPT data result callback of the bridge's
 * listener, which is looked up only when run() executes.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an encrypted DUKPT result to the listener.
 */
final class NotifyTableHTask implements Runnable {

    private DeviceBridge controller;
    private final Hashtable decodeData;

    NotifyTableHTask(DeviceBridge controller, Hashtable decodeData) {
        this.controller = controller;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEncryptedDukptDataResult(decodeData);
    }
}
