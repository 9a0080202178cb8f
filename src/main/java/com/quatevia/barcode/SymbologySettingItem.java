package com.quatevia.barcode;

/**
 * A symbology the decode engine knows, by its engine name, and whether it is on (1) or off (0).
 */
public class SymbologySettingItem {

    private final String name;
    private final int value;

    public SymbologySettingItem(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
