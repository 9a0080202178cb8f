package com.quatevia.barcode.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks the preview size a camera supports that lies closest to a requested size.
 */
public class SizeSelector {

    /**
     * Returns the exact size when the camera supports it, else the supported size with the
     * smallest sum of width and height differences. A camera that lists no sizes gets the
     * requested size back.
     */
    public static DecoderLibrary.PreviewSize selectPreviewSize(Camera camera, int width, int height) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        DecoderLibrary.PreviewSize best = new DecoderLibrary.PreviewSize(width, height);
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                int diff = Math.abs(s.width - width) + Math.abs(s.height - height);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = new DecoderLibrary.PreviewSize(s.width, s.height);
                }
            }
        }
        Logger.debug("SizeSelector", "selectPreviewSize(" + width + ", " + height + ") = " + best);
        return best;
    }
}
