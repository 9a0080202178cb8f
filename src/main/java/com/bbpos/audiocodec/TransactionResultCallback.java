/*
 * A Runnable carrying a transaction result and a table, both handed in that order to the
 * listener's onTransactionResult when run; a null value is passed on as it is.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import java.util.Hashtable;

final class TransactionResultCallback implements Runnable {
    private final TransactionResult result;
    private final Hashtable table;

    TransactionResultCallback(EmvSwipeController controller, TransactionResult result, Hashtable table) {
        this.result = result;
        this.table = table;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onTransactionResult(result, table);
    }
}
