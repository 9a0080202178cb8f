package com.bbpos.bbdevice001;

import android.content.Context;

import com.bbpos.bbdevice.EventRouter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The barcode scanner on a serial port (path from the system property "bbdevice.barcode.device",
 * default /dev/barcode, 9600 baud), opened through the native serial_port library. Each line it
 * sends is one barcode.
 */
public final class BarcodeReader {

    private final EventRouter router;
    private SerialPort port;

    public BarcodeReader(Context context, EventRouter router) {
        this.router = router;
    }

    /**
     * Opens the scanner and reads its barcodes until stopBarcodeReader(). A scanner that cannot
     * be opened is reported as disconnected.
     */
    public synchronized void startBarcodeReader() {
        if (port != null) {
            return;
        }
        try {
            System.loadLibrary("serial_port");
            port = new SerialPort(new File(System.getProperty("bbdevice.barcode.device", "/dev/barcode")), 9600, 0);
        } catch (IOException | SecurityException | UnsatisfiedLinkError e) {
            router.onBarcodeReaderDisconnected();
            return;
        }
        final BufferedReader lines = new BufferedReader(new InputStreamReader(port.getInputStream(), StandardCharsets.US_ASCII));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String barcode;
                    while ((barcode = lines.readLine()) != null) {
                        router.onReturnBarcode(barcode.trim());
                    }
                } catch (IOException e) {
                    // the port was closed
                }
            }
        }, "BarcodeReader");
        reader.setDaemon(true);
        reader.start();
        router.onBarcodeReaderConnected();
    }

    public synchronized void stopBarcodeReader() {
        if (port != null) {
            port.close();
            port = null;
            router.onBarcodeReaderDisconnected();
        }
    }

    /**
     * Triggers one scan; false when the scanner is not open or the trigger could not be sent.
     */
    public synchronized boolean getBarcode() {
        if (port == null) {
            return false;
        }
        try {
            port.getOutputStream().write("SCAN\r\n".getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
