/*
 * Keeps an untyped list of CAPK entries and, when run, passes that same list to onReturnCAPKList
 * on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.List;

final class ReturnCAPKListTask implements Runnable
{
    private final List capkList;

    ReturnCAPKListTask(final BBDeviceController object, final List capkList) {
        super();
        this.capkList = capkList;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnCAPKList(this.capkList);
    }
}
