/*
 * Stand-in for the camera barcode decode engine (a closed vendor library). A licensed engine hands
 * each camera frame on to ZXing core (com.google.zxing:core). The licence that init gets must pass
 * the vendor's check, which can't be had here, and no licence is made: so none passes, and the
 * engine then gives no symbology list (null) and decodes nothing (null), as its callers check.
 */
package com.quatevia.barcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DecodeEngine {

    /** Engine symbology names, each with the ZXing formats behind it; all start on. */
    private static final Map<String, BarcodeFormat[]> FORMATS = new LinkedHashMap<>();
    private static final Map<String, Integer> enabled = new LinkedHashMap<>();
    private static String license;
    private static boolean licensed;

    static {
        FORMATS.put("AZTEC", new BarcodeFormat[]{BarcodeFormat.AZTEC});
        FORMATS.put("UPC", new BarcodeFormat[]{BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13});
        FORMATS.put("C39", new BarcodeFormat[]{BarcodeFormat.CODE_39});
        FORMATS.put("C128", new BarcodeFormat[]{BarcodeFormat.CODE_128});
        FORMATS.put("I25", new BarcodeFormat[]{BarcodeFormat.ITF});
        FORMATS.put("C93", new BarcodeFormat[]{BarcodeFormat.CODE_93});
        FORMATS.put("GS1 DATABAR", new BarcodeFormat[]{BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED});
        FORMATS.put("PDF417", new BarcodeFormat[]{BarcodeFormat.PDF_417});
        FORMATS.put("MAXICODE", new BarcodeFormat[]{BarcodeFormat.MAXICODE});
        FORMATS.put("QR CODE", new BarcodeFormat[]{BarcodeFormat.QR_CODE});
        FORMATS.put("DATA MATRIX", new BarcodeFormat[]{BarcodeFormat.DATA_MATRIX});
        for (String name : FORMATS.keySet()) {
            enabled.put(name, 1);
        }
    }

    public static synchronized void init(Context context, String licenseText) {
        license = licenseText;
        licensed = false; // no licence is valid here
    }

    public static synchronized SymbologySettingItem[] GetCodeTypeList() {
        if (!licensed) {
            return null;
        }
        List<SymbologySettingItem> items = new ArrayList<>();
        for (Map.Entry<String, Integer> e : enabled.entrySet()) {
            items.add(new SymbologySettingItem(e.getKey(), e.getValue()));
        }
        return items.toArray(new SymbologySettingItem[0]);
    }

    public static synchronized void setCodeTypeOnAndOff(String name, int value) {
        if (enabled.containsKey(name)) {
            enabled.put(name, value);
        }
    }

    /**
     * Decodes one NV21 camera frame (its luminance plane) with the symbologies that are on.
     * Returns null when no barcode is found or the engine is not licensed.
     */
    public static SymbologyData startDecode(byte[] frame, int width, int height) {
        List<BarcodeFormat> formats = new ArrayList<>();
        synchronized (DecodeEngine.class) {
            if (!licensed) {
                return null;
            }
            for (Map.Entry<String, Integer> e : enabled.entrySet()) {
                if (e.getValue() == 1) {
                    formats.addAll(List.of(FORMATS.get(e.getKey())));
                }
            }
        }
        if (formats.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return new SymbologyData(result.getText().getBytes(StandardCharsets.UTF_8), result.getText());
        } catch (ReaderException e) {
            return null;
        }
    }
}
