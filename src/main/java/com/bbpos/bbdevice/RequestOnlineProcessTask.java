/*
 * Stores a String of data and, when run, passes that same String to onRequestOnlineProcess on the
 * controller's static listener.
 */
package com.bbpos.bbdevice;

final class RequestOnlineProcessTask implements Runnable
{
    private final String data;

    RequestOnlineProcessTask(final BBDeviceController object, final String data) {
        super();
        this.data = data;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestOnlineProcess(this.data);
    }
}
