package com.bbpos.bbdevice;

import com.bbpos.bbdevice.BBDeviceController.CurrencyCharacter;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Bytes the reader is sent for each currency character of the amount display: the UTF-8 bytes of
 * the character (letters A-Z as ASCII; a symbol may take several bytes).
 */
final class CurrencyCharacterTable {

    static final Map<CurrencyCharacter, byte[]> bytesByCharacter = new EnumMap<CurrencyCharacter, byte[]>(CurrencyCharacter.class);

    static {
        for (CurrencyCharacter c : CurrencyCharacter.values()) {
            if (c.name().length() == 1) {
                put(c, c.name());
            }
        }
        put(CurrencyCharacter.RUPEE, "\u20B9");
        put(CurrencyCharacter.YEN, "\u00A5");
        put(CurrencyCharacter.POUND, "\u00A3");
        put(CurrencyCharacter.EURO, "\u20AC");
        put(CurrencyCharacter.WON, "\u20A9");
        put(CurrencyCharacter.DIRHAM, "\u062F.\u0625");
        put(CurrencyCharacter.RIYAL, "\uFDFC");
        put(CurrencyCharacter.RIYAL_2, "\u0631.\u0633");
        put(CurrencyCharacter.DOLLAR, "$");
        put(CurrencyCharacter.SPACE, " ");
        put(CurrencyCharacter.SLASH_AND_DOT, "/.");
        put(CurrencyCharacter.DOT, ".");
        put(CurrencyCharacter.YUAN, "\u5143");
        put(CurrencyCharacter.NEW_SHEKEL, "\u20AA");
    }

    private CurrencyCharacterTable() {
    }

    private static void put(CurrencyCharacter c, String text) {
        bytesByCharacter.put(c, text.getBytes(StandardCharsets.UTF_8));
    }
}
