/*
 * Tests the barcode path in two setups. With the scanner properties set, ScanManager decodes a
 * generated PNG after a posted delay and broadcasts it, and the test expects exactly one
 * onReturnBarcode through SelderixDeviceController. Without them, InnerScannerApi is expected to
 * show a CaptureDialog. The image helper draws the barcode with ZXing, so the test needs no camera
 * or scanner device.
 */
package com.selderix.i9000s.api.InnerScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.dallafen.client.CaptureDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quatevia.barcode.camera.DecoderLibrary;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.SelderixDeviceControllerListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        // Cleared after each test so the scanner type, image path and key folder do not reach
        // later tests.
        System.clearProperty("scanmanager.type");
        System.clearProperty("scanmanager.image");
        System.clearProperty("keymaster.dir");
    }

    @Test
    public void hardwareScannerReadReachesListener() throws Exception {
        ShadowSystemProperties.override("pwv.have.scanner", "true");
        System.setProperty("scanmanager.type", "4");
        // ScanManager reads this file about 200 ms after startDecode.
        System.setProperty("scanmanager.image", image("4006381333931", BarcodeFormat.CODE_128).getPath());
        List<String> calls = new ArrayList<>();
        SelderixDeviceController controller = new SelderixDeviceController(RuntimeEnvironment.getApplication(), listener(calls));

        controller.startBarcodeReader(SelderixDeviceController.CameraType.FRONT);
        // Advances the looper clock one second, past the 200 ms read delay, so the posted read and
        // the broadcast it sends both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Exactly one call must arrive; a second read or no read fails the equality.
        assertEquals(List.of("onReturnBarcode true {barcode=4006381333931}"), calls);
    }

    @Test
    public void withoutScannerTheCameraDialogOpens() {
        // KeyMaster keeps its keymaster.bin in this temporary folder rather than in
        // java.io.tmpdir.
        System.setProperty("keymaster.dir", dir.getRoot().getPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A default CameraInfo has facing 0, a back camera; the test asks for FRONT and still
        // expects the dialog.
        ShadowCamera.addCameraInfo(0, back);
        new InnerScannerApi(RuntimeEnvironment.getApplication(), (ok, data) -> { })
                .startBarcodeReader(SelderixDeviceController.CameraType.FRONT);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof CaptureDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        DecoderLibrary.sharedObject(RuntimeEnvironment.getApplication()).closeSharedObject();
    }

    /** Records the listener's onReturnBarcode calls. */
    static SelderixDeviceControllerListener listener(List<String> calls) {
        return (SelderixDeviceControllerListener) Proxy.newProxyInstance(BarcodeReaderTest.class.getClassLoader(),
                new Class<?>[]{SelderixDeviceControllerListener.class}, (proxy, method, args) -> {
                    // Only onReturnBarcode is recorded; every other call, Object methods included,
                    // returns null.
                    if (method.getName().equals("onReturnBarcode")) {
                        calls.add("onReturnBarcode " + args[0] + " " + args[1]);
                    }
                    return null;
                });
    }

    /** A PNG of the barcode, as the scan window would see it. */
    File image(String text, BarcodeFormat format) throws Exception {
        // ZXing widens the matrix when 300 is too narrow for the code, so the image can be wider
        // than requested.
        BitMatrix m = new MultiFormatWriter().encode(text, format, 300, 120);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Set modules become black (0) and the rest white, the RGB pixels that ScanManager
                // passes to RGBLuminanceSource.
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // The file name is fixed, so each call overwrites the last image.
        File f = new File(dir.getRoot(), "barcode.png");
        ImageIO.write(img, "png", f);
        return f;
    }
}
