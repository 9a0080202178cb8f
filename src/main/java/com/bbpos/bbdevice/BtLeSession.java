package com.bbpos.bbdevice;

import java.util.Locale;

/**
 * Outcome of the Bluetooth LE pairing of the current connect attempt. The link layer sets
 * pairingError; BBDeviceController.notifyPairingError() turns it into an Error and resets it.
 */
final class BtLeSession {

    enum PairingError {
        PASSKEY_INCORRECT,
        MOBILE_NOT_SUPPORT_LE_SECURE_CONNECTION,
        CRC,
        INCORRECT_LENGTH,
        DEVICE_BEING_LINKED_TO_ANOTHER_MOBILE_ALREADY,
        UNKNOWN,
        PASSKEY_TIMEOUT,
        OTHER_ERROR_FROM_FW
    }

    volatile PairingError pairingError;

    /** Text for the error reported to the listener, e.g. "Pairing error : passkey incorrect". */
    String getErrorMessage() {
        PairingError error = pairingError;
        if (error == null) {
            return "";
        }
        return "Pairing error : " + error.name().toLowerCase(Locale.US).replace('_', ' ');
    }

    void reset() {
        pairingError = null;
    }
}
