/*
 * Converts values coming up from the bbdevice001 layer into the controller's own types, one static
 * method per kind of value. Each method passes null straight through. Enums are mapped by constant
 * name, CAPK fields are copied across, hashtables are turned into text maps, printer raster data
 * is drawn into a Bitmap, and session error names are rebuilt into the controller's naming style.
 */
package com.bbpos.bbdevice;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bbpos.bbdevice001.DeviceBridge;
import com.bbpos.bbdevice001.TransactionData;

import java.util.Hashtable;
import java.util.Map;

/**
 * Converts the bbdevice001 layer's values into BBDeviceController's for DeviceEventForwarder. A
 * null value converts to null; enum constants of the same name are taken one for one.
 */
final class Util {
    private Util() {
    }

    /**
     * A key record becomes a CAPK, field by field as DeviceDataConverter.toCapk takes CardConfig.
     */
    static CAPK toTransactionData(TransactionData data) {
        if (data == null) {
            return null;
        }
        CAPK capk = new CAPK();
        capk.checksum = data.hashValue;
        capk.exponent = data.keyInfo;
        capk.index = data.mode;
        capk.location = data.typeCode;
        capk.modulus = data.extra;
        capk.rid = data.serialNumber;
        capk.size = data.code;
        return capk;
    }

    static BBDeviceController.TerminalSettingStatus toTagStatus(DeviceBridge.TagStatus status) {
        if (status == null) {
            return null;
        }
        // Only these three constants are renamed; every other constant must exist under the same
        // name in TerminalSettingStatus, or valueOf throws IllegalArgumentException.
        switch (status) {
        case INVALID_LENGTH:
            return BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
        case INVALID_TLV_FORMAT:
            return BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
        case BOOTLOADER_NOT_SUPPORTED:
            return BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
        default:
            return BBDeviceController.TerminalSettingStatus.valueOf(status.name());
        }
    }

    /**
     * Keys and values as text; byte array values become upper-case hex.
     */
    static Hashtable<String, String> toReturnData(Hashtable<?, ?> data) {
        if (data == null) {
            return null;
        }
        Hashtable<String, String> result = new Hashtable<String, String>();
        // Keys go through String.valueOf, so two keys with the same text end up as one entry,
        // holding the value that was put last.
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            result.put(String.valueOf(entry.getKey()), value instanceof byte[] ? HexUtil.toHexString((byte[]) value) : String.valueOf(value));
        }
        return result;
    }

    /**
     * "width" and "height" in dots and "data" as hex, one bit per dot, rows padded to whole bytes,
     * most significant bit first (the printer's raster form). A set bit is black.
     */
    static Bitmap rawImageData2Bitmap(Hashtable<?, ?> imageData) {
        if (imageData == null) {
            return null;
        }
        // A missing "width" or "height" reaches parseInt as the text "null" and throws
        // NumberFormatException.
        int width = Integer.parseInt(String.valueOf(imageData.get("width")));
        int height = Integer.parseInt(String.valueOf(imageData.get("height")));
        // The data must hold at least rowBytes * height bytes, or the pixel loop below throws
        // ArrayIndexOutOfBoundsException.
        byte[] data = HexUtil.hexToBytes(String.valueOf(imageData.get("data")));
        // Width 10 gives 2 bytes per row, and the low 6 bits of each row's second byte are never
        // read.
        int rowBytes = (width + 7) / 8;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With width 10, the pixel at x = 9, y = 1 reads byte 1 * 2 + 9 / 8 = 3 and tests
                // mask 0x80 >> 1 = 0x40.
                boolean black = (data[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                bitmap.setPixel(x, y, black ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * The same-name rule holds here and in the three mappers below: a constant with no same-named
     * match makes valueOf throw IllegalArgumentException.
     */
    static BBDeviceController.VASResult toVasResult(DeviceBridge.TerminalDataType result) {
        return result == null ? null : BBDeviceController.VASResult.valueOf(result.name());
    }

    static BBDeviceController.ContactlessStatus toInterfaceStatus(DeviceBridge.InterfaceStatus status) {
        return status == null ? null : BBDeviceController.ContactlessStatus.valueOf(status.name());
    }

    static BBDeviceController.AudioAutoConfigError toHardwareStatus(DeviceBridge.HardwareStatus status) {
        return status == null ? null : BBDeviceController.AudioAutoConfigError.valueOf(status.name());
    }

    static BBDeviceController.ContactlessStatusTone toSoundType(DeviceBridge.SoundType sound) {
        return sound == null ? null : BBDeviceController.ContactlessStatusTone.valueOf(sound.name());
    }

    static BBDeviceController.NfcDetectCardResult toResultCode(DeviceBridge.CardStatusInput status) {
        return status == null ? null : BBDeviceController.NfcDetectCardResult.valueOf(status.name());
    }

    /**
     * E.g. SessionError_InvalidSession becomes INVALID_SESSION.
     */
    static BBDeviceController.SessionError toErrorInfo(DeviceBridge.ErrorInfo info) {
        if (info == null) {
            return null;
        }
        // Only the length of the prefix is cut off, without checking what it says; a name shorter
        // than the prefix throws StringIndexOutOfBoundsException.
        String name = info.name().substring("SessionError_".length());
        // An underscore goes in only where a lower-case letter is followed by a capital, so a run
        // of capitals stays joined: "PINTimeout" becomes "PINTIMEOUT".
        return BBDeviceController.SessionError.valueOf(name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ENGLISH));
    }
}
