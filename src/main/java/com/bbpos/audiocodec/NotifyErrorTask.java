/*
 * Runnable that passes a stored Error and message to the static
 * EmvSwipeController.listener.onError when run; the controller argument is not kept.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class NotifyErrorTask implements Runnable {
    private final Error errorType;
    private final String message;

    NotifyErrorTask(EmvSwipeController emvswipecontroller, Error errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onError(errorType, message);
    }
}
