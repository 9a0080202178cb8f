/*
 * Stores which PIN entry source applies and hands it to the PIN request callback of whatever
 * listener the bridge holds at the moment run() executes.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.PinEntrySource;

/**
 * Posts a PIN request to the listener.
 */
final class NotifyPinEntrySourceTask implements Runnable {

    private DeviceBridge controller;
    private final PinEntrySource pinEntrySource;

    NotifyPinEntrySourceTask(DeviceBridge controller, PinEntrySource pinEntrySource) {
        this.controller = controller;
        this.pinEntrySource = pinEntrySource;
    }

    @Override
    public final void run() {
        controller.listener.onRequestPinEntry(pinEntrySource);
    }
}
