/*
 * Handles a command timeout. It retransmits currentCommand while fewer than four retries have been
 * made, then gives up, reports the failure and disconnects.
 */
package com.bbpos.bbdevice;

final class CommandRetryRunnable implements Runnable {
    private BluetoothManager bluetoothManager;

    CommandRetryRunnable(BluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }

    @Override
    public final void run() {
        this.bluetoothManager.stopCommandTimer();
        // retryCount runs from 0 to 4. Firings at 0 to 3 each retransmit, giving up to four
        // resends, and the next firing, at 4, fails.
        if (this.bluetoothManager.retryCount < 4) {
            ++this.bluetoothManager.retryCount;
            // With no current command, the count still rises but nothing is sent.
            if (this.bluetoothManager.currentCommand != null) {
                this.bluetoothManager.transmit(this.bluetoothManager.currentCommand);
            }
        } else {
            // Command id 0x7e reports onReturnCancelCheckCardResult(false) instead of a TIMEOUT error.
            if (this.bluetoothManager.currentCommand != null
                    && this.bluetoothManager.currentCommand.getCommandId() == 0x7e) {
                this.bluetoothManager.controller.onReturnCancelCheckCardResult(false);
            } else {
                this.bluetoothManager.controller.onError(BBDeviceController.Error.TIMEOUT, "");
            }
            this.bluetoothManager.disconnect();
        }
    }
}
