/*
 * Carries an int count and, when run, passes it unchanged to onRequestDisplayAsterisk on the
 * controller's static listener.
 */
package com.bbpos.bbdevice;

final class RequestDisplayAsteriskTask implements Runnable
{
    private final int count;

    RequestDisplayAsteriskTask(final BBDeviceController object, final int count) {
        super();
        this.count = count;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestDisplayAsterisk(this.count);
    }
}
