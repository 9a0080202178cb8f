/*
 * Runnable that passes a success flag and a card data string to
 * BBDeviceController.listener.onReturnEmvCardDataResult.
 */
package com.bbpos.bbdevice;

final class EmvCardDataNotifier
implements Runnable {
    private final boolean success;
    private final String cardData;

    EmvCardDataNotifier(BBDeviceController controller, boolean success, String cardData) {
        this.success = success;
        this.cardData = cardData;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEmvCardDataResult(this.success, this.cardData);
    }
}
