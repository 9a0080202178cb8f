package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;

import java.util.Hashtable;

/**
 * Starts a card check through the bridge, passing on the options startCheckCard validated; keys
 * that were not given stay out of the table.
 */
final class CheckCardTask implements Runnable {
    private final EmvSwipeController owner;
    private final Hashtable<String, Object> options = new Hashtable<String, Object>();

    CheckCardTask(EmvSwipeController owner, CheckCardModeInput checkCardMode, String checkCardTimeout, String orderId,
            String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int timeout) {
        this.owner = owner;
        options.put("checkCardMode", checkCardMode);
        options.put("checkCardTimeout", checkCardTimeout);
        String[] keys = { "orderID", "randomNumber", "encPinKey", "encDataKey", "encMacKey", "amount" };
        String[] values = { orderId, randomNumber, encPinKey, encDataKey, encMacKey, amount };
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                options.put(keys[i], values[i]);
            }
        }
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.checkCard(options);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
