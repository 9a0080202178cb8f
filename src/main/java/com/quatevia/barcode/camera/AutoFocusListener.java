package com.quatevia.barcode.camera;

import android.hardware.Camera;

/**
 * Ends an auto focus run: frames are decoded again, and the next run is scheduled, so auto focus
 * repeats while the preview lasts.
 */
public class AutoFocusListener implements Camera.AutoFocusCallback {

    private final DecoderLibrary decoderLibrary;
    private final DecoderLibrary.Camera1 camera1;

    public AutoFocusListener(DecoderLibrary decoderLibrary, DecoderLibrary.Camera1 camera1) {
        this.decoderLibrary = decoderLibrary;
        this.camera1 = camera1;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Logger.debug("DL.AutoFocus", "onAutoFocus(" + success + ")");
        camera1.clearAutoFocusing();
        decoderLibrary.circleAutoFocus();
    }
}
