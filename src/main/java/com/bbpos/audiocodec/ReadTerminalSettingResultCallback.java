/*
 * Runnable that forwards a BBDeviceController.TerminalSettingStatus and a value string, both
 * captured at construction, to the static listener's onEmvTransaction when run; the value is
 * passed whatever the status is.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;

final class ReadTerminalSettingResultCallback implements Runnable {
    private final TerminalSettingStatus status;
    private final String value;

    ReadTerminalSettingResultCallback(EmvSwipeController controller, TerminalSettingStatus status, String value) {
        this.status = status;
        this.value = value;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onEmvTransaction(status, value);
    }
}
