/*
 * Runnable that hands one CardConfig, a CAPK record, to the listener's onCardConfig.
 */
package com.bbpos.audiocodec;

final class CapkDetailCallback implements Runnable {
    private final CardConfig config;

    CapkDetailCallback(EmvSwipeController controller, CardConfig config) {
        this.config = config;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onCardConfig(config);
    }
}
