/*
 * Wraps one DecoderLibrary.Camera1 so that its startAutoFocus2 call can be handed to anything that
 * runs a Runnable later.
 */
package com.quatevia.barcode.camera;

/**
 * Starts a scheduled auto focus run.
 */
public class AutoFocusRunnable implements Runnable {

    private final DecoderLibrary.Camera1 camera1;

    public AutoFocusRunnable(DecoderLibrary.Camera1 camera1) {
        this.camera1 = camera1;
    }

    @Override
    public void run() {
        camera1.startAutoFocus2();
    }
}
