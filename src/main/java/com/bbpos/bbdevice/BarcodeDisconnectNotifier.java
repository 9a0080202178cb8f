package com.bbpos.bbdevice;

/**
 * Runnable that calls onBarcodeReaderDisconnected on BBDeviceController.listener.
 */
final class BarcodeDisconnectNotifier
implements Runnable {
    BarcodeDisconnectNotifier(BBDeviceController argController) {
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onBarcodeReaderDisconnected();
    }
}
