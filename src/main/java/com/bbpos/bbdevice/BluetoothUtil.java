package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController.CardScheme;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CurrencyCharacter;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice001.DeviceBridge;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Helpers of BBDeviceController: input checks, TLV building for the reader commands, the mapping
 * of the controller's enums to the bridge's (same constant names), CAPK checks and log text.
 */
final class BluetoothUtil {

    private BluetoothUtil() {
    }

    // ---- input checks ----

    /** Hex digits only (any length, so odd lengths can still be padded by the caller). */
    static boolean isValidHex(String s) {
        return s != null && s.matches("[0-9A-Fa-f]*");
    }

    /** CAPK lookup parameters: each value hex, RID at most 5 bytes, index at most 1 byte. */
    static boolean isValidParams(Hashtable<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (value == null || value.length() == 0 || !isValidHex(value)) {
                return false;
            }
            if (entry.getKey().equals("rid") && value.length() > 10) {
                return false;
            }
            if (entry.getKey().equals("index") && value.length() > 2) {
                return false;
            }
        }
        return true;
    }

    /** Every field hex; RID 5 bytes, index 1, size 2 (modulus length in bits), checksum 20 (SHA-1). */
    static boolean isCapkFormatValid(CAPK capk) {
        String[] fields = {capk.location, capk.rid, capk.index, capk.exponent, capk.size, capk.modulus, capk.checksum};
        for (String field : fields) {
            if (field == null || field.length() == 0 || !isValidHex(field)) {
                return false;
            }
        }
        return capk.rid.length() == 10 && capk.index.length() <= 2 && capk.size.length() <= 4
                && capk.checksum.length() == 40 && capk.exponent.length() <= 6;
    }

    /** EMV CAPK check value: SHA-1 of RID, index, modulus and exponent, as upper-case hex. */
    static String computeChecksum(CAPK capk) {
        byte[] data = HexUtil.hexToBytes(even(capk.rid) + even(capk.index) + even(capk.modulus) + even(capk.exponent));
        try {
            return HexUtil.toHexString(MessageDigest.getInstance("SHA-1").digest(data)).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** The CAPK as the TLV the direct update sends (location, RID, index, exponent, size, modulus, checksum). */
    static String toCapkTlv(CAPK capk) {
        return tlv("DF824A", even(capk.location)) + tlv("DF824B", even(capk.rid)) + tlv("9F22", even(capk.index))
                + tlv("DF824D", even(capk.exponent)) + tlv("DF8250", even(capk.size))
                + tlv("DF824E", even(capk.modulus)) + tlv("DF824F", even(capk.checksum));
    }

    /** Splits a list of EMV tags ("9F02DF8236") into the tags, by the BER tag rules. */
    static List<String> parseList(String tags) {
        List<String> list = new ArrayList<String>();
        String hex = tags.toUpperCase();
        int i = 0;
        while (i + 2 <= hex.length()) {
            int start = i;
            int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if ((first & 0x1F) == 0x1F) {
                // subsequent tag bytes follow while bit 8 is set
                while (i + 2 <= hex.length()) {
                    int next = Integer.parseInt(hex.substring(i, i + 2), 16);
                    i += 2;
                    if ((next & 0x80) == 0) {
                        break;
                    }
                }
            }
            list.add(hex.substring(start, i));
        }
        return list;
    }

    // ---- TLV building ----

    /**
     * One TLV as hex, or null when the value cannot be encoded: a hex String as is, a number as
     * big-endian bytes, a check card mode or card scheme as its byte, currency characters as their
     * display bytes.
     */
    static String buildTlv(Object value, String tag) {
        String hex = null;
        if (value instanceof String) {
            hex = isValidHex((String) value) ? even((String) value) : null;
        } else if (value instanceof Number) {
            long number = ((Number) value).longValue();
            if (number >= 0) {
                hex = Long.toHexString(number);
                hex = even(hex);
            }
        } else if (value instanceof CheckCardMode) {
            hex = byteHex(checkCardModeByte((CheckCardMode) value));
        } else if (value instanceof CardScheme) {
            hex = byteHex(((CardScheme) value).ordinal() + 1);
        } else if (value instanceof CurrencyCharacter[]) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (CurrencyCharacter c : (CurrencyCharacter[]) value) {
                byte[] bytes = CurrencyCharacterTable.bytesByCharacter.get(c);
                out.write(bytes, 0, bytes.length);
            }
            hex = HexUtil.toHexString(out.toByteArray());
        } else if (value instanceof byte[]) {
            hex = HexUtil.toHexString((byte[]) value);
        }
        return hex == null ? null : tlv(tag, hex);
    }

    /**
     * Amount (9F02), cashback (9F03) as 12 BCD digits with the currency's decimals from
     * codeTypes, currency code (5F2A) and the transaction type byte (9C) of the 0x04 request.
     * Null when a value is not valid.
     */
    static String buildAmountTlv(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
        String currency = currencyCode instanceof String ? (String) currencyCode : "";
        if (currencyCode != null && (!(currencyCode instanceof String) || !isValidHex(currency))) {
            return null;
        }
        Integer decimals = BBDeviceController.codeTypes.get(currency);
        int precision = decimals == null ? 2 : decimals;
        String result = "";
        String amountBcd = amountToBcd(amount, precision);
        String cashbackBcd = amountToBcd(cashbackAmount, precision);
        if ((amount != null && amountBcd == null) || (cashbackAmount != null && cashbackBcd == null)) {
            return null;
        }
        if (amountBcd != null) {
            result += tlv("9F02", amountBcd);
        }
        if (cashbackBcd != null) {
            result += tlv("9F03", cashbackBcd);
        }
        if (currencyCode != null) {
            result += tlv("5F2A", even(currency));
        }
        if (transactionType != null) {
            if (!(transactionType instanceof TransactionType)) {
                return null;
            }
            result += tlv("9C", byteHex(transactionTypeByte((TransactionType) transactionType)));
        }
        return result;
    }

    // ---- enum mapping to the bridge (same constant names) ----

    static DeviceBridge.TransactionTypeInput toBluetoothTransactionType(TransactionType type) {
        return map(type, DeviceBridge.TransactionTypeInput.class);
    }

    static DeviceBridge.CheckCardModeInput toBluetoothCheckCardMode(CheckCardMode mode) {
        return map(mode, DeviceBridge.CheckCardModeInput.class);
    }

    static DeviceBridge.CurrencyCharacterInput[] toBluetoothCurrencyCharacters(CurrencyCharacter[] characters) {
        if (characters == null) {
            return null;
        }
        DeviceBridge.CurrencyCharacterInput[] result = new DeviceBridge.CurrencyCharacterInput[characters.length];
        for (int i = 0; i < characters.length; i++) {
            result[i] = map(characters[i], DeviceBridge.CurrencyCharacterInput.class);
        }
        return result;
    }

    static DeviceBridge.MacAlgorithmInput toProtocolValue(BBDeviceController.EncryptionMethod method) {
        return map(method, DeviceBridge.MacAlgorithmInput.class);
    }

    static DeviceBridge.RandomNumberModeInput toProtocolValue(BBDeviceController.EncryptionKeySource source) {
        return map(source, DeviceBridge.RandomNumberModeInput.class);
    }

    static DeviceBridge.PaddingTypeInput toProtocolValue(BBDeviceController.EncryptionPaddingMethod padding) {
        return map(padding, DeviceBridge.PaddingTypeInput.class);
    }

    static DeviceBridge.KeyTypeInput toProtocolValue(BBDeviceController.EncryptionKeyUsage usage) {
        return map(usage, DeviceBridge.KeyTypeInput.class);
    }

    static DeviceBridge.AppTypeInput toVasMode(BBDeviceController.VASTerminalMode mode) {
        return map(mode, DeviceBridge.AppTypeInput.class);
    }

    static DeviceBridge.ReadModeInput toNdefRecord(BBDeviceController.ReadNdefRecord record) {
        return map(record, DeviceBridge.ReadModeInput.class);
    }

    static DeviceBridge.LedModeInput toLedMode(BBDeviceController.LEDMode mode) {
        return map(mode, DeviceBridge.LedModeInput.class);
    }

    /** The amount input type byte (0 amount only, 1 amount and cashback, 2 cashback only, ...). */
    static Integer toBluetoothAmountInputType(BBDeviceController.AmountInputType type) {
        return type == null ? null : type.ordinal();
    }

    /** The prompt option byte (0 display only, 1 with confirm buttons, 2 without timeout). */
    static Integer encodeDisplayPromptOption(BBDeviceController.DisplayPromptOption option) {
        return option.ordinal();
    }

    // ---- printer ----

    /**
     * A barcode pattern ('1' = black module) as printer rows: the same ESC*C run-length row as
     * getImageCommand (runs alternate white then black, starting with white), repeated height times.
     */
    static byte[] toBarcodeBytes(String pattern, int height) {
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        row.write(0x1B);
        row.write(0x2A);
        row.write(0x43);
        row.write((byte) pattern.length());
        row.write((byte) (pattern.length() >> 8));
        char current = '0';
        int count = 0;
        for (int i = 0; i < pattern.length(); i++) {
            if (pattern.charAt(i) == current) {
                count++;
                if (count > 255) {
                    row.write(0xff);
                    row.write(0);
                    count -= 255;
                }
            } else {
                row.write(count);
                current = pattern.charAt(i);
                count = 1;
            }
        }
        if (count > 0) {
            row.write(count);
        }
        row.write('\n');
        byte[] oneRow = row.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            out.write(oneRow, 0, oneRow.length);
        }
        return out.toByteArray();
    }

    // ---- log text ----

    static String describeDevice(BluetoothDevice device) {
        if (device == null) {
            return "null";
        }
        return device.getName() + " (" + device.getAddress() + ")";
    }

    static String describeDevices(List<BluetoothDevice> devices) {
        if (devices == null) {
            return "null";
        }
        List<String> names = new ArrayList<String>();
        for (BluetoothDevice device : devices) {
            names.add(describeDevice(device));
        }
        return names.toString();
    }

    static String describeCapk(CAPK capk) {
        if (capk == null) {
            return "null";
        }
        return "{location=" + capk.location + ", rid=" + capk.rid + ", index=" + capk.index + ", exponent="
                + capk.exponent + ", size=" + capk.size + ", modulus=" + capk.modulus + ", checksum=" + capk.checksum + "}";
    }

    static String describeCapkList(List<CAPK> capks) {
        if (capks == null) {
            return "null";
        }
        List<String> list = new ArrayList<String>();
        for (CAPK capk : capks) {
            list.add(describeCapk(capk));
        }
        return list.toString();
    }

    /** Table text with arrays written out element by element. */
    static String toLogString(Hashtable<String, ?> data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object value = entry.getValue();
            sb.append(entry.getKey()).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return sb.append('}').toString();
    }

    static String currencyCharactersToString(CurrencyCharacter[] characters) {
        return Arrays.toString(characters);
    }

    // ---- internals ----

    /** Bit 0 insert, bit 1 swipe, bit 2 tap (as the 0x7A command writes INSERT 0x01 and SWIPE 0x02). */
    private static int checkCardModeByte(CheckCardMode mode) {
        switch (mode) {
            case INSERT: return 0x01;
            case SWIPE: return 0x02;
            case SWIPE_OR_INSERT: return 0x03;
            case TAP: return 0x04;
            case INSERT_OR_TAP: return 0x05;
            case SWIPE_OR_TAP: return 0x06;
            case SWIPE_OR_INSERT_OR_TAP: return 0x07;
            case MANUAL_PAN_ENTRY: return 0x08;
            default: return 0x10;
        }
    }

    /** The type byte of the 0x04 transaction request (BBDeviceController.sendTransactionRequest). */
    private static int transactionTypeByte(TransactionType type) {
        switch (type) {
            case GOODS: return 0x04;
            case SERVICES: return 0x08;
            case CASHBACK: return 0x02;
            case INQUIRY: return 0x06;
            case TRANSFER: return 0x10;
            case PAYMENT: return 0x12;
            case REFUND: return 0x14;
            case CASH: return 0x17;
            case VOID: return 0x5A;
            default: return 0x5B;
        }
    }

    private static String amountToBcd(Object amount, int precision) {
        if (!(amount instanceof String) || !((String) amount).matches("\\d+(\\.\\d*)?")) {
            return null;
        }
        String value = (String) amount;
        int dot = value.indexOf('.');
        String intDigits = dot < 0 ? value : value.substring(0, dot);
        String decimals = dot < 0 ? "" : value.substring(dot + 1);
        if (decimals.length() > precision || intDigits.length() > 12 - precision) {
            return null;
        }
        while (intDigits.length() < 12 - precision) {
            intDigits = "0" + intDigits;
        }
        while (decimals.length() < precision) {
            decimals = decimals + "0";
        }
        return intDigits + decimals;
    }

    private static <E extends Enum<E>> E map(Enum<?> value, Class<E> type) {
        if (value == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, value.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String tlv(String tag, String hexValue) {
        return tag + TlvDecoder.encodeLength(hexValue.length() / 2) + hexValue;
    }

    private static String even(String hex) {
        return hex.length() % 2 != 0 ? "0" + hex : hex;
    }

    private static String byteHex(int b) {
        return HexUtil.byteToHex((byte) b);
    }
}
