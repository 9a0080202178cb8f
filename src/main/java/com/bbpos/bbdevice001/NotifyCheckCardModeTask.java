package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;

/**
 * Posts the card modes the reader waits for to the listener.
 */
final class NotifyCheckCardModeTask implements Runnable {

    private DeviceBridge controller;
    private final CheckCardModeInput checkCardMode;

    NotifyCheckCardModeTask(DeviceBridge controller, CheckCardModeInput checkCardMode) {
        this.controller = controller;
        this.checkCardMode = checkCardMode;
    }

    @Override
    public final void run() {
        controller.listener.onWaitingForCard(checkCardMode);
    }
}
