/*
 * Shows the camera barcode dialog under Robolectric with no licence on hand: a back camera is
 * registered, the dialog is shown, and the licence message and symbology list are printed. It then
 * reaches into the DecoderLibrary singleton for the open Camera and pushes one preview frame
 * carrying a generated QR code, counting how often the decode callback fires. The main looper is
 * idled after showing the dialog and after the frame, so that posted work runs before anything is
 * read. The shared decoder object is closed at the end.
 */
package com.dallafen.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SymbologySettingItem;
import com.quatevia.barcode.camera.DecoderLibrary;
import com.selderix.i9000s.api.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens the camera barcode dialog, feeds it a camera frame showing a QR code made with ZXing and
 * prints the licence state, the symbologies the engine gives and what comes back: no licence is
 * made, so the dialog shows the refusal and the engine decodes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureDialogExample {

    @Rule
    public TemporaryFolder keyStore = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        String text = System.getProperty("example.barcode", "ORDER 2026-0042");
        Context context = RuntimeEnvironment.getApplication();
        // Points key storage at the rule's temporary folder, which is removed after the test. The
        // property is cleared again at the end.
        System.setProperty("keymaster.dir", keyStore.getRoot().getPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as a back-facing camera for the dialog to open.
        ShadowCamera.addCameraInfo(0, back);
        // Runs AsyncTasks inline on the calling thread, so the dialog's background work is done
        // before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", 1);
        // A one-element array lets the callback lambda update the count.
        int[] decoded = {0};
        CaptureDialog dialog = new CaptureDialog(context, (status, raw) -> {
            decoded[0]++;
            System.out.println("onDecodeComplete status=" + status + " text=" + (raw == null ? null : raw.getText()));
        }, bundle);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        TextView licence = (TextView) dialog.findViewById(R.id.license_meg);
        System.out.println("licence file present: " + LicenseHelper.checkFileExists()
                + ", licence from secure store: " + LicenseHelper.updateLicensFromCAStrore());
        System.out.println("licence message visible: " + (licence.getVisibility() == View.VISIBLE) + " \"" + licence.getText() + "\"");
        SymbologySettingItem[] syms = DecodeEngine.GetCodeTypeList();
        System.out.println("symbologies the engine gives: " + (syms == null ? "none" : syms.length));

        DecoderLibrary library = DecoderLibrary.sharedObject(context);
        // The Camera is read by reflection from the private field cameraManagerInterface and then
        // its camera field.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(library, "cameraManagerInterface"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("camera frame " + size.width + "x" + size.height + " showing QR code \"" + text + "\"");
        // The frame is rendered at the camera's preview size, so its dimensions match what the
        // decoder expects.
        shadowOf(camera).invokePreviewCallback(CaptureDialogTest.frame(text, size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("barcodes decoded: " + decoded[0]);

        dialog.dismiss();
        // Closes the shared decoder object so that a later user gets a fresh one.
        library.closeSharedObject();
        System.clearProperty("keymaster.dir");
    }
}
