/*
 * Runnable that passes a stored Error and message to BBDeviceController.listener.onError; the
 * controller argument is not kept.
 */
package com.bbpos.bbdevice;

final class ErrorNotifier
implements Runnable {
    private final BBDeviceController.Error errorType;
    private final String message;

    ErrorNotifier(BBDeviceController controller, BBDeviceController.Error error, String message) {
        this.errorType = error;
        this.message = message;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onError(this.errorType, this.message);
    }
}
