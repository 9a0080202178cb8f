/*
 * Stores the untyped list of scan results as given and, when run, forwards that same list object
 * to onBTReturnScanResults on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.List;

final class BTReturnScanResultsTask implements Runnable
{
    private final List scanResults;

    BTReturnScanResultsTask(final BBDeviceController object, final List scanResults) {
        super();
        this.scanResults = scanResults;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onBTReturnScanResults(this.scanResults);
    }
}
