/*
 * Pairs a success flag with a reply string and, when run, passes both to the listener's verify
 * result callback as given.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a verify result to the listener.
 */
final class NotifyFlagReplyTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;
    private final String reply;

    NotifyFlagReplyTask(DeviceBridge controller, boolean success, String reply) {
        this.controller = controller;
        this.success = success;
        this.reply = reply;
    }

    @Override
    public final void run() {
        controller.listener.onReturnVerifyResult(success, reply);
    }
}
