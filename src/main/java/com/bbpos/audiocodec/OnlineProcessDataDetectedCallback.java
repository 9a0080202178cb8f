/*
 * Runnable that calls onOnlineProcessDataDetected on the static listener current when it runs.
 */
package com.bbpos.audiocodec;

final class OnlineProcessDataDetectedCallback implements Runnable {
    OnlineProcessDataDetectedCallback(EmvSwipeController controller) {
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onOnlineProcessDataDetected();
    }
}
