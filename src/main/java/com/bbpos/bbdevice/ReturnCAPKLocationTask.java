/*
 * Stores a location String and, when run, passes it unchanged to onReturnCAPKLocation on the
 * listener in the controller's static field.
 */
package com.bbpos.bbdevice;

final class ReturnCAPKLocationTask implements Runnable
{
    private final String location;

    ReturnCAPKLocationTask(final BBDeviceController object, final String location) {
        super();
        this.location = location;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnCAPKLocation(this.location);
    }
}
