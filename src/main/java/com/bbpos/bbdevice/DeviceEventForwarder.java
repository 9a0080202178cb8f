/*
 * Adapts events from the lower-level reader layer (the DeviceListener callbacks of the bbdevice001
 * package) into calls on BBDeviceController. Each callback does one of three things: it does
 * nothing, it forwards its arguments unchanged, or it converts a lower-layer enum or map into the
 * controller's own type before forwarding. Most events go to the one controller instance given at
 * construction, but some go to static handlers on BBDeviceController. Several connection-loss
 * paths also reset static link state (bleConnected, bluetoothController2) and the link type before
 * reporting. In most switches, a value with no case is dropped without any callback.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.TransactionData;
import com.bbpos.bbdevice001.DeviceBridge.SoundType;
import com.bbpos.bbdevice001.DeviceBridge.ErrorInfo;
import com.bbpos.bbdevice001.DeviceBridge.TagStatus;
import com.bbpos.bbdevice001.DeviceBridge.TransactionResult;
import com.bbpos.bbdevice001.DeviceBridge.TerminalDataType;
import com.bbpos.bbdevice001.DeviceBridge.DeviceState;
import com.bbpos.bbdevice001.DeviceListener;
import com.bbpos.bbdevice001.DeviceBridge.BatteryLevel;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;
import com.bbpos.bbdevice001.DeviceBridge.HardwareStatus;
import com.bbpos.bbdevice001.DeviceBridge.InterfaceStatus;
import com.bbpos.bbdevice001.DeviceBridge.DisplayText;
import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;
import com.bbpos.bbdevice001.DeviceBridge.CardStatusInput;
import com.bbpos.bbdevice001.DeviceBridge.PhoneEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntrySource;
import com.bbpos.bbdevice001.DeviceBridge.PrintResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stateless apart from the controller reference, so every callback forwards at once, on the
 * calling thread, with no buffering or ordering of its own. Because each switch below works on an
 * enum, a null enum argument throws NullPointerException before any case runs.
 */
final class DeviceEventForwarder implements DeviceListener {
    /**
     * Receives every instance-level notification. It is set only in the constructor, and no
     * callback checks it for null, so a null controller fails on the first event that uses it. The
     * static-handler events do not use it.
     */
    private BBDeviceController controller;

    /**
     * Protected in a final class, so in practice only code in this package can create the
     * forwarder and bind it to a controller.
     */
    protected DeviceEventForwarder(BBDeviceController controller) {
        this.controller = controller;
    }

    /**
     * Ignored: a device reset produces no controller callback. The same holds for every other
     * empty callback in this class.
     */
    @Override
    public void onDeviceReset() {}

    @Override
    public void onUsbConnected() {
        // Goes to a static handler, so this path does not touch the controller field.
        BBDeviceController.handleUsbConnected();
    }

    @Override
    public void onKeypadCancelled() {}

    @Override
    public void onKeypadConfirmed() {}

    @Override
    public void onKeypadCleared() {}

    @Override
    public void onSignatureVerificationTamperAlert() {
        // Forwarded with no arguments; the controller decides how to surface the tamper alert.
        controller.notifySignatureVerificationTamperAlert();
    }

    @Override
    public void onBarcodeReaderConnected() {}

    @Override
    public void onBarcodeReaderDisconnected() {}

    @Override
    public void onDeviceLocked() {
        controller.notifyDeviceLocked();
    }

    @Override
    public void onDeviceUnlocked() {
        controller.notifyDeviceUnlocked();
    }

    @Override
    public void onSleepModeEntered() {
        controller.notifySleepModeEntered();
    }

    @Override
    public void onSleepModeExited() {
        controller.notifySleepModeExited();
    }

    @Override
    public void onTamperDetected() {
        controller.notifyTamperDetected();
    }

    @Override
    public void onSessionTimeout() {
        controller.notifySessionTimeout();
    }

    @Override
    public void onInitialized() {
        // The controller's handler for this event is onSessionInitialized, not one of its notify
        // methods.
        controller.onSessionInitialized();
    }

    @Override
    public void onSelectionResult(int result) {
        // The selection index is passed through unchanged and is not checked against any list
        // here.
        controller.notifySelectionResult(result);
    }

    @Override
    public void onReturnAmountConfirmResult(boolean result) {
        controller.notifyAmountConfirmResult(result);
    }

    @Override
    public void onReturnBalance(double balance) {
        // The balance reaches the controller through notifyAmount, as a double with no rounding or
        // formatting.
        controller.notifyAmount(balance);
    }

    @Override
    public void onReturnTerminalTime(String terminalTime) {
        controller.notifyTerminalTime(terminalTime);
    }

