package com.elvevo.core.common.enums;

/**
 * Card entry the sale is made with. A sale without a mode accepts any entry the reader offers;
 * SWIPE reads the stripe only.
 */
public enum CoreTransactionMode {
    SWIPE,
    TAP
}
