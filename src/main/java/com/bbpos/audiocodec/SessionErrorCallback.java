/*
 * A Runnable carrying a session error and its message, both passed in that order to the listener's
 * onSessionError.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.SessionError;

final class SessionErrorCallback implements Runnable {
    private final SessionError sessionError;
    private final String errorMessage;

    SessionErrorCallback(EmvSwipeController controller, SessionError sessionError, String errorMessage) {
        this.sessionError = sessionError;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        // The listener comes from the static field at run time, so a listener set after
        // construction still gets the call.
        EmvSwipeController.listener.onSessionError(sessionError, errorMessage);
    }
}
