/*
 * A Runnable that hands a terminal setting status to the listener's onTransactionStatus when run;
 * the status is fixed when the callback is built.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;

final class UpdateTerminalSettingResultCallback implements Runnable {
    private final TerminalSettingStatus status;

    UpdateTerminalSettingResultCallback(EmvSwipeController controller, TerminalSettingStatus status) {
        this.status = status;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onTransactionStatus(status);
    }
}
