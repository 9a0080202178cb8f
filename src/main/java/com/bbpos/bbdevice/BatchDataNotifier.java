package com.bbpos.bbdevice;

/**
 * Runnable that hands a stored batch data string to BBDeviceController.listener.onReturnBatchData.
 */
final class BatchDataNotifier
implements Runnable {
    private final String batchData;

    BatchDataNotifier(BBDeviceController controller, String batchData) {
        this.batchData = batchData;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnBatchData(this.batchData);
    }
}
