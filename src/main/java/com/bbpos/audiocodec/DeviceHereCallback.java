/*
 * Runnable that hands a presence flag, fixed at construction, to the static listener's
 * onReadyState when run.
 */
package com.bbpos.audiocodec;

final class DeviceHereCallback implements Runnable {
    private final boolean isHere;

    DeviceHereCallback(EmvSwipeController controller, boolean isHere) {
        this.isHere = isHere;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReadyState(isHere);
    }
}
