/*
 * Turns a TLV string into the masked card number passed to onReturnEmvCardNumber. A failed result,
 * or TLV with no maskedPAN entry, is reported as false with an empty string. Otherwise the number
 * comes back with each f or F shown as X and the trailing run of X removed.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class EmvCardNumberNotifier
implements Runnable {
    private final boolean success;
    private final String tlvData;

    EmvCardNumberNotifier(BBDeviceController controller, boolean success, String tlvData) {
        this.success = success;
        this.tlvData = tlvData;
    }

    @Override
    public final void run() {
        if (!this.success) {
            BBDeviceController.listener.onReturnEmvCardNumber(false, "");
            return;
        }
        Hashtable emvTags = BBDeviceController.decodeTlv(this.tlvData);
        String maskedPAN = (String)emvTags.get("maskedPAN");
        if (maskedPAN == null) {
            BBDeviceController.listener.onReturnEmvCardNumber(false, "");
            return;
        }
        // masked digits become 'X', trailing padding is dropped
        for (maskedPAN = maskedPAN.replaceAll("f", "X").replaceAll("F", "X"); maskedPAN.endsWith("X"); maskedPAN = maskedPAN.substring(0, maskedPAN.length() - 1)) {
        }
        // For example, a maskedPAN of 1234FFFF5678F becomes 1234XXXX5678X and then 1234XXXX5678;
        // only the trailing run is removed.
        BBDeviceController.listener.onReturnEmvCardNumber(true, maskedPAN);
    }
}
