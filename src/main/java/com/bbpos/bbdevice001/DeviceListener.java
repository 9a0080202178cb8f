/*
 * Declares every callback a bridge user implements; none of them has a default, so an
 * implementation must provide them all. Small Runnable tasks read the bridge's listener field and
 * each calls one method, some only after checking a success flag, so a failure never reaches the
 * listener. The three default methods map generic notifier shapes onto specific callbacks: a list,
 * an error with its message, and a plain string.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.BatteryLevel;
import com.bbpos.bbdevice001.DeviceBridge.CardStatusInput;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.DeviceState;
import com.bbpos.bbdevice001.DeviceBridge.DisplayText;
import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;
import com.bbpos.bbdevice001.DeviceBridge.ErrorInfo;
import com.bbpos.bbdevice001.DeviceBridge.HardwareStatus;
import com.bbpos.bbdevice001.DeviceBridge.InterfaceStatus;
import com.bbpos.bbdevice001.DeviceBridge.PhoneEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntrySource;
import com.bbpos.bbdevice001.DeviceBridge.PrintResult;
import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;
import com.bbpos.bbdevice001.DeviceBridge.SoundType;
import com.bbpos.bbdevice001.DeviceBridge.TagStatus;
import com.bbpos.bbdevice001.DeviceBridge.TerminalDataType;
import com.bbpos.bbdevice001.DeviceBridge.TransactionResult;

import java.util.Hashtable;
import java.util.List;

/**
 * Receives the events of a DeviceBridge. Every call arrives on the thread that built the bridge,
 * through the task that the matching notify method posts.
 */
public interface DeviceListener {

