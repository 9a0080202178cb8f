/*
 * When run, calls onBTDisconnected on the controller's static listener; it carries no data.
 */
package com.bbpos.bbdevice;

final class BTDisconnectedTask implements Runnable
{
    BTDisconnectedTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onBTDisconnected();
    }
}