    @Override
    public void onReturnTransactionResult(TransactionResult result) {
        // Converts the reader's result into the controller's enum of the same name. A constant is
        // copied over only when both enums have it.
        BBDeviceController.TransactionResult r;
        switch (result) {
        case APPLICATION_BLOCKED:
            r = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
            break;
        case CANCELED_OR_TIMEOUT:
            r = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
            break;
        case CAPK_FAIL:
            r = BBDeviceController.TransactionResult.CAPK_FAIL;
            break;
        case CARD_BLOCKED:
            r = BBDeviceController.TransactionResult.CARD_BLOCKED;
            break;
        case CARD_NOT_SUPPORTED:
            r = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
            break;
        case CONDITION_NOT_SATISFIED:
            r = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
            break;
        case DEVICE_ERROR:
            r = BBDeviceController.TransactionResult.DEVICE_ERROR;
            break;
        case DECLINED:
            r = BBDeviceController.TransactionResult.DECLINED;
            break;
        case APPROVED:
            r = BBDeviceController.TransactionResult.APPROVED;
            break;
        case TERMINATED:
            r = BBDeviceController.TransactionResult.TERMINATED;
            break;
        case INVALID_ICC_DATA:
            r = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
            break;
        case MISSING_MANDATORY_DATA:
            r = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
            break;
        case NO_EMV_APPS:
            r = BBDeviceController.TransactionResult.NO_EMV_APPS;
            break;
        case NOT_ICC:
            r = BBDeviceController.TransactionResult.NOT_ICC;
            break;
        case ICC_CARD_REMOVED:
            r = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
            break;
        case CANCELED:
            r = BBDeviceController.TransactionResult.CANCELED;
            break;
        case TIMEOUT:
            r = BBDeviceController.TransactionResult.TIMEOUT;
            break;
        // NOT_ACCEPTED and SELECT_APP_FAIL, and any value not listed, return early, so the
        // controller gets no transaction result for them.
        case NOT_ACCEPTED:
        case SELECT_APP_FAIL:
            return;
        default:
            return;
        }

        // The result always comes with a fresh, empty Hashtable, so receivers get a non-null map
        // with no entries.
        controller.notifyTransactionResult(r, new Hashtable());
    }

    @Override
    public void onReturnTransactionData(TransactionData transactionData) {
        // Util converts the reader's transaction record into the controller's type before
        // forwarding.
        controller.notifyTransactionData(Util.toTransactionData(transactionData));
    }

    @Override
    public void onTagStatusChanged(TagStatus status) {
        controller.notifyTagStatus(Util.toTagStatus(status));
    }

