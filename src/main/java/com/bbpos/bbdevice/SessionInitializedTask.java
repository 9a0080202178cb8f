/*
 * When run, calls onSessionInitialized on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class SessionInitializedTask implements Runnable
{
    SessionInitializedTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onSessionInitialized();
    }
}
