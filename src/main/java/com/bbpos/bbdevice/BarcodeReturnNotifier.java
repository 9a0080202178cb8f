package com.bbpos.bbdevice;

/**
 * Runnable that hands a stored barcode string to BBDeviceController.listener.onReturnBarcode.
 */
final class BarcodeReturnNotifier
implements Runnable {
    private final String barcode;

    BarcodeReturnNotifier(BBDeviceController controller, String barcode) {
        this.barcode = barcode;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnBarcode(this.barcode);
    }
}
