/*
 * Stores one report String and, when run, passes it unchanged to onReturnEmvReport on the
 * controller's static listener.
 */
package com.bbpos.bbdevice;

final class ReturnEmvReportTask implements Runnable
{
    private final String report;

    ReturnEmvReportTask(final BBDeviceController object, final String report) {
        super();
        this.report = report;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEmvReport(this.report);
    }
}
