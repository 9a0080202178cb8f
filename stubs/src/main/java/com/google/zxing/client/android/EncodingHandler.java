/*
 * Stand-in for com.google.zxing.client.android.EncodingHandler, a helper of ZXing's Android
 * client that no served artifact holds; written on ZXing core (com.google.zxing:core). It draws
 * barcodes and QR codes into Bitmaps, black modules on white.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class EncodingHandler {

    /**
     * A 1D barcode of contents in about width x height pixels with a quiet zone of margin modules;
     * with displayCode the contents are written under the bars. Returns null when the contents
     * cannot be encoded in the format.
     */
    public static Bitmap creatBarcode(Context context, String contents, int width, int height,
                                      boolean displayCode, int margin, BarcodeFormat format) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, margin);
        Bitmap bars = encode(contents, format, width, height, hints);
        if (bars == null || !displayCode) {
            return bars;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        int textHeight = (int) (paint.getTextSize() * 1.5f);
        Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bars, 0, 0, null);
        canvas.drawText(contents, bars.getWidth() / 2f, bars.getHeight() + paint.getTextSize(), paint);
        return bitmap;
    }

    /**
     * A QR code of contents in width x height pixels; null when it cannot be encoded.
     */
    public static Bitmap createQRImage(String contents, int width, int height) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        return encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
    }

    private static Bitmap encode(String contents, BarcodeFormat format, int width, int height,
                                 Map<EncodeHintType, Object> hints) {
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
