/*
 * Runnable that forwards a BBDeviceController.Error value and a message string, both captured at
 * construction, to the static listener's onError when run; neither value is checked for null here.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class ErrorCallback implements Runnable {
    private final Error errorState;
    private final String errorMessage;

    ErrorCallback(EmvSwipeController controller, Error errorState, String errorMessage) {
        this.errorState = errorState;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onError(errorState, errorMessage);
    }
}
