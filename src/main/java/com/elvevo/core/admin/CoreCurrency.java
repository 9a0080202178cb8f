package com.elvevo.core.admin;

import java.util.Currency;
import java.util.Locale;

/**
 * The terminal's currency, given by its ISO 4217 numeric code as the reader takes it, e.g. "840".
 */
public class CoreCurrency {
    private final String currencyCode;
    private final Currency currency;

    public CoreCurrency(String currencyCode) {
        this.currencyCode = currencyCode;
        Currency found = null;
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getNumericCode() == Integer.parseInt(currencyCode)) {
                found = c;
                break;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("Unknown currency code " + currencyCode);
        }
        this.currency = found;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /** Number of decimals the amounts of this currency carry. */
    public int getFractionDigits() {
        return currency.getDefaultFractionDigits();
    }

    /** Symbol shown on the reader, e.g. "$" for 840. */
    public String getSymbol() {
        return currency.getSymbol(Locale.US);
    }
}
