/*
 * Runnable that hands a location string to the listener's onReturnCAPKLocation when it runs.
 */
package com.bbpos.audiocodec;

final class CapkLocationCallback implements Runnable {
    private final String location;

    CapkLocationCallback(EmvSwipeController controller, String location) {
        this.location = location;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnCAPKLocation(location);
    }
}
