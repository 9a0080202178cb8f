/*
 * Runnable that delivers a success flag and a Hashtable reference, both fixed at construction, to
 * the static listener's onReturnKeyExchangeResult whenever it runs.
 */
package com.bbpos.audiocodec;

import java.util.Hashtable;

final class KeyExchangeResultCallback implements Runnable {
    private final boolean isSuccess;
    private final Hashtable data;

    KeyExchangeResultCallback(EmvSwipeController controller, boolean isSuccess, Hashtable data) {
        this.isSuccess = isSuccess;
        this.data = data;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnKeyExchangeResult(isSuccess, data);
    }
}