    /**
     * NotifyStatusTextTask calls this and likewise drops the text it was built with.
     */
    void onAmountEntryFinished();
    /**
     * NotifyLabelTask calls this and drops the message it was built with, so the listener gets no
     * text.
     */
    void onAmountEntryStarted();
    /**
     * NotifyConnectionStateTask calls this. HeadsetReceiver asks the bridge for a connection
     * report only when a plug with a microphone arrives while it holds no connection, so repeated
     * plug broadcasts do not repeat it.
     */
    void onAudioDevicePlugged();
    void onAudioDeviceUnplugged();
    /**
     * OnHeadsetDetachedTask calls this.
     */
    void onAudioInterrupted();
    void onAutoConfigCompleted();
    /**
     * NotifyAbortedTask calls this, NotifyDoneTask calls onAutoConfigCompleted and NotifySetupTask
     * calls onAutoConfigStarted.
     */
    void onAutoConfigFailed();
    void onAutoConfigStarted();
    void onBarcodeReaderConnected();
    void onBarcodeReaderDisconnected();
    void onBatteryLow(BatteryLevel batteryLevel);
    /**
     * The classic and the LE connect tasks both call this method and discard the device they were
     * given, so the two transports cannot be told apart here.
     */
    void onBluetoothConnected();
    /**
     * OnGattDetachedTask calls this when a GATT link is lost.
     */
    void onBluetoothConnectionFailed();
    /**
     * The classic and the LE disconnect tasks both call this.
     */
    void onBluetoothDisconnected();
    void onBluetoothScanStopped();
    void onCardDetected(boolean cardDetected, String cardType);
    /**
     * NotifyLockedTask calls this only when its flag is true, so a failed lock gives no callback
     * at all.
     */
    void onDeviceLocked();
    void onDeviceReset();
    void onDeviceStateChanged(DeviceState deviceState);
    /**
     * Called only for a successful unlock; a failed unlock stays silent.
     */
    void onDeviceUnlocked();
    void onError(ErrorCode errorCode, String errorMessage);
    void onHardwareStatusChanged(HardwareStatus data);
    void onInitialized();
    void onInterfaceStatusChanged(InterfaceStatus data);
    void onKeypadCancelled();
    void onKeypadCleared();
    void onKeypadConfirmed();
    void onKeypadIdle();
    void onPinReceived(String pin);
    void onPlayAudioStateChanged(boolean playing);
    void onPlayFSKAudioStateChanged(boolean playing);
    void onPlaySound(SoundType sound, int count);
    /**
     * NotifyReleasedTask calls this.
     */
    void onPowerButtonPressed();
    void onPowerDown();
    void onPrintDataCancelled();
    void onPrintDataEnd();
    void onRequestClearDisplay();
    void onRequestDisplayText(DisplayText displayText);
    void onRequestFinalConfirm();
    /**
     * NotifyPromptTask passes its message through unchanged as the KSN argument.
     */
    void onRequestOnlineProcess(String KSN);
    void onRequestPinEntry(PinEntrySource pinEntrySource);
    void onRequestPrintData(int index, boolean isReprint);
    void onRequestSelectApplication(List appList);
    void onRequestSetAmount();
    void onReturnAmountConfirmResult(boolean result);
    void onReturnApduResult(boolean result, Hashtable apduData);
    void onReturnBalance(double balance);
    /**
     * postMessage also arrives here.
     */
    void onReturnBatchData(String batchData);
    void onReturnReversalData(String reversalData);
    void onReturnCancelResult(boolean result);
    void onReturnCardNumberResult(ReceiptType receiptType, String cardNo);
    void onReturnCheckCardResult(ReceiptType receiptType, Hashtable result);
    void onReturnDecryptResult(boolean result, Hashtable decResults);
    void onReturnDeviceInfo(Hashtable deviceInfo);
    void onReturnDisableResult(boolean result);
    void onReturnDisplayResult(boolean success, String text);
    void onReturnEmvData(Hashtable emv);
    void onReturnEmvReport(Hashtable emv);
    void onReturnEmvTagData(Hashtable emv);
    void onReturnEnableResult(boolean result);
    void onReturnEncryptPinResult(boolean result, Hashtable enResults);
    void onReturnEncryptTrackResult(boolean result, Hashtable encTrackData);
    void onReturnEncryptedDukptData(Hashtable encDukptData);
    void onReturnEncryptedDukptDataResult(Hashtable encDukptData);
    void onReturnErrorInfo(ErrorInfo errorCode, String errorMessage);
    void onReturnExpressDataResult(boolean result, Hashtable returnExpressData);
    void onReturnExpressResult(boolean result, Hashtable returnExpressData);
    void onReturnImageData(Hashtable imageData);
    void onReturnInjectKeyResult(boolean result, String KSN);
    void onReturnKsn(String KSN);
    void onReturnNfcDataResult(boolean result, Hashtable returnData);
    void onReturnNfcExchangeResult(boolean result, Hashtable returnData);
    void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String amount);
    void onReturnPinEntryDataResult(boolean result, Hashtable returnPinEntryData);
    void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable encPinData);
    void onReturnPowerOffIccResult(boolean result);
    void onReturnPowerOnIccResult(boolean result, Hashtable KSN);
    void onReturnPrintResult(PrintResult printResult);
    void onReturnReadAidResult(String[] aids);
    void onReturnRequestResult(boolean requested);
    void onReturnResetResult(boolean result);
    void onReturnResultData(CardStatusInput errorCode, Hashtable errorMessage);
    void onReturnSetResult(boolean result);
    void onReturnSettingResult(boolean error, String errorMessage);
    void onReturnTagStatusData(TagStatus status, String cardType);
    void onReturnTerminalTime(String terminalTime);
    void onReturnTrackData(Hashtable result);
    /**
     * Receives one record of seven public text fields, none of which is checked for null.
     */
    void onReturnTransactionData(TransactionData transactionData);
    /**
     * postList also arrives here with the list unchanged.
     */
    void onReturnTransactionDataList(List list);
    void onReturnTransactionResult(TransactionResult result);
    void onReturnUpdateAidResult(String[] aids);
    void onReturnVasResult(TerminalDataType vasResult, Hashtable vasResults);
    void onReturnVerifyResult(boolean result, String KSN);
    void onSelectionResult(int result);
    /**
     * NotifyOpenedTask calls this. SerialLink.start() reports only the first start after a stop,
     * so a second start does not repeat the callback.
     */
    void onSerialConnected();
    /**
     * OnSerialDetachedTask calls this.
     */
    void onSerialDisconnected();
    void onSessionClosed();
    void onSessionTimeout();
    void onSignatureVerificationTamperAlert();
    void onSleepModeEntered();
    /**
     * NotifyIndexTask calls this and drops the status detail it was given.
     */
    void onSleepModeExited();
    void onTagStatusChanged(TagStatus status);
    void onTamperDetected();
    void onTransactionStarted();
    void onTransparentMsrStateChanged(boolean result);
    void onTxnCmdApduResult(boolean result, Hashtable returnData);
    void onTxnKeyInjectDataResult(String result);
    void onTxnTransparentIccOperationResult(boolean result, Hashtable returnData);
    void onTxnTransparentMsrOperationResult(String result);
    /**
     * NotifyOpenResultTask calls this only when the open succeeded.
     */
    void onUsbConnected();
    /**
     * OnUsbDetachedTask calls this.
     */
    void onUsbDisconnected();
    void onUsbStateChanged(boolean result);
    /**
     * NotifyCheckCardModeTask passes on the mode it holds.
     */
    void onWaitingForCard(CheckCardModeInput checkCardMode);

    /**
     * Posts a list of transaction records (ListNotifier).
     */
    default void postList(List list) {
        // Forwards to onReturnTransactionDataList, so overriding that one method also covers this
        // path.
        onReturnTransactionDataList(list);
    }

    /**
     * Posts an error (ResultNotifier).
     */
    default void postError(ErrorCode errorCode, String message) {
        // Forwards to onError with its arguments unchanged.
        onError(errorCode, message);
    }

    /**
     * Posts the batch data that the reader sent (StringNotifier).
     */
    default void postMessage(String message) {
        // Any string posted here is treated as batch data by onReturnBatchData.
        onReturnBatchData(message);
    }
}
