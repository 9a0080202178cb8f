/*
 * When run, calls onPrintDataEnd on the controller's static listener; it carries no data.
 */
package com.bbpos.bbdevice;

final class PrintDataEndTask implements Runnable
{
    PrintDataEndTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onPrintDataEnd();
    }
}
