/*
 * Runnable that carries a success flag and a result Hashtable to the static listener's
 * onReturnInjectMasterKeyResult; the values are fixed at construction, and the listener is read at
 * run time.
 */
package com.bbpos.audiocodec;

import java.util.Hashtable;

final class InjectMasterKeyResultCallback implements Runnable {
    private final boolean isSuccess;
    private final Hashtable table;

    InjectMasterKeyResultCallback(EmvSwipeController controller, boolean isSuccess, Hashtable table) {
        this.isSuccess = isSuccess;
        this.table = table;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnInjectMasterKeyResult(isSuccess, table);
    }
}
