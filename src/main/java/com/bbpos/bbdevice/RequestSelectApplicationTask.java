/*
 * Holds an untyped ArrayList of applications and, when run, passes that same list object to
 * onRequestSelectApplication on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.ArrayList;

final class RequestSelectApplicationTask implements Runnable
{
    private final ArrayList applications;

    RequestSelectApplicationTask(final BBDeviceController object, final ArrayList applications) {
        super();
        this.applications = applications;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestSelectApplication(this.applications);
    }
}
