/*
 * Receives callbacks from the BBDeviceController SDK and forwards each event it handles to one
 * method on the DeviceBridge given at construction. Enum arguments from the SDK are converted
 * through EnumMapper before forwarding, while tables, strings, booleans, ints and lists pass
 * through as received. Callbacks with empty bodies end here and reach no owner method. Bluetooth
 * connections are routed by device type to either onBluetoothConnected or onBluetoothLeConnected.
 * Every forwarding method dereferences the owner with no null check, so the bridge must be built
 * with a non-null owner before the controller starts delivering callbacks.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Bridges BBDeviceController callbacks to BluetoothController,
 * translating SDK enums through EnumMapper.
 */
final class DeviceListenerBridge implements BBDeviceController.BBDeviceControllerListener {

    /**
     * Set once by the constructor and read by every forwarding callback. If it is null, the first
     * forwarded event throws a NullPointerException. The connect path also reads its appContext
     * field.
     */
    private DeviceBridge owner;

    /**
     * Keeps only a reference to the owner and registers nothing itself, so attaching this listener
     * to the controller happens outside this class.
     */
    DeviceListenerBridge(DeviceBridge owner) {
        this.owner = owner;
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        // The SDK's check-card mode is translated by EnumMapper, so the owner only ever receives
        // the mapped value, never the SDK enum.
        owner.notifyCheckCardMode(EnumMapper.mapCheckCardMode(checkCardMode));
    }

