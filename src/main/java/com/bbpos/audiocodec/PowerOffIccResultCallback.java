/*
 * Runnable that passes a success flag, captured at construction, to the static listener's
 * onPowerState when run.
 */
package com.bbpos.audiocodec;

final class PowerOffIccResultCallback implements Runnable {
    private final boolean isSuccess;

    PowerOffIccResultCallback(EmvSwipeController controller, boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onPowerState(isSuccess);
    }
}
