/*
 * When run, calls onPrintDataCancelled on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class PrintDataCancelledTask implements Runnable
{
    PrintDataCancelledTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onPrintDataCancelled();
    }
}
