/*
 * Runnable that calls onRequestPinEntry on the static listener current when it runs.
 */
package com.bbpos.audiocodec;

final class PinEntryRequestCallback implements Runnable {
    PinEntryRequestCallback(EmvSwipeController controller) {
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onRequestPinEntry();
    }
}
