package com.elvevo.core.common.enums;

/**
 * How the card of a secure-card read was taken.
 */
public enum CoreCardEntryMode {
    SWIPED,
    ICC
}
