/*
 * Runnable that forwards a DeviceBridge.DisplayText value, captured at construction, to the static
 * listener's onDisplayText when run.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice001.DeviceBridge.DisplayText;

final class DisplayTextCallback implements Runnable {
    private final DisplayText displayText;

    DisplayTextCallback(EmvSwipeController controller, DisplayText displayText) {
        this.displayText = displayText;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onDisplayText(displayText);
    }
}
