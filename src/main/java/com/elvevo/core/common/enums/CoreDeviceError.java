package com.elvevo.core.common.enums;

/**
 * Errors reported to the app. Reader errors and transaction results are looked up here by name;
 * a name with no constant is reported as TRANSACTION_ERROR.
 */
public enum CoreDeviceError {
    APDU_ERROE,
    AUTO_CONFIG_ERROR,
    NETWORK_NOT_AVAILABLE,
    TERMINATED,
    TRANSACTION_CANCELLED,
    TRANSACTION_ERROR,
    UNSUPPORTED_CARD_TYPE,
    // names of reader errors
    FAIL_TO_START_BT,
    INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
    TIMEOUT,
    DEVICE_BUSY,
    COMM_ERROR,
    // names of transaction results
    DECLINED,
    CANCELED_OR_TIMEOUT,
    CARD_BLOCKED,
    CARD_NOT_SUPPORTED,
    ICC_CARD_REMOVED
}
