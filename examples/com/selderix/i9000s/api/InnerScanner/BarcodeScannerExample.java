/*
 * Sets the system properties that choose the scanner and the image it sees, then runs two scans
 * through one SelderixDeviceController, whose listener records every call in a list. The main
 * looper is advanced by hand, because Robolectric runs posted work only when it is idled: one
 * second for the read, 61 s for the timeout. The calls recorded in both scans print at the end.
 */
package com.selderix.i9000s.api.InnerScanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.selderix.i9000s.api.SelderixDeviceController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The terminal's built-in scanner: a barcode image made with ZXing is put before the scan window
 * (the ScanManager stand-in) and the read comes back through SelderixDeviceController's listener;
 * a second scan with nothing before the window ends in the 60 s timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerExample {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        String text = System.getProperty("example.barcode", "ABC-12345");
        ShadowSystemProperties.override("pwv.have.scanner", "true");
        System.setProperty("scanmanager.type", "4");
        BarcodeReaderTest maker = new BarcodeReaderTest();
        maker.dir = dir;
        File image = maker.image(text, BarcodeFormat.CODE_128);
        // The image is made before the controller exists, and its path reaches the scanner only
        // through scanmanager.image.
        System.setProperty("scanmanager.image", image.getPath());
        System.out.println("scan window shows " + image.getName() + ": CODE_128 \"" + text + "\"");

        List<String> calls = new ArrayList<>();
        SelderixDeviceController controller = new SelderixDeviceController(RuntimeEnvironment.getApplication(),
                BarcodeReaderTest.listener(calls));
        controller.startBarcodeReader(SelderixDeviceController.CameraType.FRONT);
        // Advancing one second lets the read reach the listener before the reader is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.stopBarcodeReader(SelderixDeviceController.CameraType.FRONT);
        shadowOf(Looper.getMainLooper()).idle();

        System.clearProperty("scanmanager.image");
        System.out.println("scan window shows nothing");
        controller.startBarcodeReader(SelderixDeviceController.CameraType.FRONT);
        // 61 s passes the 60 s timeout by one second while no image is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        calls.forEach(System.out::println);
        // Cleared so that later tests in the same JVM do not inherit the scanner type.
        System.clearProperty("scanmanager.type");
    }
}
