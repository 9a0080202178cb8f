/*
 * Runnable that passes an AudioAutoConfigError, fixed at construction, to the listener's
 * onAudioAutoConfigError.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;

final class AutoConfigErrorCallback implements Runnable {
    private final AudioAutoConfigError error;

    AutoConfigErrorCallback(EmvSwipeController controller, AudioAutoConfigError error) {
        this.error = error;
    }

    @Override
    public final void run() {
        // The listener must be set before run is called.
        EmvSwipeController.listener.onAudioAutoConfigError(error);
    }
}
