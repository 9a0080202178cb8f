package android.device;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's thermal printer service (vendor API android.device.PrinterManager).
 * It keeps the page being laid out as a list of draw operations and, on printPage, moves that page
 * to {@link #printedPages}. The printer status (0 ready, -1 no paper or cover open, -2 overheat,
 * -3 low power) is read from the system property "selderix.printer.status" (default 0).
 */
public class PrinterManager {
    /** Every page printed so far, oldest first. */
    public static final List<List<Item>> printedPages = new ArrayList<>();

    /** One draw operation: text (with its font size and style bits) or a bitmap. */
    public static class Item {
        public final int x, y, size, style;
        public final String text;
        public final Bitmap bitmap;

        Item(int x, int y, int size, int style, String text, Bitmap bitmap) {
            this.x = x; this.y = y; this.size = size; this.style = style; this.text = text; this.bitmap = bitmap;
        }

        public String toString() {
            return bitmap != null ? "image " + bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + x + "," + y
                    : "text size " + size + " style " + style + " at " + x + "," + y + ": " + text;
        }
    }

    private List<Item> page = new ArrayList<>();
    private boolean opened;
    private int grayLevel;

    public void setupPage(int width, int height) {
        page = new ArrayList<>();
    }

    public void open() {
        opened = true;
    }

    public void setGrayLevel(int level) {
        grayLevel = level;
    }

    /**
     * Lays the text out from (x, y) within width dots, wrapping long lines, and returns the height
     * it takes: one line of size + size / 4 dots per printed line.
     */
    public int drawTextEx(String text, int x, int y, int width, int height, String font, int size,
                          int rotate, int style, int format) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        String[] lines = text.split("\n", -1);
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            if (i == lines.length - 1 && lines[i].isEmpty()) break;
            count += Math.max(1, (int) Math.ceil(paint.measureText(lines[i]) / Math.max(1, width - x)));
        }
        page.add(new Item(x, y, size, style, text, null));
        return count * (size + size / 4);
    }

    public int drawBitmap(Bitmap bitmap, int x, int y) {
        page.add(new Item(x, y, 0, 0, null, bitmap.copy(bitmap.getConfig(), false)));
        return 0;
    }

    public int getStatus() {
        return opened ? Integer.parseInt(System.getProperty("selderix.printer.status", "0")) : -1;
    }

    /** Prints the page at the set gray level; returns 0, or the status when the printer is not ready. */
    public int printPage(int rotate) {
        int status = getStatus();
        if (status != 0) return status;
        android.util.Log.d("PrinterManager", "printPage gray " + grayLevel + ": " + page);
        printedPages.add(page);
        page = new ArrayList<>();
        return 0;
    }
}
