/*
 * Captures a display text value from the bridge's enum and, when run, hands it to the listener's
 * display text request callback unchanged.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.DisplayText;

/**
 * Posts a text to display to the listener.
 */
final class NotifyDisplayTextTask implements Runnable {

    private DeviceBridge controller;
    private final DisplayText displayText;

    NotifyDisplayTextTask(DeviceBridge controller, DisplayText displayText) {
        this.controller = controller;
        this.displayText = displayText;
    }

    @Override
    public final void run() {
        controller.listener.onRequestDisplayText(displayText);
    }
}
