/*
 * Opens the barcode capture dialog with no licence file present and checks that the refusal
 * message shows and that a camera frame holding a readable QR code reaches no result callback.
 * Setup points the key directory at a temporary folder, registers one back-facing camera and makes
 * AsyncTask work run inline. The frame is built by frame(), which draws a ZXing QR matrix onto an
 * NV21 image of the preview size, and it is fed through the Robolectric camera shadow's preview
 * callback. The shared decoder object is closed after each test.
 */
package com.dallafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quatevia.barcode.camera.DecoderLibrary;
import com.selderix.i9000s.api.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureDialogTest {

    @Rule
    public TemporaryFolder keyStore = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The keymaster.dir property is pointed at the TemporaryFolder, which starts empty, so no
        // licence file can be found.
        System.setProperty("keymaster.dir", keyStore.getRoot().getPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only camera 0 is registered, and it faces back.
        ShadowCamera.addCameraInfo(0, back);
        // AsyncTasks run on the calling thread, so their work is done before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        DecoderLibrary.sharedObject(context).closeSharedObject();
        System.clearProperty("keymaster.dir");
    }

    @Test
    public void withoutLicenceTheRefusalShowsAndNoFrameIsDecoded() throws Exception {
        List<Result> results = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", 1);
        CaptureDialog dialog = new CaptureDialog(context, (status, raw) -> results.add(raw), bundle);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.license_meg).getVisibility());
        assertFalse(LicenseHelper.checkFileExists());

        // The camera is taken from the decoder's own fields, so the frame goes to the same camera
        // the dialog opened.
        Object camera1 = ReflectionHelpers.getField(DecoderLibrary.sharedObject(context), "cameraManagerInterface");
        Camera camera = ReflectionHelpers.getField(camera1, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("PAY-4711", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();

        // Even though the frame holds a valid QR code, nothing is decoded without a licence.
        assertEquals(0, results.size());
    }

    /** An NV21 frame of the given size showing a QR code of text. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // The code takes half the shorter side; a 640 by 480 preview gives 240.
        int side = Math.min(width, height) / 2;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds width times height luma bytes followed by half as many interleaved chroma
        // bytes, so 640 by 480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xFF);
        // Luma 0xFF is white and chroma 0x80 is neutral, so the image starts as a plain white
        // frame.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // The offsets come from the matrix's own size; for a 240 square on 640 by 480 they are 200
        // and 120, which centres it.
        int ox = (width - m.getWidth()) / 2, oy = (height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    // Each dark module sets its luma byte to 0, giving black on white.
                    frame[(y + oy) * width + x + ox] = 0;
                }
            }
        }
        return frame;
    }
}
