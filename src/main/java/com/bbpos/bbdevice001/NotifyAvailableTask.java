/*
 * Wraps one FSK audio state flag, fixed at construction, and reports it to whichever listener the
 * bridge holds when the task runs.
 */
package com.bbpos.bbdevice001;

/**
 * Posts an FSK audio state to the listener.
 */
final class NotifyAvailableTask implements Runnable {

    private DeviceBridge controller;
    private final boolean status;

    NotifyAvailableTask(DeviceBridge controller, boolean status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public final void run() {
        controller.listener.onPlayFSKAudioStateChanged(status);
    }
}
