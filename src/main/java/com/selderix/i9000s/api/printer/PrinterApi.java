/*
 * Composes one printer page by drawing text, barcodes, QR codes and bitmaps on the shared
 * PrinterJni PrinterManager, moving down a running y position, currentYPoint, after each item.
 * printExcute checks the printer status and, if the page has content, marks the object busy and
 * posts a message to a handler on the main looper. That handler calls doInPrint, which adds any
 * requested blank lines, prints the page, resets the page and y position, and reports the outcome
 * through PrinterListener. The context and listener are static, so constructing another instance
 * replaces them for every instance.
 */
package com.selderix.i9000s.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.EncodingHandler;
import com.selderix.i9000s.api.SelderixDeviceController.BarcodeType;
import com.selderix.i9000s.api.SelderixDeviceController.FrontBoldType;
import com.selderix.i9000s.api.SelderixDeviceController.FrontSizeType;
import com.selderix.i9000s.api.SelderixDeviceController.FrontalignType;
import com.selderix.i9000s.api.SelderixDeviceController.PrintResult;
import com.selderix.i9000s.api.utils.LogUtils;

import java.util.Arrays;
import java.util.Hashtable;

public class PrinterApi {

    /**
     * Page width used for all alignment maths and as the width argument to drawTextEx.
     */
    private final static int MAX_PAGEWIDTH = 384;

    private final static int DEF_FONT_SIZE_SMALL = 18;
    private final static int DEF_FONT_SIZE = 24;
    private final static int DEF_FONT_SIZE_BIG = 28;

    /**
     * Distinct bit values that are OR'd together into the style argument of drawTextEx.
     */
    private int PRN_FONT_BOLD = 1;
    private int PRN_FONT_ITALIC = 2;
    private int PRN_FONT_UNDERLINE = 4;
    private int PRN_FONT_INVERTCLR = 8;
    private int PRN_FONT_STRIKETEXT = 16;


    private Paint mPaint;

    /**
     * Holds the measured width of the last centred or right-aligned text.
     */
    private float totalWidth = 384;
    /**
     * Font size the cached mPaint was built for, so a new paint is made only when the size
     * changes.
     */
    private int mFontsize = DEF_FONT_SIZE;
    /**
     * Next y at which content is drawn; 0 means the page is empty, which printExcute treats as
     * nothing to print.
     */
    private int currentYPoint = 0;
    /**
     * Number of newline characters added at the bottom of the next page; doInPrint sets it back to
     * 0.
     */
    private int feedLine = 0;

    /**
     * Set to ERROR_BUSY while a page is queued or printing, then to the last failure code, or to
     * PRINTER_ERROR after a success.
     */
    private PrintResult mStatus = PrintResult.PRINTER_ERROR;
    private static Context mContext = null;
    private static PrinterListener mPrinterListener = null;


    MyHandler mHandler;

    public PrinterApi(Context context, PrinterListener printerListener) {
        mContext = context.getApplicationContext();
        mPrinterListener = printerListener;

        mHandler = new MyHandler(mContext.getMainLooper());
    }

