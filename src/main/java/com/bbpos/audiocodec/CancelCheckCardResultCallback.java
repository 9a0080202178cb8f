/*
 * Runnable that reports the stored success flag to the listener's onReturnCancelCheckCardResult
 * when it runs.
 */
package com.bbpos.audiocodec;

final class CancelCheckCardResultCallback implements Runnable {
    private final boolean isSuccess;

    CancelCheckCardResultCallback(EmvSwipeController controller, boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnCancelCheckCardResult(isSuccess);
    }
}
