/*
 * Queues text, a barcode, a blank image and a feed on the controller. printExcute sends them as
 * one job, and onReturnPrintResult is awaited for up to 5 s. The page is then read back from
 * PrinterManager.printedPages, whose last entry holds the items of this job.
 */
package com.selderix.i9000s.api;

import android.device.PrinterManager;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/** Prints a receipt (text, barcode, image, feed) through SelderixDeviceController and shows the page the printer got. */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    @Test
    public void printReceipt() throws Exception {
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        Hashtable<String, Object> title = new Hashtable<>();
        title.put("textString", "SALE");
        title.put("size", SelderixDeviceController.FrontSizeType.FONT_SIZE_LARGE);
        title.put("align", SelderixDeviceController.FrontalignType.ALIGN_CENTER);
        controller.printText(title);
        Hashtable<String, Object> line = new Hashtable<>();
        line.put("textString", "AMOUNT  12.50\nCARD    **** 0434");
        line.put("isUnderline", "true");
        controller.printText(line);
        Hashtable<String, Object> barcode = new Hashtable<>();
        barcode.put("barcodeWith", "300");
        barcode.put("barcodeDataString", "000123456789");
        barcode.put("type", SelderixDeviceController.BarcodeType.Type39);
        controller.printBarCode(barcode);
        // A 120 × 60 ARGB bitmap with nothing drawn, so only its size matters.
        controller.printImage(Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888));
        controller.printFeedLine(2);
        controller.printExcute();
        System.out.println("result: " + events.await("onReturnPrintResult", 5000));
        for (PrinterManager.Item item : PrinterManager.printedPages.get(PrinterManager.printedPages.size() - 1)) {
            // Newlines are shown as \n so each item stays on one output line.
            System.out.println("printed: " + item.toString().replace("\n", "\\n"));
        }
    }
}
