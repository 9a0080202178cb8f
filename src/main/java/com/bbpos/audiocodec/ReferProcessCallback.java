/*
 * Runnable that passes a captured PAN string to the static listener's onRequestReferProcess when
 * run.
 */
package com.bbpos.audiocodec;

final class ReferProcessCallback implements Runnable {
    private final String pan;

    ReferProcessCallback(EmvSwipeController controller, String pan) {
        this.pan = pan;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onRequestReferProcess(pan);
    }
}
