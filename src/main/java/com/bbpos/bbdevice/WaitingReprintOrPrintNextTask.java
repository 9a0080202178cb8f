/*
 * When run, calls onWaitingReprintOrPrintNext on the controller's static listener; it carries no
 * data.
 */
package com.bbpos.bbdevice;

final class WaitingReprintOrPrintNextTask implements Runnable
{
    WaitingReprintOrPrintNextTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onWaitingReprintOrPrintNext();
    }
}
