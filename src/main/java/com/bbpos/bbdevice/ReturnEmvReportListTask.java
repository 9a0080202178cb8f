/*
 * Keeps a Hashtable report list and, when run, passes that same table unchanged to
 * onReturnEmvReportList on the listener held in the controller's static field.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnEmvReportListTask implements Runnable
{
    private final Hashtable reportList;

    ReturnEmvReportListTask(final BBDeviceController object, final Hashtable reportList) {
        super();
        this.reportList = reportList;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEmvReportList(this.reportList);
    }
}
