/*
 * Holds one CAPK object and, when run, passes it to onReturnCAPKDetail on the controller's static
 * listener.
 */
package com.bbpos.bbdevice;

final class ReturnCAPKDetailTask implements Runnable
{
    private final CAPK capk;

    ReturnCAPKDetailTask(final BBDeviceController object, final CAPK capk) {
        super();
        this.capk = capk;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnCAPKDetail(this.capk);
    }
}
