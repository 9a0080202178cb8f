/*
 * Keeps the controller it was built with and, when run, calls update(true) on that same instance.
 */
package com.bbpos.bbdevice;

final class ControllerUpdateTask implements Runnable
{
    private BBDeviceController controller;

    ControllerUpdateTask(final BBDeviceController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void run() {
        this.controller.update(true);
    }
}
