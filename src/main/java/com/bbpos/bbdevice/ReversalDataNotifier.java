/*
 * Runnable that hands a stored reversal data string to
 * BBDeviceController.listener.onReturnReversalData.
 */
package com.bbpos.bbdevice;

final class ReversalDataNotifier
implements Runnable {
    private final String reversalData;

    ReversalDataNotifier(BBDeviceController controller, String reversalData) {
        this.reversalData = reversalData;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnReversalData(this.reversalData);
    }
}
