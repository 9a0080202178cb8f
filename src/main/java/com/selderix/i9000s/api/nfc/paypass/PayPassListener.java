/*
 * Callbacks that hand an implementer a prompt, online data bytes, PIN requests, a result byte and
 * errors.
 */
package com.selderix.i9000s.api.nfc.paypass;

public interface PayPassListener {
    void requestTipsConfirmNfc(String message);

    void onRequestOnlineNfc(byte[] onlineData, byte[] extraData);

    void requestImportPinNfc(int pinType, int retryCount, String data);

    void onTransResultNfc(byte result);

    void onErrorInforNfc(int code, String message);
}
