/*
 * Keeps one transaction result from construction and, when run as a Runnable, passes it unchanged
 * to onReturnTransactionResult on BBDeviceController's static listener.
 */
package com.bbpos.bbdevice;

final class TransactionResultNotifier
implements Runnable {
    private final BBDeviceController.TransactionResult transactionResult;

    TransactionResultNotifier(BBDeviceController controller, BBDeviceController.TransactionResult result) {
        this.transactionResult = result;
    }

    @Override
    public final void run() {
        // Reaches the listener that is set when this runs.
        BBDeviceController.listener.onReturnTransactionResult(this.transactionResult);
    }
}
