/*
 * Reports the amount confirmation result to BBDeviceController.listener after sleeping 100 ms on
 * the running thread. Any exception from the sleep is swallowed, and the callback still runs.
 */
package com.bbpos.bbdevice;

final class AmountConfirmNotifier
implements Runnable {
    private final boolean confirmed;

    AmountConfirmNotifier(BBDeviceController controller, boolean confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(100L);
        }
        catch (Exception exception) {
            // empty catch block
        }
        BBDeviceController.listener.onReturnAmountConfirmResult(this.confirmed);
    }
}
