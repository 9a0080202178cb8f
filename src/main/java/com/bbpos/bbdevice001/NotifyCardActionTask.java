/*
 * Captures a sound type and an integer position together and, when run, passes both in the same
 * order to the listener's play sound callback as one call.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.SoundType;

/**
 * Posts a sound to play to the listener.
 */
final class NotifyCardActionTask implements Runnable {

    private DeviceBridge controller;
    private final SoundType cardAction;
    private final int positionValue;

    NotifyCardActionTask(DeviceBridge controller, SoundType cardAction, int positionValue) {
        this.controller = controller;
        this.cardAction = cardAction;
        this.positionValue = positionValue;
    }

    @Override
    public final void run() {
        controller.listener.onPlaySound(cardAction, positionValue);
    }
}
