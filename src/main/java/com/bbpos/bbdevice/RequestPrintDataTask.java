/*
 * Stores an int print mode and a reprint flag and, when run, passes them to onRequestPrintData on
 * the controller's static listener, mode first and then the flag.
 */
package com.bbpos.bbdevice;

final class RequestPrintDataTask implements Runnable
{
    private final boolean isReprint;
    private final int printMode;

    RequestPrintDataTask(final BBDeviceController object, final int printMode, final boolean isReprint) {
        super();
        this.printMode = printMode;
        this.isReprint = isReprint;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestPrintData(this.printMode, this.isReprint);
    }
}
