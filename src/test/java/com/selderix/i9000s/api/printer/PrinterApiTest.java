/*
 * Checks that printer calls build up a page until printExcute, then verifies the page
 * PrinterManager recorded in its static printedPages list. The list's size is taken before each
 * printExcute so the index points at the page just printed. A status property set to -1 makes the
 * print report no paper and keep the page. A later printExcute prints that page once the property
 * is cleared.
 */
package com.selderix.i9000s.api.printer;

import static org.junit.Assert.assertEquals;

import android.device.PrinterManager;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.SelderixDeviceController.BarcodeType;
import com.selderix.i9000s.api.SelderixDeviceController.FrontBoldType;
import com.selderix.i9000s.api.SelderixDeviceController.FrontSizeType;
import com.selderix.i9000s.api.SelderixDeviceController.FrontalignType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterApiTest {

    @After
    public void tearDown() {
        System.clearProperty("selderix.printer.status");
    }

    @Test
    public void textBarcodeImageAndFeedArePrintedOnOnePage() throws Exception {
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        Hashtable<String, Object> text = new Hashtable<>();
        text.put("textString", "TOTAL 12.50");
        text.put("size", FrontSizeType.FONT_SIZE_LARGE);
        text.put("bold", FrontBoldType.FONT_SIZE_1);
        text.put("align", FrontalignType.ALIGN_LEFT);
        controller.printText(text);
        Hashtable<String, Object> barcode = new Hashtable<>();
        barcode.put("barcodeWith", "300");
        barcode.put("barcodeHeight", "80");
        barcode.put("barcodeDataString", "4006381333931");
        barcode.put("type", BarcodeType.Type128);
        controller.printBarCode(barcode);
        controller.printImage(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888));
        controller.printFeedLine(3);
        // printedPages is static and grows across tests, so this size is the index the new page
        // will get.
        int pages = PrinterManager.printedPages.size();
        controller.printExcute();

        assertEquals("onReturnPrintResult SUCCESS", events.await("onReturnPrintResult", 5000));
        List<PrinterManager.Item> page = PrinterManager.printedPages.get(pages);
        // There is one item each for the text, the barcode, the image and the three feed lines.
        assertEquals(4, page.size());
        assertEquals("text size 28 style 1 at 0,5: TOTAL 12.50", page.get(0).toString());
        // The barcode item's bitmap is decoded back with ZXing to prove it encodes the data
        // string.
        assertEquals("4006381333931", decode(page.get(1).bitmap));
        assertEquals(40, page.get(1).y);
        assertEquals(142, page.get(2).x);
        // printFeedLine(3) becomes a single text item of three newlines.
        assertEquals("\n\n\n", page.get(3).text);

        // a line added while the page waits for its turn goes below the page's content, not over it
        pages = PrinterManager.printedPages.size();
        controller.printText(text);
        controller.printExcute();
        controller.printText(text);
        assertEquals("onReturnPrintResult SUCCESS", events.await("onReturnPrintResult", 5000));
        page = PrinterManager.printedPages.get(pages);
        // The second printText comes after printExcute but before the result arrives, and it must
        // land below the first line. The page itself is the failure message.
        assertEquals(page.toString(), true, page.get(1).y > page.get(0).y);
    }

    @Test
    public void noPaperKeepsThePageUntilThePaperIsBack() throws Exception {
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        Hashtable<String, Object> text = new Hashtable<>();
        text.put("textString", "X");
        controller.printText(text);
        System.setProperty("selderix.printer.status", "-1");
        int pages = PrinterManager.printedPages.size();
        controller.printExcute();
        assertEquals("onReturnPrintResult NO_PAPER_OR_COVER_OPENED", events.await("onReturnPrintResult", 2000));
        // No page was recorded for the failed print.
        assertEquals(pages, PrinterManager.printedPages.size());
        System.clearProperty("selderix.printer.status");
        controller.printExcute();
        assertEquals("onReturnPrintResult SUCCESS", events.await("onReturnPrintResult", 2000));
        // The retried print still holds the text added before the failure.
        assertEquals("X", PrinterManager.printedPages.get(pages).get(0).text);
    }

    /**
     * Copies the ARGB pixels row by row into one array and wraps them as a luminance source. It
     * binarizes them with HybridBinarizer and lets MultiFormatReader try every supported format,
     * and it throws if no code is found.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
