/*
 * Keeps a Hashtable of amounts and, when run, passes that same table to onReturnAmount on the
 * controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnAmountTask implements Runnable
{
    private final Hashtable amounts;

    ReturnAmountTask(final BBDeviceController object, final Hashtable amounts) {
        super();
        this.amounts = amounts;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnAmount(this.amounts);
    }
}
