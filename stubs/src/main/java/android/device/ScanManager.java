/*
 * Stand-in for the terminal vendor's built-in barcode scanner service (android.device.ScanManager,
 * a platform API that only the terminal has). What the scan window sees is the image file named by
 * the system property "scanmanager.image"; startDecode reads it with ZXing core a moment later and,
 * when it holds a barcode, broadcasts it like the device does: the action of parameter 200000
 * (android.intent.ACTION_DECODE_DATA) with the data bytes under the extra named by parameter
 * 200002 ("barcode") and their count under "length". stopDecode cancels a read not yet done. The
 * scanner type is the system property "scanmanager.type" (default 0).
 */
package android.device;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScanManager {

    private static final long READ_DELAY_MS = 200;
    private static final Map<Integer, String> parameters = new HashMap<>();

    static {
        parameters.put(200000, "android.intent.ACTION_DECODE_DATA");
        parameters.put(200002, "barcode");
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable read = this::read;

    public int getScannerType() {
        return Integer.getInteger("scanmanager.type", 0);
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        synchronized (parameters) {
            for (int i = 0; i < ids.length; i++) {
                values[i] = parameters.get(ids[i]);
            }
        }
        return values;
    }

    public void setParameterInts(int[] ids, int[] values) {
        synchronized (parameters) {
            for (int i = 0; i < Math.min(ids.length, values.length); i++) {
                parameters.put(ids[i], String.valueOf(values[i]));
            }
        }
    }

    public void startDecode() {
        handler.removeCallbacks(read);
        handler.postDelayed(read, READ_DELAY_MS);
    }

    public void stopDecode() {
        handler.removeCallbacks(read);
    }

    private void read() {
        String path = System.getProperty("scanmanager.image");
        if (path == null) {
            return;
        }
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                return;
            }
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            String text = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            String[] names = getParameterString(new int[]{200000, 200002});
            Intent intent = new Intent(names[0]);
            intent.putExtra(names[1], data);
            intent.putExtra("length", data.length);
            ActivityThread.currentApplication().sendBroadcast(intent);
        } catch (IOException | ReaderException e) {
            // nothing read: the device sends nothing either, and the caller's timeout ends the scan
        }
    }
}
