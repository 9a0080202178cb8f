package com.bbpos.bbdevice;

/**
 * Hands the barcode reader's events to the controller that created it; the controller posts them
 * to its listener on the main thread.
 */
public final class EventRouter {

    private final BBDeviceController controller;

    EventRouter(BBDeviceController controller) {
        this.controller = controller;
    }

    public void onBarcodeReaderConnected() {
        controller.onBarcodeReaderConnected();
    }

    public void onBarcodeReaderDisconnected() {
        controller.onBarcodeReaderDisconnected();
    }

    public void onReturnBarcode(String barcode) {
        controller.onReturnBarcode(barcode);
    }
}
