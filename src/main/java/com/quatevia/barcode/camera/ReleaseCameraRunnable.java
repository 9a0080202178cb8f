package com.quatevia.barcode.camera;

/**
 * Releases the camera on the camera background thread.
 */
public class ReleaseCameraRunnable implements Runnable {

    private final DecoderLibrary.Camera1 camera1;

    public ReleaseCameraRunnable(DecoderLibrary.Camera1 camera1) {
        this.camera1 = camera1;
    }

    @Override
    public void run() {
        camera1.releaseCameraSynchronous2();
    }
}
