package com.elvevo.core;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.CurrencyCharacter;
import com.dallafen.client.LicenseHelper;
import com.elvevo.core.admin.CoreCurrency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the reader: TLV building, the currency shown on its display, and the device info
 * handed to the app.
 */
public class BBPoseDeviceHelper {

    /**
     * Appends tag with value to tlv. The tag is written as given; the length is the value's byte
     * count in BER form (one byte below 128, else 81 or 82 and the count). An empty value gives
     * length 00.
     */
    public static String addTlvTag(String tlv, String tag, String value) {
        int length = value.length() / 2;
        String lengthHex;
        if (length < 0x80) {
            lengthHex = String.format("%02X", length);
        } else if (length <= 0xFF) {
            lengthHex = String.format("81%02X", length);
        } else {
            lengthHex = String.format("82%04X", length);
        }
        return tlv + tag + lengthHex + value;
    }

    /**
     * The currency's symbol as reader display characters, e.g. DOLLAR for "$", or the letters of a
     * symbol that is a code. Characters the display lacks are left out.
     */
    public static CurrencyCharacter[] getCurrencyCharacters(CoreCurrency currency) {
        List<CurrencyCharacter> characters = new ArrayList<>();
        for (char c : currency.getSymbol().toCharArray()) {
            CurrencyCharacter character = null;
            if (c >= 'A' && c <= 'Z') {
                character = CurrencyCharacter.valueOf(String.valueOf(c));
            } else if (c == '$') {
                character = CurrencyCharacter.DOLLAR;
            } else if (c == '\u20AC') {
                character = CurrencyCharacter.EURO;
            } else if (c == '\u00A3') {
                character = CurrencyCharacter.POUND;
            } else if (c == '\u00A5') {
                character = CurrencyCharacter.YEN;
            } else if (c == '\u20A9') {
                character = CurrencyCharacter.WON;
            } else if (c == '\u20B9') {
                character = CurrencyCharacter.RUPEE;
            } else if (c == '\u20AA') {
                character = CurrencyCharacter.NEW_SHEKEL;
            } else if (c == '.') {
                character = CurrencyCharacter.DOT;
            } else if (c == ' ') {
                character = CurrencyCharacter.SPACE;
            }
            if (character != null) {
                characters.add(character);
            }
        }
        return characters.toArray(new CurrencyCharacter[0]);
    }

    public static boolean isNetworkAvailable(Context context) {
        return LicenseHelper.isNetworkAvailable(context);
    }

    /**
     * The reader's device info for the app, with how and to which reader the core is connected.
     * The reader's own keys (e.g. "pinKsn", "serialNumber") are kept as they are.
     */
    public static Map<String, Object> buildDeviceInfo(Hashtable<String, String> deviceInfo, BBDeviceController.ConnectionMode connectionType, String bluetoothAddress, String bluetoothName) {
        Map<String, Object> info = new HashMap<>(deviceInfo);
        info.put("connectionType", connectionType);
        if (bluetoothAddress != null) {
            info.put("bluetoothAddress", bluetoothAddress);
        }
        if (bluetoothName != null) {
            info.put("bluetoothName", bluetoothName);
        }
        return info;
    }
}
