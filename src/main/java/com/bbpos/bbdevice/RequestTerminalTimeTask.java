/*
 * When run, calls onRequestTerminalTime on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class RequestTerminalTimeTask implements Runnable
{
    RequestTerminalTimeTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestTerminalTime();
    }
}
