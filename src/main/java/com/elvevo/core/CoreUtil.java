package com.elvevo.core;

import android.util.Log;

import com.elvevo.core.admin.CoreCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the payment core: enum look-up by name, the EMV and track forms of a sale, card
 * brands and amounts.
 */
public class CoreUtil {
    static final String TAG = "ElvevoCore";

    /**
     * Returns the constant of sample's enum that is named name, or null when that enum has none.
     * sample only selects the enum.
     */
    public static Object checkIfEnumExists(Enum<?> sample, String name) {
        for (Enum<?> constant : sample.getDeclaringClass().getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /** The sale as a CoreSaleEmv; a sale that already is one is returned as is. */
    public static CoreSale retrieveEmvFromCoreSale(CoreSale sale) {
        if (sale instanceof CoreSaleEmv) {
            return sale;
        }
        return new CoreSaleEmv(sale);
    }

    /** The sale as a CoreSaleTrack; a sale that already is one is returned as is. */
    public static CoreSale retrieveTrackFromCoreSale(CoreSale sale) {
        if (sale instanceof CoreSaleTrack) {
            return sale;
        }
        return new CoreSaleTrack(sale);
    }

    /**
     * Brand of the card from its application id (tag 4f), by the registered id of the scheme that
     * leads it. An unknown id gives "", so callers can fall back to the PAN.
     */
    public static String cardTypeBasedOnAid(String aid) {
        if (aid == null) {
            return "";
        }
        String rid = aid.toUpperCase();
        if (rid.startsWith("A000000003")) {
            return "VISA";
        } else if (rid.startsWith("A000000004")) {
            return "MASTERCARD";
        }
        return "";
    }

    /**
     * Brand of the card from the leading digits of its (masked) PAN. An unknown or missing PAN
     * gives "".
     */
    public static String cardTypeBasedOnBin(String pan) {
        if (pan == null || pan.length() < 4) {
            return "";
        }
        int two;
        int four;
        try {
            two = Integer.parseInt(pan.substring(0, 2));
            four = Integer.parseInt(pan.substring(0, 4));
        } catch (NumberFormatException e) {
            return "";
        }
        if (pan.charAt(0) == '4') {
            return "VISA";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MASTERCARD";
        }
        return "";
    }

    /** Hex of the ASCII bytes of text, lower case; "3.0" gives "332e30". */
    public static String convertAsciiToHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Version of the brand's contactless kernel that a tapped card was read with. Brands without
     * their own kernel are read with the contact version, "3.0".
     */
    public static String getVersionBasedOnBrand(String cardType) {
        if ("VISA".equals(cardType)) {
            return "2.1";
        }
        return "3.0";
    }

    /**
     * Sum of all amounts of the sale, with as many decimals as the currency carries, as the reader
     * takes it, e.g. "12.50".
     */
    public static String addUpAllAmounts(CoreSale sale, CoreCurrency currency) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal amount : sale.getAmounts()) {
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total.setScale(currency.getFractionDigits(), RoundingMode.HALF_UP).toPlainString();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
