package com.elvevo.core.common.enums;

/**
 * Mode the terminal runs in. Reversals are only raised in LIVE mode.
 */
public enum CoreMode {
    LIVE,
    TEST
}