    /**
     * 打印文本
     */
    public void printText(Hashtable<String, Object> data) {
        String strText = (String) data.get("textString");
        int xPoint = 0;
        int nowrap = 0;
        int fontsize = DEF_FONT_SIZE;
        // Hashtable.contains tests values, not keys, so the size comes from whichever enum
        // constant appears as a value; a map holding FONT_SIZE_LARGE as any value gives 28, and a
        // map with none of them gives 24.
        if (data.contains(FrontSizeType.FONT_SIZE_SMALL)) {
            fontsize = DEF_FONT_SIZE_SMALL;
        } else if (data.contains(FrontSizeType.FONT_SIZE_MIDDLE)) {
            fontsize = DEF_FONT_SIZE;
        } else if (data.contains(FrontSizeType.FONT_SIZE_LARGE)) {
            fontsize = DEF_FONT_SIZE_BIG;
        } else {
            fontsize = DEF_FONT_SIZE;
        }
        int fontStyle = 0;

        boolean isBoldFont = false;
        if (data.contains(FrontBoldType.FONT_SIZE_0)) {
            isBoldFont = false;
        } else if (data.contains(FrontBoldType.FONT_SIZE_1)) {
            isBoldFont = true;
            fontStyle |= PRN_FONT_BOLD;
        } else {
            isBoldFont = false;
        }

        // Underline is applied only when the "isUnderline" value is exactly the string "true".
        if (data.containsKey("isUnderline")) {
            String strisUnderline = (String) data.get("isUnderline");
            if (strisUnderline.equals("true")) {
                fontStyle |= PRN_FONT_UNDERLINE;
            }
        }

        // The paint is used only to measure text for alignment; drawing uses the size and style
        // passed to drawTextEx.
        if (mPaint == null) {
            mPaint = getPaint(fontsize, isBoldFont, false);
            mFontsize = fontsize;
        } else if (mFontsize != fontsize) {
            mPaint.reset();
            mPaint = getPaint(fontsize, isBoldFont, false);
            mFontsize = fontsize;
        }

        if (data.contains(FrontalignType.ALIGN_LEFT)) {

        } else if (data.contains(FrontalignType.ALIGN_CENTER)) {
            // A 184-wide string gives xPoint (384 - 184) / 2 = 100; text at least as wide as the
            // page starts at 0.
            totalWidth = mPaint.measureText(strText);
            if (totalWidth >= MAX_PAGEWIDTH) {
                xPoint = 0;
            } else {
                xPoint = ((int) (MAX_PAGEWIDTH - totalWidth)) / 2;
            }
        } else if (data.contains(FrontalignType.ALIGN_RIGHT)) {
            totalWidth = mPaint.measureText(strText);
            if (totalWidth >= MAX_PAGEWIDTH) {

            } else {
                // The same 184-wide string gives 200, so its right edge meets the page edge.
                xPoint = (int) (MAX_PAGEWIDTH - totalWidth);
            }

        }
        // The first item on a page starts 5 below the top instead of at 0.
        if (currentYPoint == 0) {
            currentYPoint += 5;
        }

        // The return value of drawTextEx is added to currentYPoint, so the next item is drawn
        // below this text.
        currentYPoint += PrinterJni.getInstance().mPrinter.drawTextEx(strText, xPoint, currentYPoint,
                MAX_PAGEWIDTH, -1, "arial", fontsize, 0, fontStyle, nowrap);

    }