    @Override
    public void onWaitingForCard(CheckCardModeInput checkCardMode) {
        // This switch has no default. MANUAL_PAN_ENTRY and any unlisted mode produce no
        // waiting-for-card callback. Each other mode maps to the controller constant of the same
        // name.
        switch (checkCardMode) {
        case INSERT:
            controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.INSERT);
            break;
        case MANUAL_PAN_ENTRY:
            break;
        case SWIPE:
            controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE);
            break;
        case SWIPE_OR_INSERT:
            controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
            break;
        case TAP:
            controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.TAP);
            break;
        case SWIPE_OR_TAP:
            controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
            break;
        case INSERT_OR_TAP:
            controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.INSERT_OR_TAP);
            break;
        case SWIPE_OR_INSERT_OR_TAP:
            controller.notifyWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
            break;
        }
    }

    @Override
    public void onReturnTagStatusData(TagStatus status, String cardType) {
        // The tag status is converted by the same Util routine as in onTagStatusChanged. The card
        // type string is forwarded unchanged.
        controller.notifyTagStatusData(Util.toTagStatus(status), cardType);
    }

    @Override
    public void onBluetoothConnected() {
        // The device passed on is whatever BluetoothManager.connectedDevice holds when this
        // callback runs. It is read here, not captured by the forwarder.
        controller.notifyBluetoothConnected(BluetoothManager.connectedDevice);
    }

    @Override
    public void onCardDetected(boolean cardDetected, String cardType) {
        controller.notifyCardDetected(cardDetected, cardType);
    }

    @Override
    public void onReturnSettingResult(boolean error, String errorMessage) {
        controller.notifySettingResult(error, errorMessage);
    }

    @Override
    public void onBluetoothConnectionFailed() {
        controller.notifyBluetoothConnectionFailed();
    }

    @Override
    public void onBluetoothDisconnected() {
        // Reads the same static field as the connect callback. If that field has already been
        // changed, the disconnect reports the current value and not the device that was connected.
        controller.notifyBluetoothDisconnected(BluetoothManager.connectedDevice);
    }

    @Override
    public void onReturnDisplayResult(boolean success, String text) {
        // The reader names the outcome of the prompt it showed.
        BBDeviceController.DisplayPromptResult r = null;
        // The text is parsed only on success. Surrounding whitespace is trimmed, but valueOf is
        // case-sensitive, so the trimmed text must match a constant name exactly.
        if (success && text != null) {
            try {
                // An unknown name throws IllegalArgumentException, which is swallowed below. This
                // leaves r null, so the unknown name goes down the error path.
                r = BBDeviceController.DisplayPromptResult.valueOf(text.trim());
            } catch (IllegalArgumentException e) {
            }
        }
        // Three cases end here: a failed display, a null text and an unrecognised name. Each is
        // reported as an UNKNOWN error, with the raw text as the message, or an empty string when
        // the text is null.
        if (r == null) {
            controller.notifyError(BBDeviceController.Error.UNKNOWN, text == null ? "" : text);
            return;
        }
        // Reached only with a resolved constant, so the controller never receives a null prompt
        // result.
        controller.onReturnDisplayPromptResult(r);
    }

    @Override
    public void onBluetoothScanStopped() {}

    @Override
    public void onAudioDevicePlugged() {
        controller.notifyAudioDevicePlugged();
    }

    @Override
    public void onAudioDeviceUnplugged() {
        controller.notifyAudioDeviceUnplugged();
    }

    @Override
    public void onAudioInterrupted() {
        controller.notifyAudioInterrupted();
    }

    @Override
    public void onUsbDisconnected() {
        // Clears the static BLE flag and the second Bluetooth controller reference, which the
        // controller shares across instances. This happens first, so code reacting to the
        // disconnect notification sees the link already torn down.
        BBDeviceController.bleConnected = false;
        BBDeviceController.bluetoothController2 = null;
        // Sets the link type to NONE before the USB device is released, matching the order used by
        // the USB error cases in onError.
        controller.setLinkType(BBDeviceController.ConnectionType.NONE);
        controller.releaseUsbDevice();
        // Notified last, after all link state has been reset.
        controller.notifyUsbDisconnected();
    }

    @Override
    public void onUsbStateChanged(boolean result) {
        // The boolean state is not passed on; the static handler takes no arguments.
        BBDeviceController.handleUsbStateChanged();
    }

    @Override
    public void onRequestSetAmount() {
        controller.notifyRequestSetAmount();
    }

    @Override
    public void onReturnResetResult(boolean result) {
        controller.notifyResetResult(result);
    }

    @Override
    public void onAmountEntryStarted() {}

    @Override
    public void onPlayAudioStateChanged(boolean playing) {
        controller.notifyAudioStateChanged(playing);
    }

    @Override
    public void onAmountEntryFinished() {}

    @Override
    public void onTransparentMsrStateChanged(boolean result) {
        controller.notifyTransparentMsrState(result);
    }

    @Override
    public void onKeypadIdle() {}

    @Override
    public void onRequestFinalConfirm() {
        controller.notifyRequestFinalConfirm();
    }

    @Override
    public void onRequestClearDisplay() {
        controller.notifyClearDisplay();
    }

    @Override
    public void onPrintDataEnd() {
        controller.notifyPrintDataEnd();
    }

    @Override
    public void onPowerDown() {
        controller.notifyPowerDown();
    }

    @Override
    public void onPinReceived(String pin) {
        // The PIN string goes straight to a static handler and is not stored in this forwarder.
        BBDeviceController.handlePinReceived(pin);
    }

    @Override
    public void onReturnCancelResult(boolean result) {
        controller.notifyCancelResult(result);
    }

    @Override
    public void onReturnTransactionDataList(List list) {
        // Builds a new list with each element converted by Util, so the controller never sees the
        // reader's list. Every element must be a TransactionData, or the cast throws
        // ClassCastException. An empty input list yields an empty list, which is still forwarded.
        List transactions = new ArrayList<>();
        for (int i=0; i<list.size(); i++) {
            transactions.add(Util.toTransactionData((TransactionData) list.get(i)));
        }
        controller.notifyTransactionDataList(transactions);
    }

    @Override
    public void onReturnEmvData(Hashtable emv) {
        // The EMV map is forwarded as the same object, with no key conversion.
        controller.notifyEmvData(emv);
    }

    @Override
    public void onReturnEncryptedDukptData(Hashtable encDukptData) {
        // Forwarded to the same controller method as onReturnEncryptedDukptDataResult further
        // down, so both reader events look the same to listeners.
        controller.notifyEncryptedDukptData(encDukptData);
    }

    @Override
    public void onReturnEmvReport(Hashtable emv) {
        // EMV reports go to a static handler instead of the controller instance.
        BBDeviceController.handleEmvReport(emv);
    }

    @Override
    public void onReturnImageData(Hashtable imageData) {
        // Util turns the raw image map into a bitmap before the controller sees it.
        controller.notifyImageData(Util.rawImageData2Bitmap(imageData));
    }

    @Override
    public void onReturnEmvTagData(Hashtable emv) {
        // Util rebuilds the tag map before forwarding, unlike onReturnEmvData, which passes its
        // map through.
        controller.notifyEmvTagData(Util.toReturnData(emv));
    }

    @Override
    public void onPowerButtonPressed() {
        controller.notifyPowerButtonPressed();
    }

    @Override
    public void onBatteryLow(BatteryLevel batteryLevel) {
        // Only LOW and CRITICALLY_LOW are forwarded. Any other battery level has no case and is
        // ignored.
        switch (batteryLevel) {
        case LOW:
            controller.notifyBatteryLow(BBDeviceController.BatteryStatus.LOW);
            break;
        case CRITICALLY_LOW:
            controller.notifyBatteryLow(BBDeviceController.BatteryStatus.CRITICALLY_LOW);
            break;
        }
    }

    @Override
    public void onAutoConfigStarted() {}

    @Override
    public void onSerialConnected() {
        controller.notifySerialConnected();
    }

    @Override
    public void onSerialDisconnected() {
        controller.notifySerialDisconnected();
    }

    @Override
    public void onAutoConfigCompleted() {}

    @Override
    public void onAutoConfigFailed() {}

    @Override
    public void onSessionClosed() {}

    /**
     * Track data from this callback is dropped. Card data reaches the controller through the
     * check-card and card-number callbacks instead.
     */
    @Override
    public void onReturnTrackData(Hashtable result) {}

    @Override
    public void onReturnInjectKeyResult(boolean result, String KSN) {
        // The key-injection outcome and its KSN go to a static handler.
        BBDeviceController.handleInjectKeyResult(result, KSN);
    }

    @Override
    public void onReturnDecryptResult(boolean result, Hashtable decResults) {
        controller.notifyDecryptResult(result, decResults);
    }

    @Override
    public void onReturnEncryptPinResult(boolean result, Hashtable enResults) {
        // Uses the controller's onReturnEncryptPinResult, and the encrypted map is passed as is.
        controller.onReturnEncryptPinResult(result, enResults);
    }

    @Override
    public void onReturnExpressDataResult(boolean result, Hashtable returnExpressData) {
        controller.notifyExpressDataResult(result, returnExpressData);
    }

    @Override
    public void onReturnPinEntryDataResult(boolean result, Hashtable returnPinEntryData) {
        controller.notifyPinEntryDataResult(result, returnPinEntryData);
    }

    @Override
    public void onReturnEncryptTrackResult(boolean result, Hashtable encTrackData) {
        controller.notifyEncryptTrackResult(result, encTrackData);
    }

    @Override
    public void onReturnDisableResult(boolean result) {
        controller.notifyDisableResult(result);
    }

    @Override
    public void onReturnVasResult(TerminalDataType vasResult, Hashtable vasResults) {
        // Util converts the terminal data type into the controller's VAS result. The result map is
        // passed through unchanged.
        controller.onReturnVasResult(Util.toVasResult(vasResult), vasResults);
    }

    @Override
    public void onReturnVerifyResult(boolean result, String KSN) {
        controller.notifyVerifyResult(result, KSN);
    }

    @Override
    public void onReturnCheckCardResult(ReceiptType receiptType, Hashtable result) {
        BBDeviceController.CheckCardResult checkCardResult;
        // MCR is renamed to the controller's MSR. Every other listed receipt type maps to the
        // constant of the same name.
        switch (receiptType) {
        case NO_CARD:
            checkCardResult = BBDeviceController.CheckCardResult.NO_CARD;
            break;
        case INSERTED_CARD:
            checkCardResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
            break;
        case NOT_ICC:
            checkCardResult = BBDeviceController.CheckCardResult.NOT_ICC;
            break;
        case BAD_SWIPE:
            checkCardResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
            break;
        case MAG_HEAD_FAIL:
            checkCardResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
            break;
        case MANUAL_PAN_ENTRY:
            checkCardResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
            break;
        case MCR:
            checkCardResult = BBDeviceController.CheckCardResult.MSR;
            break;
        case TAP_CARD_DETECTED:
            checkCardResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
            break;
        case USE_ICC_CARD:
            checkCardResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
            break;
        // KEY_ERROR is turned into an INPUT_INVALID error with an empty message, so the controller
        // gets an error callback and no check-card result.
        case KEY_ERROR:
            controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
            return;
        default:
            return;
        }

        // The result map from the reader is passed through untouched alongside the converted enum.
        controller.notifyCheckCardResult(checkCardResult, result);
    }

    @Override
    public void onReturnCardNumberResult(ReceiptType receiptType, String cardNo) {
        BBDeviceController.CheckCardResult checkCardResult;
        // This mapping matches onReturnCheckCardResult except for three values. TAP_CARD_DETECTED,
        // USE_ICC_CARD and KEY_ERROR all return without any callback, including no error for
        // KEY_ERROR.
        switch (receiptType) {
        case NO_CARD:
            checkCardResult = BBDeviceController.CheckCardResult.NO_CARD;
            break;
        case INSERTED_CARD:
            checkCardResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
            break;
        case NOT_ICC:
            checkCardResult = BBDeviceController.CheckCardResult.NOT_ICC;
            break;
        case BAD_SWIPE:
            checkCardResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
            break;
        case MAG_HEAD_FAIL:
            checkCardResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
            break;
        case MANUAL_PAN_ENTRY:
            checkCardResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
            break;
        case MCR:
            checkCardResult = BBDeviceController.CheckCardResult.MSR;
            break;
        case TAP_CARD_DETECTED:
        case USE_ICC_CARD:
            return;
        case KEY_ERROR:
            return;
        default:
            return;
        }

        // The card number string goes to the controller's handleCardNumberResult with the
        // converted type.
        controller.handleCardNumberResult(checkCardResult, cardNo);
    }

    @Override
    public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable encPinData) {
        BBDeviceController.PinEntryResult r;
        // KEY_ERROR becomes an INPUT_INVALID error instead of a PIN result, as in the check-card
        // mapping. The other listed values keep their names.
        switch(pinEntryResult) {
        case KEY_ERROR:
            controller.notifyError(BBDeviceController.Error.INPUT_INVALID, "");
            return;
        case BYPASS:
            r = BBDeviceController.PinEntryResult.BYPASS;
            break;
        case CANCEL:
            r = BBDeviceController.PinEntryResult.CANCEL;
            break;
        case INCORRECT_PIN:
            r = BBDeviceController.PinEntryResult.INCORRECT_PIN;
            break;
        case WRONG_PIN_LENGTH:
            r = BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH;
            break;
        case TIMEOUT:
            r = BBDeviceController.PinEntryResult.TIMEOUT;
            break;
        case ENTERED:
            r = BBDeviceController.PinEntryResult.ENTERED;
            break;
        default:
            return;
        }
        // The encrypted PIN map is forwarded as received. No conversion or null check happens
        // here.
        controller.notifyPinEntryResult(r, encPinData);
    }

    @Override
    public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String amount) {
        BBDeviceController.PhoneEntryResult r;
        // Each listed outcome maps to the controller constant of the same name. Unlisted values
        // return with no callback, and the string argument is dropped with them.
        switch(phoneEntryResult) {
        case BYPASS:
            r = BBDeviceController.PhoneEntryResult.BYPASS;
            break;
        case CANCEL:
            r = BBDeviceController.PhoneEntryResult.CANCEL;
            break;
        case ENTERED:
            r = BBDeviceController.PhoneEntryResult.ENTERED;
            break;
        case TIMEOUT:
            r = BBDeviceController.PhoneEntryResult.TIMEOUT;
            break;
        case WRONG_LENGTH:
            r = BBDeviceController.PhoneEntryResult.WRONG_LENGTH;
            break;
        default:
            return;
        }
        controller.notifyPhoneEntryResult(r, amount);
    }

    @Override
    public void onReturnPowerOnIccResult(boolean result, Hashtable KSN) {
        // Reads three string entries from the map. A null map throws NullPointerException, and a
        // non-string value throws ClassCastException.
        String atr = (String) KSN.get("atr");
        // Integer.parseInt throws NumberFormatException when the entry is missing or not a decimal
        // number, so a map without a valid length ends the callback before the controller is
        // notified. For example, "19" becomes 19.
        int atrLength = Integer.parseInt((String) KSN.get("atrLength"));
        String KSNString = (String) KSN.get("ksn");

        // Argument order here is result, KSN, ATR, then ATR length, which differs from the order
        // the entries are read above.
        controller.notifyPowerOnIccResult(result, KSNString, atr, atrLength);
    }

    @Override
    public void onReturnPrintResult(PrintResult printResult) {
        BBDeviceController.PrintResult r;
        // Every listed print outcome maps one to one. Unlisted values return without notifying the
        // controller.
        switch (printResult) {
        case NO_PAPER_OR_COVER_OPENED:
            r = BBDeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED;
            break;
        case WRONG_PRINTER_COMMAND:
            r = BBDeviceController.PrintResult.WRONG_PRINTER_COMMAND;
            break;
        case SUCCESS:
            r = BBDeviceController.PrintResult.SUCCESS;
            break;
        case OVERHEAT:
            r = BBDeviceController.PrintResult.OVERHEAT;
            break;
        case PRINTER_ERROR:
            r = BBDeviceController.PrintResult.PRINTER_ERROR;
            break;
        default:
            return;
        }
        controller.notifyPrintResult(r);
    }

    @Override
    public void onError(ErrorCode errorCode, String errorMessage) {
        // Most reader error codes map to the controller error of the same name. The exceptions:
        // CMD_NOT_SUPPORT becomes CMD_NOT_AVAILABLE, ILLEGAL_STATE becomes FAIL_TO_START_BT, and
        // WAITING_FOR_DEVICE becomes DEVICE_BUSY. The original message is always passed along.
        switch (errorCode) {
        case BLUETOOTH_PERMISSION_DENIED:
            controller.notifyError(BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED, errorMessage);
            break;
        case CASHBACK_NOT_SUPPORTED:
            controller.notifyError(BBDeviceController.Error.CASHBACK_NOT_SUPPORTED, errorMessage);
            break;
        case CHANNEL_BUFFER_FULL:
            controller.notifyError(BBDeviceController.Error.CHANNEL_BUFFER_FULL, errorMessage);
            break;
        case CMD_NOT_SUPPORT:
            controller.notifyError(BBDeviceController.Error.CMD_NOT_AVAILABLE, errorMessage);
            break;
        case CRC_ERROR:
            controller.notifyError(BBDeviceController.Error.CRC_ERROR, errorMessage);
            break;
        case DEVICE_BUSY:
            controller.notifyError(BBDeviceController.Error.DEVICE_BUSY, errorMessage);
            break;
        // FIRMWARE_NOT_SUPPORTED produces no error callback.
        case FIRMWARE_NOT_SUPPORTED:
            break;
        case FAIL_TO_START_BTV2:
            controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, errorMessage);

            break;
        case FAIL_TO_START_SERIAL:
            // A serial start failure clears the shared BLE state and sets the link type to NONE
            // before the error is reported. Unlike the USB cases below, no USB device is released.
            BBDeviceController.bleConnected = false;
            BBDeviceController.bluetoothController2 = null;
            controller.setLinkType(BBDeviceController.ConnectionType.NONE);

            controller.notifyError(BBDeviceController.Error.FAIL_TO_START_SERIAL, errorMessage);

            break;
        case INPUT_INVALID:
            controller.notifyError(BBDeviceController.Error.INPUT_INVALID, errorMessage);
            break;
        case TAMPER:
            controller.notifyError(BBDeviceController.Error.TAMPER, errorMessage);
            break;
        case PCI_ERROR:
            controller.notifyError(BBDeviceController.Error.PCI_ERROR, errorMessage);
            break;
        case ILLEGAL_STATE:
            controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, errorMessage);
            break;
        case INVALID_FUNCTION_IN_CURRENT_MODE:
            controller.notifyError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, errorMessage);
            break;
        case USB_DEVICE_NOT_FOUND:
            // Each USB failure tears down the link in the same order as onUsbDisconnected: clear
            // BLE state, set link type to NONE, release the USB device. Only then is the error
            // reported, so listeners see no active link.
            BBDeviceController.bleConnected = false;
            BBDeviceController.bluetoothController2 = null;
            controller.setLinkType(BBDeviceController.ConnectionType.NONE);
            BBDeviceController.releaseUsbDevice();

            controller.notifyError(BBDeviceController.Error.USB_DEVICE_NOT_FOUND, errorMessage);
            break;
        case USB_DEVICE_PERMISSION_DENIED:
            BBDeviceController.bleConnected = false;
            BBDeviceController.bluetoothController2 = null;
            controller.setLinkType(BBDeviceController.ConnectionType.NONE);
            BBDeviceController.releaseUsbDevice();

            controller.notifyError(BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED, errorMessage);
            break;
        case USB_NOT_SUPPORTED:
            BBDeviceController.bleConnected = false;
            BBDeviceController.bluetoothController2 = null;
            controller.setLinkType(BBDeviceController.ConnectionType.NONE);
            BBDeviceController.releaseUsbDevice();

            controller.notifyError(BBDeviceController.Error.USB_NOT_SUPPORTED, errorMessage);
            break;
        case TIMEOUT:
            controller.notifyError(BBDeviceController.Error.TIMEOUT, errorMessage);
            break;
        case UNKNOWN:
            controller.notifyError(BBDeviceController.Error.UNKNOWN, errorMessage);
            break;
        case VOLUME_WARNING_NOT_ACCEPTED:
            controller.notifyError(BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED, errorMessage);
            break;
        case WAITING_FOR_DEVICE:
            controller.notifyError(BBDeviceController.Error.DEVICE_BUSY, errorMessage);
            break;
        case HARDWARE_NOT_SUPPORTED:
            controller.notifyError(BBDeviceController.Error.HARDWARE_NOT_SUPPORTED, errorMessage);
            break;
        case COMM_LINK_UNINITIALIZED:
            controller.notifyError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, errorMessage);
            break;
        case COMM_ERROR:
            controller.notifyError(BBDeviceController.Error.COMM_ERROR, errorMessage);
            break;
        case CMD_NOT_AVAILABLE:
            controller.notifyError(BBDeviceController.Error.CMD_NOT_AVAILABLE, errorMessage);
            break;
        // Error codes without a case are dropped, so listeners are not told about them.
        default:
            break;
        }
    }

    @Override
    public void onReturnRequestResult(boolean requested) {
        controller.notifyRequestResult(requested);
    }

    @Override
    public void onReturnKsn(String KSN) {
        controller.notifyKsn(KSN);
    }

    @Override
    public void onRequestOnlineProcess(String KSN) {
        // The KSN is handed to the controller's online-process handler, which decides how to
        // continue the transaction.
        controller.handleOnlineProcessRequest(KSN);
    }

    @Override
    public void onInterfaceStatusChanged(InterfaceStatus data) {
        // Util converts the interface status into the controller's type.
        controller.notifyInterfaceStatus(Util.toInterfaceStatus(data));
    }

    @Override
    public void onHardwareStatusChanged(HardwareStatus data) {
        // Hardware status is converted the same way before forwarding.
        controller.notifyHardwareStatus(Util.toHardwareStatus(data));
    }

    @Override
    public void onTxnKeyInjectDataResult(String result) {
        controller.notifyKeyInjectDataResult(result);
    }

    @Override
    public void onTxnTransparentMsrOperationResult(String result) {
        controller.notifyTransparentMsrOperationResult(result);
    }

    @Override
    public void onPlaySound(SoundType sound, int count) {
        // The sound type is converted by Util. The repeat count is passed unchanged.
        controller.notifyPlaySound(Util.toSoundType(sound), count);
    }

    @Override
    public void onPlayFSKAudioStateChanged(boolean playing) {
        controller.notifyFskAudioStateChanged(playing);
    }

    @Override
    public void onReturnResultData(CardStatusInput errorCode, Hashtable errorMessage) {
        // Util converts the card status into the controller's result code. The map is forwarded
        // unchanged.
        controller.notifyResultData(Util.toResultCode(errorCode), errorMessage);
    }

    @Override
    public void onReturnErrorInfo(ErrorInfo errorCode, String errorMessage) {
        // The error info enum is converted by Util. The message string is passed through.
        controller.notifyErrorInfo(Util.toErrorInfo(errorCode), errorMessage);
    }

    @Override
    public void onReturnExpressResult(boolean result, Hashtable returnExpressData) {
        controller.notifyExpressResult(result, returnExpressData);
    }

    @Override
    public void onTxnTransparentIccOperationResult(boolean result, Hashtable returnData) {
        controller.notifyTransparentIccOperationResult(result, returnData);
    }

    @Override
    public void onTxnCmdApduResult(boolean result, Hashtable returnData) {
        controller.notifyCmdApduResult(result, returnData);
    }

    @Override
    public void onReturnNfcDataResult(boolean result, Hashtable returnData) {
        // Util rebuilds the NFC map before forwarding, as for EMV tag data.
        controller.notifyNfcDataResult(result, Util.toReturnData(returnData));
    }

    @Override
    public void onReturnNfcExchangeResult(boolean result, Hashtable returnData) {
        // Uses the same map conversion as the NFC data result.
        controller.notifyNfcExchangeResult(result, Util.toReturnData(returnData));
    }

    @Override
    public void onRequestDisplayText(DisplayText displayText) {
        // Most prompts map to a controller constant of the same name. The exceptions:
        // INSERT_OR_TAP_CARD becomes PRESENT_CARD and TAP_CARD_AGAIN becomes PRESENT_CARD_AGAIN.
        // Any prompt without a case is not shown.
        switch (displayText) {
        case APPROVED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.APPROVED);
            break;
        case CALL_YOUR_BANK:
            controller.notifyDisplayText(BBDeviceController.DisplayText.CALL_YOUR_BANK);
            break;
        case DECLINED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.DECLINED);
            break;
        case ENTER_PIN:
            controller.notifyDisplayText(BBDeviceController.DisplayText.ENTER_PIN);
            break;
        case INCORRECT_PIN:
            controller.notifyDisplayText(BBDeviceController.DisplayText.INCORRECT_PIN);
            break;
        case INSERT_CARD:
            controller.notifyDisplayText(BBDeviceController.DisplayText.INSERT_CARD);
            break;
        case NOT_ACCEPTED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.NOT_ACCEPTED);
            break;
        case PIN_OK:
            controller.notifyDisplayText(BBDeviceController.DisplayText.PIN_OK);
            break;
        case PLEASE_WAIT:
            controller.notifyDisplayText(BBDeviceController.DisplayText.PLEASE_WAIT);
            break;
        case REMOVE_CARD:
            controller.notifyDisplayText(BBDeviceController.DisplayText.REMOVE_CARD);
            break;
        case USE_MAG_STRIPE:
            controller.notifyDisplayText(BBDeviceController.DisplayText.USE_MAG_STRIPE);
            break;
        case TRY_AGAIN:
            controller.notifyDisplayText(BBDeviceController.DisplayText.TRY_AGAIN);
            break;
        case INSERT_OR_TAP_CARD:
            controller.notifyDisplayText(BBDeviceController.DisplayText.PRESENT_CARD);
            break;
        case PROCESSING:
            controller.notifyDisplayText(BBDeviceController.DisplayText.PROCESSING);
            break;
        case INSERT_OR_SWIPE_CARD:
            controller.notifyDisplayText(BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD);
            break;
        case APPROVED_PLEASE_SIGN:
            controller.notifyDisplayText(BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN);
            break;
        case AUTHORISING:
            controller.notifyDisplayText(BBDeviceController.DisplayText.AUTHORISING);
            break;
        case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
            controller.notifyDisplayText(BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
            break;
        case REFER_TO_YOUR_PAYMENT_DEVICE:
            controller.notifyDisplayText(BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
            break;
        case TAP_CARD_AGAIN:
            controller.notifyDisplayText(BBDeviceController.DisplayText.PRESENT_CARD_AGAIN);
            break;
        case LAST_PIN_TRY:
            controller.notifyDisplayText(BBDeviceController.DisplayText.LAST_PIN_TRY);
            break;
        case TRANSACTION_TERMINATED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.TRANSACTION_TERMINATED);
            break;
        case SELECT_ACCOUNT:
            controller.notifyDisplayText(BBDeviceController.DisplayText.SELECT_ACCOUNT);
            break;
        case MULTIPLE_CARDS_DETECTED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED);
            break;
        case TIMEOUT:
            controller.notifyDisplayText(BBDeviceController.DisplayText.TIMEOUT);
            break;
        case APPLICATION_EXPIRED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.APPLICATION_EXPIRED);
            break;
        case FINAL_CONFIRM:
            controller.notifyDisplayText(BBDeviceController.DisplayText.FINAL_CONFIRM);
            break;
        case SHOW_THANK_YOU:
            controller.notifyDisplayText(BBDeviceController.DisplayText.SHOW_THANK_YOU);
            break;
        case PIN_TRY_LIMIT_EXCEEDED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.PIN_TRY_LIMIT_EXCEEDED);
            break;
        case NOT_ICC_CARD:
            controller.notifyDisplayText(BBDeviceController.DisplayText.NOT_ICC_CARD);
            break;
        case CARD_INSERTED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.CARD_INSERTED);
            break;
        case CARD_REMOVED:
            controller.notifyDisplayText(BBDeviceController.DisplayText.CARD_REMOVED);
            break;
        case NO_EMV_APPS:
            controller.notifyDisplayText(BBDeviceController.DisplayText.NO_EMV_APPS);
            break;
        default:
            break;
        }
    }

    @Override
    public void onRequestPinEntry(PinEntrySource pinEntrySource) {
        // Only PHONE and KEYPAD sources are forwarded. Other sources produce no PIN-entry request.
        switch (pinEntrySource) {
        case PHONE:
            controller.notifyPinEntryRequest(BBDeviceController.PinEntrySource.PHONE);
            break;
        case KEYPAD:
            controller.notifyPinEntryRequest(BBDeviceController.PinEntrySource.KEYPAD);
            break;
        default:
            break;
        }
    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {
        // The print index and reprint flag go through unchanged.
        controller.notifyPrintDataRequest(index, isReprint);
    }

    @Override
    public void onRequestSelectApplication(List appList) {
        // The cast requires the reader to pass an ArrayList. Any other List implementation throws
        // ClassCastException, while null passes the cast and is forwarded.
        controller.notifySelectApplication((ArrayList) appList);
    }

    @Override
    public void onPrintDataCancelled() {
        controller.notifyPrintDataCancelled();
    }

    @Override
    public void onReturnDeviceInfo(Hashtable deviceInfo) {
        controller.notifyDeviceInfo(deviceInfo);
    }

    @Override
    public void onReturnApduResult(boolean result, Hashtable apduData) {
        // A null map is replaced with an empty Hashtable, so the controller always receives a
        // non-null map.
        if (apduData == null) {
            controller.notifyApduResult(result, new Hashtable());
            return;
        }
        // A missing APDU becomes an empty string, so the result map never holds a null value,
        // which Hashtable would reject.
        String apdu = (String) apduData.get("apdu");
        if (apdu == null) {
            apdu = "";
        }
        boolean hasLength = false;
        int apduLength;
        // The parse fails on a missing entry (NumberFormatException) or a non-string entry
        // (ClassCastException). Either failure is caught, and hasLength stays false.
        try {
            apduLength = Integer.parseInt((String) apduData.get("apduLength"));
            hasLength = true;
        } catch (Exception e) {
            apduLength = apdu.length();
        }
        // The length is passed on only when the device reported a valid one
        Hashtable apduResult = new Hashtable();
        apduResult.put("apdu", apdu);
        if (hasLength) {
            // Stores the length as an Integer, not as the string the reader sent. For example, "4"
            // becomes 4, while "abc" leaves the key out entirely.
            apduResult.put("apduLength", apduLength);
        }
        controller.notifyApduResult(result, apduResult);
    }

    @Override
    public void onReturnEncryptedDukptDataResult(Hashtable encDukptData) {
        // Shares notifyEncryptedDukptData with onReturnEncryptedDukptData, so listeners cannot
        // tell which reader event produced the data.
        controller.notifyEncryptedDukptData(encDukptData);
    }

    @Override
    public void onReturnSetResult(boolean result) {
        controller.notifySetResult(result);
    }

    @Override
    public void onReturnReadAidResult(String[] aids) {
        // The AID list read from the reader goes to a static handler.
        BBDeviceController.handleReadAidResult(aids);
    }

    @Override
    public void onReturnBatchData(String batchData) {
        controller.notifyBatchData(batchData);
    }

    @Override
    public void onReturnReversalData(String reversalData) {
        // The reversal data string is forwarded to the controller's handler unchanged.
        controller.handleReturnReversalData(reversalData);
    }

    @Override
    public void onReturnUpdateAidResult(String[] aids) {
        // Updated AIDs go to a separate static handler from the read result.
        BBDeviceController.handleUpdateAidResult(aids);
    }

    @Override
    public void onTransactionStarted() {}

    @Override
    public void onReturnPowerOffIccResult(boolean result) {
        controller.notifyPowerOffIccResult(result);
    }

    /**
     * Device state changes are not forwarded.
     */
    @Override
    public void onDeviceStateChanged(DeviceState deviceState) {}

    @Override
    public void onReturnEnableResult(boolean result) {
        // The enable outcome is forwarded as a plain boolean, matching the disable result
        // callback.
        controller.notifyEnableResult(result);
    }
}
