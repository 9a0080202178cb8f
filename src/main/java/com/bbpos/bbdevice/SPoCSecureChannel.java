package com.bbpos.bbdevice;

/**
 * State of the secure channel between the reader and the SPoC PIN component. The controller
 * changes it before it posts the matching command (1003 attestation, 1006 channel reset).
 */
final class SPoCSecureChannel {

    enum State {
        IDLE,
        ATTESTING,
        RESETTING
    }

    private final BBDeviceController controller;
    private State state = State.IDLE;

    SPoCSecureChannel(BBDeviceController controller) {
        this.controller = controller;
    }

    /** An attestation within the next minute has been asked for. */
    synchronized void startRandom1Min() {
        state = State.ATTESTING;
    }

    /** The channel is reset; an EMV start held for it goes on once the reset has run. */
    synchronized void resetSecureChannel() {
        state = State.RESETTING;
    }

    /**
     * A direct SPoC command was refused (busy or timeout): the channel goes back to idle and the
     * EMV start held for a channel reset is dropped, so a new startEmv is not refused as busy.
     */
    synchronized void cancelPairing() {
        if (state == State.RESETTING) {
            controller.btSession.clearPendingRequest();
        }
        state = State.IDLE;
    }
}
