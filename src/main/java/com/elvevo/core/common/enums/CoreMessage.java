package com.elvevo.core.common.enums;

/**
 * Prompts and states shown to the user. Reader display texts and PIN entry results are looked up
 * here by name, so the constants that share a name with them must keep it.
 */
public enum CoreMessage {
    AMOUNT,
    AUTO_CONFIG_COMPLETED,
    BATTERY_LOW,
    BAD_SWIPE,
    CARD_ACCEPTED,
    CARD_ERROR,
    CARD_INSERT,
    CARD_REQUIRES_CHIP_READ,
    CARD_SWIPE_DETECTED,
    DEVICE_INITIALISING,
    DEVICE_NOT_CONNECTED,
    ENTER_PIN,
    NOT_ICC_CARD,
    REVERSAL_ATTEMPTING,
    SCAN_STOPPED,
    TAP_CARD,
    TRANSACTION_TERMINATED,
    // names of the reader's display texts
    APPROVED,
    DECLINED,
    PLEASE_WAIT,
    PROCESSING,
    REMOVE_CARD,
    // names of the PIN entry results other than CANCEL
    ENTERED,
    BYPASS,
    TIMEOUT,
    WRONG_PIN_LENGTH,
    INCORRECT_PIN
}
