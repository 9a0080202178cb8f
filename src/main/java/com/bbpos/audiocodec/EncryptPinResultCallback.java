/*
 * Runnable that delivers a success flag and a Hashtable, both set at construction, to the static
 * listener's onPinEncryptResult; the table is passed by reference.
 */
package com.bbpos.audiocodec;

import java.util.Hashtable;

final class EncryptPinResultCallback implements Runnable {
    private final boolean isSuccess;
    private final Hashtable data;

    EncryptPinResultCallback(EmvSwipeController controller, boolean isSuccess, Hashtable data) {
        this.isSuccess = isSuccess;
        this.data = data;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onPinEncryptResult(isSuccess, data);
    }
}