    @Override
    public void onWaitingReprintOrPrintNext() {}

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> foundDevices) {
        // unused
    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        // BluetoothDevice.getType exists only from API level 18, and the feature check limits type
        // inspection to hardware that reports Bluetooth LE support. This needs owner.appContext to
        // be non-null whenever a connection is reported. Example: an API 17 phone skips this block
        // entirely and takes the else branch.
        if (Build.VERSION.SDK_INT >= 18 && owner.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // getType is read again in each branch rather than stored. Classic devices, such as a
            // typical paired reader, are routed to the classic callback.
            if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                owner.onBluetoothConnected(bluetoothDevice);
            } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                // Only LE-type devices go to onBluetoothLeConnected. Classic, dual-mode and unknown
                // types all use onBluetoothConnected. A type value outside these four constants
                // matches no branch, so no owner call is made for that device.
                owner.onBluetoothLeConnected(bluetoothDevice);
            } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                // A dual-mode device connected through this listener is treated as classic, not
                // LE.
                owner.onBluetoothConnected(bluetoothDevice);
            } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                // When the stack cannot determine the type, the classic path is the default.
                owner.onBluetoothConnected(bluetoothDevice);
            }
        } else {
            // Below API 18, or without the LE feature, the device type is never read and every
            // connection goes to the classic callback.
            owner.onBluetoothConnected(bluetoothDevice);
        }
    }

    @Override
    public void onBTDisconnected() {
        // unused
    }

    @Override
    public void onBTScanStopped() {
        // unused
    }

    @Override
    public void onBTScanTimeout() {
        // unused
    }

    @Override
    public void onBTRequestPairing() {
        // unused
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        // The mapped check-card result and the raw decodeData table reach the owner together in
        // one call, and the table is passed without being copied or filtered.
        owner.notifyReceiptData(EnumMapper.mapCheckCardResult(checkCardResult), decodeData);
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        // Only the success flag of a cancel request is forwarded. The owner cannot tell it apart
        // from other flag events except by which method was called.
        owner.notifyFlag(isSuccess);
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable) {
        // The device info table is passed through unchanged for the owner to read keys from.
        owner.notifyTable(deviceInfoTable);
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transResult) {
        // The final transaction outcome is the only argument and is translated through EnumMapper.
        owner.notifyTransactionResult(EnumMapper.mapTransactionResult(transResult));
    }

    @Override
    public void onReturnBatchData(String tlv) {
        // Batch TLV goes to notifyMessage.
        owner.notifyMessage(tlv);
    }

    @Override
    public void onReturnReversalData(String tlv) {
        // Reversal TLV also goes to notifyMessage, so the owner cannot distinguish batch data from
        // reversal data by callback alone.
        owner.notifyMessage(tlv);
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isConfirmed) {
        // The cardholder's amount confirmation is forwarded as a plain boolean.
        owner.notifyConfirmed(isConfirmed);
    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> data) {
        // The PIN entry outcome is mapped, and its accompanying data table is forwarded unchanged
        // in the same call.
        owner.notifyPinEntry(EnumMapper.mapPinEntryResult(pinEntryResult), data);
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printerResult) {

        // Printer status is mapped through EnumMapper before the owner sees it.
        owner.notifyPrintResult(EnumMapper.mapPrintResult(printerResult));
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> data) {
        // The amount data table from the device is handed over as received.
        owner.notifyDataTable(data);
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
        // The SDK's terminal setting status is mapped to the owner's own status value.
        owner.notifyTerminalStatus(EnumMapper.mapTerminalSettingStatus(terminalSettingStatus));
    }

    @Override
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> data) {
        // unused
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
        // Enabling amount input reports to notifyEnabled.
        owner.notifyEnabled(isSuccess);
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
        // The disable result goes to a differently named method, notifyCloseResult, rather than to
        // notifyEnabled with false.
        owner.notifyCloseResult(isSuccess);
    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
        // The phone entry outcome is mapped, and the number string travels with it unchanged.
        owner.notifyPhoneEntry(EnumMapper.mapPhoneEntryResult(phoneEntryResult), phoneNumber);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        // Success flag and EMV card TLV are forwarded as one pair.
        owner.notifyFlagNotice(isSuccess,tlv);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        // Success flag and card number string are forwarded together.
        owner.notifyFlagReply(isSuccess,cardNumber);
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        // The encryption result table travels with its success flag.
        owner.notifyFlagResult(isSuccess,data);
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        // unused
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        // unused
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        // The second argument is a constant false, so this callback path never sets that flag.
        owner.notifyListFlag(appList, false);
    }

    @Override
    public void onRequestSetAmount() {
        // The amount request carries no data. The owner is only told that the device is waiting.
        owner.notifyWaiting();
    }

    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        // The SDK's PIN entry source is mapped before forwarding.
        owner.notifyPinEntrySource(EnumMapper.mapPinEntrySource(pinEntrySource));
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        // TLV for online processing is passed as a prompt for the owner to act on.
        owner.notifyPrompt(tlv);
    }

    @Override
    public void onRequestTerminalTime() {
        // The SDK request has no arguments, so a constant string is passed. No time value comes
        // from this bridge.
        owner.notifyInfoText("");
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        // The display text enum is mapped. Turning it into actual wording is left to EnumMapper
        // and the owner.
        owner.notifyDisplayText(EnumMapper.mapDisplayText(displayText));
    }

    @Override
    public void onRequestClearDisplay() {
        // A clear-display request is forwarded with no arguments.
        owner.notifyCleared();
    }

    @Override
    public void onRequestFinalConfirm() {
        // The final confirmation request is forwarded with no arguments.
        owner.notifyReturned();
    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {
        // The receipt index and the reprint flag are forwarded unchanged, so the owner decides
        // which data to supply for each index.
        owner.notifyDeviceFlag(index,isReprint);
    }

    @Override
    public void onPrintDataCancelled() {
        // Cancelled print data maps to notifyEjected.
        owner.notifyEjected();
    }

    @Override
    public void onPrintDataEnd() {
        // The end of print data maps to notifyCompleted.
        owner.notifyCompleted();
    }

    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        // The low battery status is mapped before forwarding.
        owner.notifyBatteryLevel(EnumMapper.mapBatteryStatus(batteryStatus));
    }

    @Override
    public void onAudioDevicePlugged() {
        // unused
    }

    @Override
    public void onAudioDeviceUnplugged() {
        // unused
    }

    @Override
    public void onError(BBDeviceController.Error errorState, String errorMessage) {
        // The error enum is mapped, while the SDK's message string is forwarded unchanged.
        owner.notifyErrorCode(EnumMapper.mapError(errorState), errorMessage);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
        // The PIN encryption result goes to notifyFlagSnapshot, which is separate from the data
        // encryption path in notifyFlagResult.
        owner.notifyFlagSnapshot(isSuccess, data);
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
        // unused
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        // unused
    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
        // unused
    }

    @Override
    public void onReturnCAPKLocation(String location) {
        // unused
    }

    @Override
    public void onReturnEmvReport(String emvReport) {
        // unused
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
        // unused
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        // unused
    }

    @Override
    public void onReturnRemoveCAPKResult(boolean isSuccess) {
        // unused
    }

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String message) {
        // unused
    }

    @Override
    public void onSessionInitialized() {
        // unused
    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
        // unused
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
        // unused
    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
        // unused
    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
        // unused
    }

    @Override
    public void onAudioAutoConfigCompleted(boolean isSuccess, String devName) {
        // unused
    }

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {
        // unused
    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double percentage) {
        // unused
    }

    @Override
    public void onDeviceHere(boolean isDeviceHere) {
        // unused
    }

    @Override
    public void onNoAudioDeviceDetected() {
        // unused
    }

    @Override
    public void onUsbConnected() {
        // unused
    }

    @Override
    public void onUsbDisconnected() {
        // unused
    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
        // unused
    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult checkCardResult, Hashtable<String, Object> decodeData) {
        // unused
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {
        // unused
    }

    @Override
    public void onRequestDisplayAsterisk(int asteriskLength) {
        // unused
    }

    @Override
    public void onSerialConnected() {
        // unused
    }

    @Override
    public void onSerialDisconnected() {
        // unused
    }

    @Override
    public void onBarcodeReaderConnected() {
        // unused
    }

    @Override
    public void onBarcodeReaderDisconnected() {
        // unused
    }

    @Override
    public void onReturnBarcode(String result) {
        // unused
    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
        // unused
    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {
        // unused
    }

    @Override
    public void onPowerDown() {
        // Power-down is reported with no arguments.
        owner.notifyEnd();
    }

    @Override
    public void onPowerButtonPressed() {
        // A power button press is reported with no arguments.
        owner.notifyReleased();
    }

    @Override
    public void onDeviceReset() {
        // A device reset is reported with no arguments.
        owner.notifyReset();
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
        // unused
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> data) {
        // unused
    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int selectedAccountType) {
        // unused
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        // unused
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
        // unused
    }

    @Override
    public void onEnterStandbyMode() {
        // Entering standby is reported to the owner as notifyPaused.
        owner.notifyPaused();
    }

    @Override
    public void onReturnControlLEDResult(boolean isSuccess, String errorMessage) {
        // unused
    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult result, Hashtable<String, Object> data) {
        // unused
    }

    @Override
    public void onRequestStartEmv() {
        // unused
    }

    @Override
    public void onDeviceDisplayingPrompt() {
        // unused
    }

    @Override
    public void onRequestKeypadResponse() {
        // unused
    }

    @Override
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
        // unused
    }

    @Override
    public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {
        // unused
    }
}
