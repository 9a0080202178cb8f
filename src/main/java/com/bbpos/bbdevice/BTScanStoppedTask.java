/*
 * When run, calls onBTScanStopped on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class BTScanStoppedTask implements Runnable
{
    BTScanStoppedTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onBTScanStopped();
    }
}
