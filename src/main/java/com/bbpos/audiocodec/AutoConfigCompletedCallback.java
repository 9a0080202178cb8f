/*
 * Runnable that delivers an auto-config result (whether default settings were used, and the
 * settings text) to the listener's onAutoConfigCompleted.
 */
package com.bbpos.audiocodec;

final class AutoConfigCompletedCallback implements Runnable {
    private final boolean isDefaultSettings;
    private final String autoConfigSettings;

    AutoConfigCompletedCallback(EmvSwipeController controller, boolean isDefaultSettings, String autoConfigSettings) {
        this.isDefaultSettings = isDefaultSettings;
        this.autoConfigSettings = autoConfigSettings;
    }

    @Override
    public final void run() {
        // The static listener is read when the task runs, not when it is built, so it must be set
        // by then.
        EmvSwipeController.listener.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
    }
}