    /**
     * 打印条形码
     */
    public void printBarCode(Hashtable<String, Object> data) {
        int width = 300;
        int height = 100;
        String strWith = null;
        String strHeight = null;
        String strBarcode = null;

        strWith = (String) data.get("barcodeWith");
        // Integer.parseInt throws if "barcodeWith" is missing or not a number; values outside 1 to
        // 384 become 300.
        width = Integer.parseInt(strWith);
        if (width > MAX_PAGEWIDTH || width <= 0) {
            width = 300;
        }

        // Height is optional, defaulting to 100, and non-positive values also become 100.
        if (data.containsKey("barcodeHeight")) {
            strHeight = (String) data.get("barcodeHeight");
            height = Integer.parseInt(strHeight);
            if (height <= 0) {
                height = 100;
            }
        }

        strBarcode = (String) data.get("barcodeDataString");

        Bitmap barcodeBmp;
        BarcodeFormat barcodeFormat = null;

        // Again tested against the map's values; CODE_128 is used unless Type39 is present.
        if (data.contains(BarcodeType.Type128)) {
            barcodeFormat = BarcodeFormat.CODE_128;
        } else if (data.contains(BarcodeType.Type39)) {
            barcodeFormat = BarcodeFormat.CODE_39;
        } else {
            barcodeFormat = BarcodeFormat.CODE_128;
        }

        barcodeBmp = EncodingHandler.creatBarcode(mContext, strBarcode, width, height, true, 5, barcodeFormat);

        if (barcodeBmp != null) {
            LogUtils.d("生成 一维码成功 ");
            int wBmp = barcodeBmp.getWidth();
            int algin = 1;//left-0;center-1;right-2
            int offset = 0;
            // Centres the barcode using the width of the generated bitmap.
            offset = positionToOffset(algin, offset, wBmp);
            try {
                appendImage(offset, barcodeBmp);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The bitmap is recycled after drawing and is not used again.
            barcodeBmp.recycle();
            barcodeBmp = null;
        } else {
            LogUtils.e("生成 一维码失败  ");
        }
    }

    /**
     * 打印图片
     */
    public void printImage(Bitmap bitmap) {
        int result = -1;
        int heigth = bitmap.getHeight();
        int wBmp = bitmap.getWidth();
        int algin = 1;//left-0;center-1;right-2
        int xPoint = 0;
        xPoint = positionToOffset(algin, xPoint, wBmp);
        // Always centred; the caller's bitmap is not recycled, and the y position moves down only
        // when drawBitmap returns 0.
        result = PrinterJni.getInstance().mPrinter.drawBitmap(bitmap, xPoint, currentYPoint);
        if (result == 0) {
            currentYPoint += heigth;
        }
    }

    /**
     * 直接生成二维码并打印
     */
    public void printQRCode(Hashtable<String, Object> data) {
        String strWith = null;

        strWith = (String) data.get("QRCodeWith");

        // The one width is used for both sides of the square QR image.
        int width = Integer.parseInt(strWith);
        String strQRCode = null;
        strQRCode = (String) data.get("QRCodeDataString");

        Bitmap qrCodeBmp;

        qrCodeBmp = EncodingHandler.createQRImage(strQRCode, width, width);

        if (qrCodeBmp != null) {
            LogUtils.d(" 生成 QRImage 成功 ");
            int algin = 1;//left-0;center-1;right-2
            int offset = 0;
            // Centres on the requested width rather than the bitmap's measured width.
            offset = positionToOffset(algin, offset, width);
            try {
                appendImage(offset, qrCodeBmp);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            qrCodeBmp.recycle();
            qrCodeBmp = null;
        } else {
            LogUtils.e("creatQRCodeFast error");
        }
    }

    /**
     * Returns the drawBitmap result, or -1 when the bitmap is null; a failed draw leaves
     * currentYPoint where it was.
     */
    private int appendImage(int xPoint, Bitmap bitmap) throws RemoteException {
        int result = -1;
        if (bitmap != null) {
            int heigth = bitmap.getHeight();
            result = PrinterJni.getInstance().mPrinter.drawBitmap(bitmap, xPoint, currentYPoint);
            if (result == 0) {
                currentYPoint += heigth;
            }
        }
        return result;
    }

    /**
     * 打印
     */
    public void printExcute() {
        // mStatus is ERROR_BUSY from sending a page until doInPrint has finished.
        if (mStatus == PrintResult.ERROR_BUSY) {
            mPrinterListener.onReturnPrintResult(PrintResult.ERROR_BUSY);
            return;
        }
        // Needs both a printer created through PrinterJni and at least one drawn item.
        if (PrinterJni.mPrinter != null && currentYPoint > 0) {
            int ret = 0;
            ret = PrinterJni.mPrinter.getStatus();

            LogUtils.d("startPrint mPrinter.getStatus() ret = " + ret);
            // Status codes -1, -2 and -3 end the call with the matching listener result and leave
            // mStatus unchanged.
            if (ret == -1) {
                mPrinterListener.onReturnPrintResult(PrintResult.NO_PAPER_OR_COVER_OPENED);
                return;
            } else if (ret == -2) {
                mPrinterListener.onReturnPrintResult(PrintResult.OVERHEAT);
                return;
            } else if (ret == -3) {
                mPrinterListener.onReturnPrintResult(PrintResult.PRINTER_LOW_POWER);
                return;
            }
            Message msg = mHandler.obtainMessage(1);
            // Set before the message is sent, so a second call made before the handler runs gets
            // ERROR_BUSY.
            mStatus = PrintResult.ERROR_BUSY;
            mHandler.sendMessage(msg);
            // The height is reset once the page has been printed, so anything added before then is
            // drawn below the current content.
        } else {
            // Reached when no printer exists or nothing has been drawn.
            if (mStatus == PrintResult.ERROR_BUSY) {
                mPrinterListener.onReturnPrintResult(PrintResult.ERROR_BUSY);
            } else {
                mPrinterListener.onReturnPrintResult(PrintResult.PRINTER_ERROR);
            }
        }
    }

    /**
     * Runs on the looper given in the constructor, the main looper, so printing happens on that
     * thread after printExcute returns.
     */
    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Reads currentYPoint when the message is handled, not when it was posted.
                    doInPrint(currentYPoint);
                    break;
                default:
                    break;
            }
        }

    }

    private void doInPrint(int currentY) {
        mStatus = PrintResult.ERROR_BUSY;
        int result = 0;
        if (feedLine != 0) {
            // With feedLine 3 this draws a string of three newline characters below the content at
            // size 24.
            byte[] feed = new byte[feedLine];
            Arrays.fill(feed, (byte) 0x0a);
            String feedLines = new String(feed);
            currentY += PrinterJni.mPrinter.drawTextEx(feedLines, 0, currentY,
                    MAX_PAGEWIDTH, -1, "arial", 24, 0, 0, 0);
        }
        result = PrinterJni.mPrinter.printPage(0);
        feedLine = 0;
        // The page is reset and currentYPoint zeroed before reporting, so drawing started from the
        // listener begins a fresh page.
        PrinterJni.mPrinter.setupPage(-1, -1);
        currentYPoint = 0;

        mStatus = PrintResult.PRINTER_ERROR;
        if (mPrinterListener != null) {
            if (result == -1) {
                mStatus = PrintResult.NO_PAPER_OR_COVER_OPENED;
            } else if (result == -2) {
                mStatus = PrintResult.OVERHEAT;
            } else if (result == -3) {
                mStatus = PrintResult.PRINTER_LOW_POWER;
            }
            // On success the listener gets SUCCESS while mStatus stays PRINTER_ERROR, which is not
            // busy, so the next printExcute can proceed.
            if (result == 0) {
                mPrinterListener.onReturnPrintResult(PrintResult.SUCCESS);
            } else {
                mPrinterListener.onReturnPrintResult(mStatus);
            }
        }

    }

    /**
     * Returns an x in 0 to 383; a width of 384 or more gives 0. Centring width 200 with offset 0
     * gives 92; right-aligning width 100 with offset 300 gives -16, wrapped to 368 by the final
     * modulo.
     */
    private int positionToOffset(int align, int offset, int width) {
        int xOffset = 0;
        if (width > (MAX_PAGEWIDTH - 1)) {
            return xOffset;
        }
        offset %= MAX_PAGEWIDTH;
        if (align == 2) {//right
            xOffset = MAX_PAGEWIDTH - width - offset;
        } else if (align == 1) {//center
            xOffset = (MAX_PAGEWIDTH - width) / 2 + offset;
        } else {//left
            xOffset = offset;//left
        }
        xOffset = (xOffset + MAX_PAGEWIDTH) % MAX_PAGEWIDTH;
        return xOffset;
    }

    /**
     * Ignored when no printer exists or lines is not positive; a later call replaces the count
     * rather than adding to it.
     */
    public void feedLine(int lines) {
        if (PrinterJni.mPrinter != null && lines > 0) {
            feedLine = lines;
        }
    }

    /**
     * Builds a new black paint at the given size, with fake bold and an optional skew used for
     * italics.
     */
    private Paint getPaint(int size, boolean bold, boolean fontItalic) {
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.reset();
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(size);
        mPaint.setFakeBoldText(bold);
        if (fontItalic) {

            mPaint.setTextSkewX(-0.5F);
        }

        return mPaint;

    }
}
