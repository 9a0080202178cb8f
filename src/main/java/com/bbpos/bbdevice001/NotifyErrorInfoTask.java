/*
 * Pairs an error value from the bridge's enum with a details string and, when run, passes both
 * together to the listener's error info callback.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.ErrorInfo;

/**
 * Posts a session error to the listener.
 */
final class NotifyErrorInfoTask implements Runnable {

    private DeviceBridge controller;
    private final ErrorInfo errorInfo;
    private final String details;

    NotifyErrorInfoTask(DeviceBridge controller, ErrorInfo errorInfo, String details) {
        this.controller = controller;
        this.errorInfo = errorInfo;
        this.details = details;
    }

    @Override
    public final void run() {
        controller.listener.onReturnErrorInfo(errorInfo, details);
    }
}
