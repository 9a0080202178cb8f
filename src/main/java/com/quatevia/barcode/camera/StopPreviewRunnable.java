package com.quatevia.barcode.camera;

/**
 * Stops the camera preview on the camera background thread.
 */
public class StopPreviewRunnable implements Runnable {

    private final DecoderLibrary.Camera1 camera1;

    public StopPreviewRunnable(DecoderLibrary.Camera1 camera1) {
        this.camera1 = camera1;
    }

    @Override
    public void run() {
        camera1.stopCameraPreviewSynchronous2();
    }
}
