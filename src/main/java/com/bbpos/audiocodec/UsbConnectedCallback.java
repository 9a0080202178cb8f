/*
 * A Runnable that calls the listener's onUsbConnected when run.
 */
package com.bbpos.audiocodec;

final class UsbConnectedCallback implements Runnable {
    UsbConnectedCallback(EmvSwipeController controller) {
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onUsbConnected();
    }
}
