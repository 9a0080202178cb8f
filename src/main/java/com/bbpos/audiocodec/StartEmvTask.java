package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.EmvOption;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;

import java.util.Hashtable;

/**
 * Starts EMV through the bridge with the options startStartEmv validated; the option, card mode
 * and transaction type go in as the bridge's own enums.
 */
final class StartEmvTask implements Runnable {
    private final EmvSwipeController owner;
    private final EmvOption emvOption;
    private final CheckCardMode checkCardMode;
    private final Hashtable options;

    StartEmvTask(EmvSwipeController owner, EmvOption emvOption, CheckCardMode checkCardMode, String terminalTime,
            String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout,
            String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber, Object enableDisplayText,
            Hashtable options, byte[] terminalTimeBytes, int setAmountTimeoutValue, int checkCardTimeoutValue,
            int selectApplicationTimeoutValue, int finalConfirmTimeoutValue, int onlineProcessTimeoutValue) {
        this.owner = owner;
        this.emvOption = emvOption;
        this.checkCardMode = checkCardMode;
        this.options = options;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            Hashtable<String, Object> params = new Hashtable<String, Object>(options);
            params.put("emvOption", DataConverter.toStartMode(emvOption));
            if (checkCardMode != null) {
                params.put("checkCardMode", DataConverter.toDeviceCardEntryMode(checkCardMode));
            }
            if (options.get("transactionType") instanceof TransactionType) {
                params.put("transactionType", DataConverter.toTransactionType((TransactionType) options.get("transactionType")));
            }
            EmvSwipeController.deviceController.startEmvTransaction(params);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
