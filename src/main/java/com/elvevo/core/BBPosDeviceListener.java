/*
 * Receives every BBDeviceController callback and turns it into state changes on the owning
 * BBPosDevice and messages to its terminal. Most callbacks only log. The active ones drive a card
 * read: onReturnCheckCardResult sorts insert, tap, non-chip and swipe; onRequestSetAmount and
 * onRequestPinEntry answer the reader's prompts; onRequestOnlineProcess and onReturnBatchData turn
 * the returned TLV into a CoreSaleEmv and send it online, to signature, or as an offline decline;
 * onReturnTransactionResult closes the sale. All state sits in package-visible fields of
 * posDevice, such as inTxn, isTransactionCancelled, tapCard, chipAndPin, isFallback, reversal and
 * saleResponse, so the order in which the controller fires callbacks decides which branch runs.
 */
package com.elvevo.core;

import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.AccountSelectionResult;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatus;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatusTone;
import com.bbpos.bbdevice.BBDeviceController.CurrencyCharacter;
import com.bbpos.bbdevice.BBDeviceController.DisplayPromptResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.FunctionKey;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.VASResult;
import com.bbpos.bbdevice.CAPK;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.enums.CoreCardEntryMode;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionMode;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.TransactionType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class: BBPosDeviceListener
 *
 * Implementation of the BBDeviceControllerListener interface for handling events
 * related to the BBPOS device. It provides callbacks for various device states,
 * transaction events, and errors.
 */

class BBPosDeviceListener implements BBDeviceControllerListener {
    /**
     * The device whose fields every callback reads and writes. It is set once in the constructor
     * and never replaced.
     */
    final BBPosDevice posDevice;

    /**
     * The device must be non-null, because every callback dereferences posDevice.terminal without
     * a check.
     */
    BBPosDeviceListener(BBPosDevice device) {
        super();
        this.posDevice = device;
    }

    /**
     * Like many callbacks below, this only logs the event. The reader's request for the terminal
     * time gets no reply from this class.
     */
    @Override
    public void onRequestTerminalTime() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestTerminalTime ");
    }

    @Override
    public void onRequestDisplayAsterisk(int count) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestDisplayAsterisk ");
    }

    @Override
    public void onRequestDisplayLEDIndicator(ContactlessStatus status) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestDisplayLEDIndicator ");
    }

    @Override
    public void onRequestProduceAudioTone(ContactlessStatusTone tone) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestProduceAudioTone ");
    }

    /**
     * Mirrors the reader's display texts to the app and uses some of them to set fallback and
     * restart flags. USE_MAG_STRIPE sets useMagStripe to 1, while the swipe checks in
     * onReturnCheckCardResult compare it with 2, so this value alone does not waive the chip
     * requirement.
     */
    @Override
    public void onRequestDisplayText(DisplayText text) {
        if (text == null) {
            return;
        }

        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestDisplayText " + text.name());

        if(text.equals(DisplayText.USE_MAG_STRIPE)){
            this.posDevice.useMagStripe = 1;
        }
        // Texts are forwarded only while a transaction is active and before a host response is
        // stored. After saleResponse is set, later prompts from the reader no longer reach the
        // user.
        if (this.posDevice.inTxn && this.posDevice.saleResponse == null) {
            // Maps the reader's text to the CoreMessage with the same name, with
            // CoreMessage.AMOUNT passed only to give the enum type. The null check covers texts
            // that have no CoreMessage counterpart, and those are not sent.
            CoreMessage message = (CoreMessage) CoreUtil.checkIfEnumExists(CoreMessage.AMOUNT, text.name());
            if (message != null && this.posDevice.inTxn) {
                this.posDevice.terminal.log(BBPosDevice.LOG + " displayText message " + message);
                this.posDevice.terminal.sendUserMessages(message);
                // A terminated transaction is marked cancelled and inTxn is cleared. Because of
                // this, onReturnBatchData answers with a null online result, and
                // onReturnTransactionResult skips its own reporting, since it is gated on
                // isTransactionCancelled.
                if (message.equals(CoreMessage.TRANSACTION_TERMINATED)) {
                    this.posDevice.isTransactionCancelled = true;
                    this.posDevice.inTxn = false;
                    this.posDevice.terminal.sendDeviceError(CoreDeviceError.TERMINATED);
                }
            }

            // These three texts mean the chip cannot be used. Fallback to swipe is allowed unless
            // the "allowMsrFallback" feature is present and false, so a missing key counts as
            // allowed.
            if (text.equals(DisplayText.NOT_ICC_CARD) || text.equals(DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD) || text.equals(DisplayText.NO_EMV_APPS)) {
                if(this.posDevice.terminal.getSettings().getFeatures().get("allowMsrFallback") == null || (boolean) this.posDevice.terminal.getSettings().getFeatures().get("allowMsrFallback")){
                    this.posDevice.isFallback = true;
                }

                // With no usable EMV application, the sale is switched to SWIPE and flagged for
                // restart. onReturnBatchData then returns early, and onReturnTransactionResult
                // resends the sale after 3500 ms.
                if(text.equals(DisplayText.NO_EMV_APPS)){
                    this.posDevice.restartTransactionAfterIsFinished = true;
                    this.posDevice.coreSale.setTransactionMode(CoreTransactionMode.SWIPE);
                }
            }
        }
    }

    @Override
    public void onRequestClearDisplay() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestClearDisplay ");
    }

    /**
     * Confirms automatically, without asking the user, but only when a sale exists. Secure-card
     * reads get no confirm result from here. Clearing tapCard means onRequestOnlineProcess then
     * treats this card as a contact read when it chooses the transaction mode and the DF79 value.
     */
    @Override
    public void onRequestFinalConfirm() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestFinalConfirm ");
        this.posDevice.tapCard = false;
        if (this.posDevice.coreSale != null) {
            this.posDevice.bbDeviceController.sendFinalConfirmResult(true);
            this.posDevice.terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
        }
    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestPrintData ");
        // The controller's index picks the receipt, so it must be within the range of
        // posDevice.receipts.
        this.posDevice.bbDeviceController.sendPrintData(this.posDevice.receipts.get(index));
    }

    @Override
    public void onPrintDataCancelled() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onPrintDataCancelled ");
    }

    @Override
    public void onPrintDataEnd() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onPrintDataEnd ");
    }

    /**
     * A plugged-in audio reader starts a device-info request. The answer arrives in
     * onReturnDeviceInfo, which either readies the device or returns the info to the caller,
     * depending on deviceInfoCalledByUser.
     */
    @Override
    public void onAudioDevicePlugged() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onAudioDevicePlugged ");
        if (this.posDevice.bbDeviceController != null) {
            this.posDevice.terminal.log(BBPosDevice.LOG + " onDevicePlugged ");
            this.posDevice.terminal.sendUserMessages(CoreMessage.DEVICE_INITIALISING);
            this.posDevice.bbDeviceController.getDeviceInfo();
        }
    }

    /**
     * Clears the cached device info and the connected flag, so the next connection has to fetch
     * the info again.
     */
    @Override
    public void onAudioDeviceUnplugged() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onAudioDeviceUnplugged ");
        this.posDevice.deviceInfo = null;
        this.posDevice.connected = false;
        this.posDevice.terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
    }

    @Override
    public void onBatteryLow(BatteryStatus status) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onBatteryLow ");
        this.posDevice.terminal.sendUserMessages(CoreMessage.BATTERY_LOW);
    }

    /**
     * CMD_NOT_AVAILABLE and COMM_LINK_UNINITIALIZED neither end the transaction nor report an
     * error. Every other error clears inTxn and is mapped by name to a CoreDeviceError, with
     * APDU_ERROE passed only as the enum type. Names with no match are reported as
     * TRANSACTION_ERROR.
     */
    @Override
    public void onError(Error error, String errorMessage) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onError " + error.name());
        if (!error.equals(Error.CMD_NOT_AVAILABLE) && !error.equals(Error.COMM_LINK_UNINITIALIZED)) {
            this.posDevice.inTxn = false;
            CoreDeviceError coreError = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROE, error.name());
            if (coreError != null) {
                // A Bluetooth start failure during a forced connect to a stored address is not
                // reported. The return also skips the device-info reply below.
                if (this.posDevice.bluetoothDeviceAddress != null && this.posDevice.forceConnect && error.equals(Error.FAIL_TO_START_BT)) {
                    return;
                }
                // This error is mapped but deliberately not sent to the app.
                if (!error.equals(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE))
                    this.posDevice.terminal.sendDeviceError(coreError);

            } else {
                this.posDevice.terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            }
        }
        // A pending user request for device info is answered with an empty map, so the caller
        // still gets a reply after an error.
        if (this.posDevice.deviceInfoCalledByUser) {
            this.posDevice.deviceInfoCalledByUser = false;
            this.posDevice.terminal.sendDeviceInfo(new HashMap<>());
        }
    }

    @Override
    public void onSessionInitialized() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onSessionInitialized ");
    }

    /**
     * The cast truncates the progress, so 42.9 is reported as "42".
     */
    @Override
    public void onAudioAutoConfigProgressUpdate(double progress) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onAutoConfigProgressUpdate " + progress);
        this.posDevice.terminal.sendAutoConfigProgressUpdate(String.valueOf((int) progress));
    }

    /**
     * When auto-config succeeds, settings.txt under the app's external data folder is deleted.
     * When it fails, the returned config string is written there instead. In both cases the user
     * is told and device info is requested again, which leads to onReturnDeviceInfo.
     */
    @Override
    public void onAudioAutoConfigCompleted(boolean isSuccess, String config) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onAudioAutoConfigCompleted ");
        File direct = null;
        File settings = null;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/";
        String fileName = "settings.txt";
        if (isSuccess) {
            settings = new File(path + fileName);
            settings.delete();
        } else {
            try {
                // Creates the folder tree first, because FileOutputStream does not create missing
                // parent folders.
                direct = new File(path);
                if (!direct.isDirectory()) {
                    direct.mkdirs();
                }
                // The false argument overwrites any earlier settings file instead of appending to
                // it.
                FileOutputStream fileOutputStream = new FileOutputStream(path + fileName, false);
                try {
                    fileOutputStream.write(config.getBytes());
                    fileOutputStream.flush();
                } finally {
                    // Closing in finally releases the file handle even if the write throws.
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                // A failure to save is only logged. The completion message and the device-info
                // request below still happen.
                this.posDevice.terminal.log(BBPosDevice.LOG + " onAudioAutoConfigCompleted settings not saved: " + e);
            }
        }
        this.posDevice.terminal.sendUserMessages(CoreMessage.AUTO_CONFIG_COMPLETED);
        this.posDevice.bbDeviceController.getDeviceInfo();
    }

    @Override
    public void onAudioAutoConfigError(AudioAutoConfigError error) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onAudioAutoConfigError ");
        // Any auto-config error is reported as one generic code, and the specific error value is
        // dropped.
        this.posDevice.terminal.sendDeviceError(CoreDeviceError.AUTO_CONFIG_ERROR);
    }

    @Override
    public void onNoAudioDeviceDetected() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onNoAudioDeviceDetected ");
        this.posDevice.terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
    }

    @Override
    public void onDeviceHere(boolean isHere) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onDeviceHere : " + isHere);
    }

    @Override
    public void onPowerDown() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onPowerDown ");
    }

    @Override
    public void onPowerButtonPressed() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onPowerButtonPressed ");
    }

    @Override
    public void onDeviceReset() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onDeviceReset ");
    }

    @Override
    public void onEnterStandbyMode() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onEnterStandbyMode ");
    }

    /**
     * NFC, VAS, LED and barcode results are only logged. These features are not used by the sale
     * flow in this class.
     */
    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnNfcDataExchangeResult ");
    }

    @Override
    public void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnNfcDetectCardResult ");
    }

    @Override
    public void onReturnControlLEDResult(boolean isSuccess, String errorMessage) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnControlLEDResult ");
    }

    @Override
    public void onReturnVasResult(VASResult result, Hashtable<String, Object> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnVasResult ");
    }

    @Override
    public void onRequestStartEmv() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestStartEmv ");
    }

    @Override
    public void onBarcodeReaderConnected() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onBarcodeReaderConnected ");
    }

    @Override
    public void onBarcodeReaderDisconnected() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onBarcodeReaderDisconnected ");
    }

    @Override
    public void onReturnBarcode(String barcode) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnBarcode ");
    }

    /**
     * Session errors are only logged and do not end the transaction, unlike onError.
     */
    @Override
    public void onSessionError(SessionError error, String errorMessage) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onSessionError ");
    }

    /**
     * Handles the batch data that the reader returns at the end of an EMV read. When the card was
     * never sent online, this is the only place where the sale gets its TLV.
     */
    @Override
    public void onReturnBatchData(String batchData) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnBatchData ");
        // A pending restart (NO_EMV_APPS) makes this data irrelevant, because the whole sale is
        // sent again.
        if(this.posDevice.restartTransactionAfterIsFinished){
            return;
        }
        // After a cancel, the reader is answered with a null online result so that it can finish
        // its flow.
        if (this.posDevice.isTransactionCancelled) {
            this.posDevice.bbDeviceController.sendOnlineProcessResult((String) null);
        } else {
            // A sale that is not yet a CoreSaleEmv never passed through onRequestOnlineProcess,
            // which converts it, so the card finished offline. offlineDecline lets
            // onReturnTransactionResult send it as OFFLINE_DECLINE.
            if (this.posDevice.coreSale != null && (!(this.posDevice.coreSale instanceof CoreSaleEmv))) {
                this.posDevice.terminal.log(BBPosDevice.LOG + "onReturnBatchData OFFLINE TRANSACTION ");
                this.posDevice.offlineDecline = true;

                // Decodes the TLV into a map. The loop walks this map, so the changes made to
                // batchData below do not affect the iteration.
                Map<String, String> tlvAttributes = BBDeviceController.decodeTlv(batchData);
                Iterator iterator = tlvAttributes.entrySet().iterator();
                // The sale is converted before the loop because the batchKsn branch casts it to
                // CoreSaleEmv.
                this.posDevice.coreSale = CoreUtil.retrieveEmvFromCoreSale(this.posDevice.coreSale);

                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key.equals("batchKsn")) {
                        ((CoreSaleEmv) this.posDevice.coreSale).setKsn(value);
                    } else if (key.equals("4f")) {
                        // The AID (tag 4f) gives the card type and is also added under tag 9f06.
                        // addTlvTag returns a new string, so batchData is reassigned.
                        this.posDevice.coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(value));
                        batchData = BBPoseDeviceHelper.addTlvTag(batchData, "9f06", value);
                    }
                }
                ((CoreSaleEmv) this.posDevice.coreSale).setTlvString(batchData);
            }
        }
    }

    /**
     * A reversal is built only when the host approved the sale (code "A") in LIVE mode. Setting
     * posDevice.reversal also stops onReturnTransactionResult from reporting its own error for
     * this sale.
     */
    @Override
    public void onReturnReversalData(String reversalData) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnReversalData ");
        if (posDevice.saleResponse != null && posDevice.saleResponse.getCode() != null && posDevice.saleResponse.getCode().equals("A") && this.posDevice.terminal.getMode() == CoreMode.LIVE) {
            this.posDevice.terminal.sendUserMessages(CoreMessage.REVERSAL_ATTEMPTING);
            this.posDevice.reversal = new CoreReversal("NOMAD", posDevice.saleResponse.getUniqueRef(), reversalData);
            // The no-argument Handler binds to the calling thread's Looper, so this callback must
            // arrive on a thread that has one. The reversal request goes to the app 1000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    posDevice.terminal.sendReversalRequired(posDevice.reversal);
                }
            }, 1000);
        }
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isConfirmed) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnAmountConfirmResult ");
    }

    /**
     * A cancelled PIN entry cancels the whole transaction. Any other result is announced to the
     * user and, for a swiped card, ends with the sale going online.
     */
    @Override
    public void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnPinEntryResult ");
        if (result == PinEntryResult.CANCEL) {
            this.posDevice.terminal.cancelTransaction();
        } else {
            // valueOf needs a CoreMessage constant with exactly the same name as the PIN result,
            // otherwise it throws IllegalArgumentException.
            CoreMessage message = CoreMessage.valueOf(result.name());
            this.posDevice.terminal.sendUserMessages(message);
            // isBypassProcess keeps onRequestOnlineProcess out of its PIN-verified online branch.
            if (result == PinEntryResult.BYPASS) {
                this.posDevice.isBypassProcess = true;
            }

            // msrPin is set only when a LINX or NCB DEBIT swipe started PIN entry in
            // onReturnCheckCardResult. It is cleared here so that the next PIN result is not
            // treated as a swipe PIN.
            if (this.posDevice.msrPin) {
                this.posDevice.msrPin = false;
                // Only the key names of the PIN data are logged, never their values.
                Iterator entries = data.entrySet().iterator();

                while (entries.hasNext()) {
                    Map.Entry<String, String> thisEntry = (Map.Entry) entries.next();
                    String key = thisEntry.getKey();
                    this.posDevice.terminal.log(BBPosDevice.LOG + " pin key " + key);
                }

                // The PIN block is attached only when both "epb" and "ksn" are present. Otherwise
                // the swiped sale still goes online, just without a PIN block.
                if (data.containsKey("epb") && data.containsKey("ksn")) {
                    ((CoreSaleTrack) this.posDevice.coreSale).setEncryptedPinBlock(data.get("epb"));
                    ((CoreSaleTrack) this.posDevice.coreSale).setPinBlockKsn(data.get("ksn"));
                }
                this.posDevice.terminal.sendSaleOnline(this.posDevice.coreSale);
            }
        }
    }

    @Override
    public void onReturnPrintResult(PrintResult result) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnPrintResult ");
    }

    @Override
    public void onReturnAccountSelectionResult(AccountSelectionResult result, int selectedAccountType) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnAccountSelectionResult ");
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnAmount ");
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnUpdateAIDResult ");
    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnUpdateGprsSettingsResult ");
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnUpdateTerminalSettingResult ");
    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnUpdateWiFiSettingsResult ");
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnReadAIDResult ");
    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnReadGprsSettingsResult ");
    }

    @Override
    public void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnReadTerminalSettingResult ");
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnReadWiFiSettingsResult ");
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEnableAccountSelectionResult ");
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEnableInputAmountResult ");
    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnCAPKList ");
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnCAPKDetail ");
        // Writes every field of the CAPK to the log, one per line.
        this.posDevice.terminal.log("\n\n" + "CAPK-DETAIL:" + "\nRID - " + capk.rid + "\nINDEX - " + capk.index + "\nLOCATION - " + capk.location + "\nEXPONENT - " + capk.exponent + "\nCHECKSUM - " + capk.checksum + "\nSIZE - " + capk.size + "\nMODULUS - " + capk.modulus);
    }

    @Override
    public void onReturnCAPKLocation(String location) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnCAPKLocation ");
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnUpdateCAPKResult ");
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> reports) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEmvReportList ");
        // Logs each report value. The keys themselves are not logged.
        Iterator iterator = reports.keySet().iterator();

        while (iterator.hasNext()) {
            String reportKey = (String) iterator.next();
            this.posDevice.terminal.log("APPLICATION ID - " + reports.get(reportKey));
        }
    }

    @Override
    public void onReturnEmvReport(String report) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEmvReport ");
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnDisableAccountSelectionResult ");
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnDisableInputAmountResult ");
    }

    @Override
    public void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnPhoneNumber ");
    }

    /**
     * Builds a secure-card token from a chip read. It runs only for secure-card requests, which
     * start getEmvCardData in onReturnCheckCardResult. Sale reads use onRequestOnlineProcess
     * instead.
     */
    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {

        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEmvCardDataResult ");

        if (this.posDevice.secureCardRequested) {
            CoreEmvSecureCard emvSecureCard = new CoreEmvSecureCard();
            Iterator iterator;
            String key;
            String value;
            Map<String, String> tlvAttributes = BBDeviceController.decodeTlv(tlv);
            // When the TLV is empty or cannot be decoded, an unsupported-card error is sent and
            // onCompleteReadSecureCard is never called.
            if (tlvAttributes == null || tlvAttributes.size() == 0) {
                this.posDevice.terminal.sendDeviceError(CoreDeviceError.UNSUPPORTED_CARD_TYPE);
                return;
            }
            iterator = tlvAttributes.entrySet().iterator();
            this.posDevice.terminal.log(BBPosDevice.LOG + " TLV string received");

            // This SWIPED mode is temporary: it is overwritten with ICC before the card is handed
            // to the terminal.
            this.posDevice.coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.SWIPED);

            while (iterator.hasNext()) {
                Map.Entry<String, String> thisEntry = (Map.Entry) iterator.next();
                key = thisEntry.getKey();
                value = thisEntry.getValue();
                switch (key) {
                    case "4f":
                        this.posDevice.terminal.log("CARD AID: " + value);
                        emvSecureCard.setCardType(CoreUtil.cardTypeBasedOnAid(value));
                        // The AID is copied under tag 9f06, as in onRequestOnlineProcess, so both
                        // chip paths produce the same extra tag.
                        tlv = BBPoseDeviceHelper.addTlvTag(tlv, "9f06", value);
                        break;
                    case "batchKsn":
                        emvSecureCard.setKsn(value);
                        break;
                }
            }

            // The first 14 characters of the device's pinKsn are added as DF78 and replace any
            // batchKsn set by the loop, because this step runs after it. pinKsn must therefore be
            // at least 14 characters long.
            if (this.posDevice.deviceInfo.get("pinKsn") != null) {
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "DF78", ((String) this.posDevice.deviceInfo.get("pinKsn")).substring(0, 14));
                //set ksn
                emvSecureCard.setKsn(((String) this.posDevice.deviceInfo.get("pinKsn")).substring(0, 14));
            }

            // The test runs on the raw TLV text and is case-sensitive. onRequestOnlineProcess
            // checks the decoded keys instead.
            if (!tlv.contains("9F42")) {
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "9F42", "0840");
            }

            if (!tlv.contains("5F20")) {
                // When 5F20 is missing, an empty 5F20 tag is added.
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "5F20", "");
            }

            // When the AID gave no card type, the BIN of the masked PAN is used instead.
            if (emvSecureCard.getCardType() == null || emvSecureCard.getCardType().isEmpty()) {
                emvSecureCard.setCardType(CoreUtil.cardTypeBasedOnBin(tlvAttributes.get("maskedPAN")));
            }

            // The DF79 value depends on how the card was read: a tapped card uses the brand-based
            // version, and a contact read uses "3.0". Both are converted to upper-case hex.
            if (this.posDevice.tapCard) {
                key = CoreUtil.convertAsciiToHex(CoreUtil.getVersionBasedOnBrand(emvSecureCard.getCardType())).toUpperCase();
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "DF79", key);
            } else {
                key = CoreUtil.convertAsciiToHex("3.0").toUpperCase();
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "DF79", key);
            }

            emvSecureCard.setTlvString(tlv);
            CoreTokenMethod coreTokenMethod = new CoreTokenMethod(emvSecureCard);
            this.posDevice.coreSecureCard.setCoreTokenMethod(coreTokenMethod);
            this.posDevice.coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.ICC);
            this.posDevice.terminal.onCompleteReadSecureCard(this.posDevice.coreSecureCard);

        }
    }

    /**
     * Refines the card type of an EMV secure card from the card number's BIN and hands the card to
     * the terminal again. The card must already have a token method, because getCoreTokenMethod is
     * dereferenced without a check.
     */
    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEmvCardNumber ");
        if (this.posDevice.coreSecureCard.getCoreTokenMethod().getEmvSecureCard() != null) {
            this.posDevice.coreSecureCard.getCoreTokenMethod().getEmvSecureCard().setCardType(CoreUtil.cardTypeBasedOnBin(cardNumber));
        }
        this.posDevice.terminal.onCompleteReadSecureCard(this.posDevice.coreSecureCard);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEncryptPinResult ");
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnEncryptDataResult ");
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnInjectSessionKeyResult ");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String result, String atr, int atrlen) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnPowerOnIccResult ");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnPowerOffIccResult ");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnApduResult ");
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> applications) {
        // currentStep is recorded before anything else so that onReturnTransactionResult can tell
        // which stage a card removal happened in.
        this.posDevice.currentStep = BBPosDevice.Step.SELECT_APPLICATION;
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestSelectApplication ");
        // The application list is forwarded only when a sale or a secure-card read is in progress.
        // Otherwise the reader's request gets no answer from here.
        if (this.posDevice.coreSale != null || this.posDevice.coreSecureCard != null) {
            this.posDevice.terminal.sendSelectApplicationRequired(applications);
        }
    }

    @Override
    public void onRequestSetAmount() {
        this.posDevice.currentStep = BBPosDevice.Step.SET_AMOUNT;
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestSetAmount ");
        if (this.posDevice.coreSale != null) {
            // The amount sent is the total from addUpAllAmounts in the terminal's currency. The
            // second amount is fixed at "0" and the type is always GOODS.
            String amount = CoreUtil.addUpAllAmounts(this.posDevice.coreSale, this.posDevice.terminal.getCurrency());
            CurrencyCharacter[] currencyCharacters = BBPoseDeviceHelper.getCurrencyCharacters(this.posDevice.terminal.getCurrency());
            this.posDevice.bbDeviceController.setAmount(amount, "0", this.posDevice.terminal.getCurrency().getCurrencyCode(), BBDeviceController.TransactionType.GOODS, currencyCharacters);
        }
    }

    @Override
    public void onRequestPinEntry(PinEntrySource source) {
        this.posDevice.currentStep = BBPosDevice.Step.PIN_ENTRY;
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestPinEntry ");

        // chipAndPin tells onRequestOnlineProcess that a PIN was requested, which selects its
        // first online branch. No reply is sent to the reader from this method.
        this.posDevice.chipAndPin = true;
        this.posDevice.terminal.sendUserMessages(CoreMessage.ENTER_PIN);

    }

    /**
     * Converts the reader's online-request TLV into the sale's EMV data and then chooses between
     * online authorisation and signature. When the transaction was cancelled or there is no sale,
     * the reader gets a null result instead.
     */
    @Override
    public void onRequestOnlineProcess(String tlv) {
        this.posDevice.currentStep = BBPosDevice.Step.ONLINE_PROCESS;
        if (this.posDevice.coreSale != null && !this.posDevice.isTransactionCancelled) {
            this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestOnlineProcess ");
            Map<String, String> tlvAttributes = BBDeviceController.decodeTlv(tlv);
            Iterator iterator = tlvAttributes.entrySet().iterator();

            this.posDevice.terminal.log(BBPosDevice.LOG + " TLV string received");

            boolean containCVMOffline = false;
            boolean hasCVM = false;

            // The sale is converted before the loop because the onlineMessageKsn branch casts it
            // to CoreSaleEmv.
            this.posDevice.coreSale = CoreUtil.retrieveEmvFromCoreSale(this.posDevice.coreSale);

            String key;
            String value;
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                key = entry.getKey();
                value = entry.getValue();
                switch (key) {
                    case "4f":
                        this.posDevice.terminal.log("CARD AID: " + value);
                        this.posDevice.coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(value));
                        tlv = BBPoseDeviceHelper.addTlvTag(tlv, "9f06", value);
                        break;
                    case "9f34":
                        // CVM results: these method codes are verified offline
                        hasCVM = true;
                        // Only the first byte of 9F34, its first two hex characters, is checked,
                        // and the check is case-sensitive. For example, "1E0300" marks the method
                        // as verified offline, while "1F0302" does not.
                        if (value.substring(0, 2).equals("03") || value.substring(0, 2).equals("5E") || value.substring(0, 2).equals("1E")) {
                            containCVMOffline = true;
                        }
                        break;
                    case "onlineMessageKsn":
                        ((CoreSaleEmv) this.posDevice.coreSale).setKsn(value);
                        break;
                }
            }

            // Adds the first 14 characters of pinKsn as DF78 to the TLV only. The sale's KSN stays
            // the onlineMessageKsn value, unlike the secure-card path.
            if (this.posDevice.deviceInfo.get("pinKsn") != null) {
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "DF78", ((String) this.posDevice.deviceInfo.get("pinKsn")).substring(0, 14));
            }

            // Missing 9F42 and 5F20 are detected from the decoded keys before the default tags are
            // added.
            if (!tlvAttributes.containsKey("9F42")) {
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "9F42", "0840");
            }

            if (!tlvAttributes.containsKey("5F20")) {
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "5F20", "");
            }

            // A tapped card also switches the sale to TAP mode, and DF79 takes the brand-based
            // version instead of "3.0".
            if (this.posDevice.tapCard) {
                this.posDevice.coreSale.setTransactionMode(CoreTransactionMode.TAP);
                value = CoreUtil.convertAsciiToHex(CoreUtil.getVersionBasedOnBrand(this.posDevice.coreSale.getCardType())).toUpperCase();
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "DF79", value);
            } else {
                value = CoreUtil.convertAsciiToHex("3.0").toUpperCase();
                tlv = BBPoseDeviceHelper.addTlvTag(tlv, "DF79", value);
            }

            ((CoreSaleEmv) this.posDevice.coreSale).setTlvString(tlv);
            // Cards with CVM results that are not verified offline go online. The first branch
            // covers a PIN that was entered and not bypassed, the second covers the other cases.
            // Everything else goes to signature, including a card with no 9F34 tag. For example,
            // 9F34 starting with "1E" leads to signature, and "42" with a PIN leads online.
            if (this.posDevice.chipAndPin && !containCVMOffline && !this.posDevice.isBypassProcess && hasCVM) {
                // Without a network the sale cannot go online, so the reader is answered with a
                // null result and an error is sent.
                if (!BBPoseDeviceHelper.isNetworkAvailable(this.posDevice.context)) {
                    this.posDevice.terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
                    this.posDevice.bbDeviceController.sendOnlineProcessResult((String) null);
                    return;
                }

                this.posDevice.terminal.sendSaleOnline(this.posDevice.coreSale);
            } else if (!containCVMOffline && hasCVM) {
                if (!BBPoseDeviceHelper.isNetworkAvailable(this.posDevice.context)) {
                    this.posDevice.terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
                    this.posDevice.bbDeviceController.sendOnlineProcessResult((String) null);
                    return;
                }

                this.posDevice.terminal.sendSaleOnline(this.posDevice.coreSale);

            } else {
                // The sale waits for a signature instead. No result is sent to the reader from
                // this method on that path.
                this.posDevice.terminal.sendSignatureRequired(this.posDevice.coreSale);
            }

        } else {
            this.posDevice.bbDeviceController.sendOnlineProcessResult((String) null);
        }

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnCancelCheckCardResult " + isSuccess);
        // The cancelled flag is set even when the cancel fails. The error is reported only when
        // the cancel succeeded during a transaction.
        this.posDevice.isTransactionCancelled = true;
        if (isSuccess && this.posDevice.inTxn) {
            this.posDevice.terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
        }

    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnDeviceInfo");
        // The raw info is merged with the connection type and the stored Bluetooth address and
        // name before it is cached on the device.
        this.posDevice.deviceInfo = BBPoseDeviceHelper.buildDeviceInfo(deviceInfo, this.posDevice.connectionType, this.posDevice.bluetoothDeviceAddress, this.posDevice.bluetoothDeviceName);

        // The NFC support value is kept only when the reader returns a non-empty string, so an
        // earlier value survives an empty reply.
        if (deviceInfo.get("isSupportedNfc") != null && !deviceInfo.get("isSupportedNfc").isEmpty()) {
            this.posDevice.isSupportedNfc = deviceInfo.get("isSupportedNfc");
        }

        // A user request gets the info back; a connection-driven request readies the device
        // instead. The flag is cleared afterwards in both cases.
        if (posDevice.deviceInfoCalledByUser) {
            this.posDevice.terminal.sendDeviceInfo(this.posDevice.deviceInfo);
        } else {
            this.posDevice.onDeviceReady();
        }

        this.posDevice.deviceInfoCalledByUser = false;

    }

    @Override
    public void onReturnTransactionResult(TransactionResult transactionResult) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnTransactionResult " + transactionResult.toString());
        // Cancelled transactions and secure-card reads are not closed here. Each has its own
        // reporting path.
        if (!this.posDevice.isTransactionCancelled && !this.posDevice.secureCardRequested) {

            // After a NO_EMV_APPS fallback, the same sale is resent as a swipe 3500 ms later. No
            // result is reported, and inTxn is left as it is.
            if (this.posDevice.restartTransactionAfterIsFinished) {
                this.posDevice.restartTransactionAfterIsFinished = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CoreUtil.log("RESTART TRANSACTION");
                        posDevice.terminal.sendSale(posDevice.coreSale, posDevice.coreSale.isMoto());
                    }
                }, 3500);
                return;
            }
            // When the card is pulled during the online step and a reversal is already pending,
            // reporting is left to the reversal flow.
            if (transactionResult == TransactionResult.ICC_CARD_REMOVED && this.posDevice.currentStep == BBPosDevice.Step.ONLINE_PROCESS) {
                if (this.posDevice.reversal != null) {
                    return;
                }
            }

            // Clearing inTxn first means each transaction is reported at most once, even if the
            // reader sends more results.
            if (this.posDevice.inTxn) {
                this.posDevice.inTxn = false;

                if (transactionResult.equals(TransactionResult.APPROVED)) {
                    this.posDevice.terminal.sendTransactionFinished(this.posDevice.saleResponse);
                } else if (transactionResult.equals(TransactionResult.DECLINED) || transactionResult.equals(TransactionResult.TERMINATED) || transactionResult.equals(TransactionResult.SELECT_APP_FAIL)) {
                    // A decline with no host response, after onReturnBatchData flagged an offline
                    // read, is sent to the host as OFFLINE_DECLINE so that it is still recorded.
                    if (this.posDevice.coreSale != null && this.posDevice.saleResponse == null && this.posDevice.offlineDecline && transactionResult.equals(TransactionResult.DECLINED)) {
                        this.posDevice.offlineDecline = false;
                        this.posDevice.terminal.log(BBPosDevice.LOG + " OFFLINE TRANSACTION ");
                        this.posDevice.coreSale.setTransactionType(TransactionType.OFFLINE_DECLINE);
                        this.posDevice.terminal.sendSaleOnline(this.posDevice.coreSale);
                    } else if (this.posDevice.reversal == null && this.posDevice.saleResponse != null) {
                        this.posDevice.terminal.sendTransactionFinished(this.posDevice.saleResponse);
                    } else if (this.posDevice.reversal == null) {
                        // Without a host response or a reversal, the result becomes an error code.
                        // When a reversal exists, nothing is reported here.
                        this.posDevice.sendErrorCode(transactionResult);
                    }
                } else {
                    this.posDevice.sendErrorCode(transactionResult);
                }
            }

        }
    }

    @Override
    public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> cardDetails) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnCheckCardResult");
        // tapCard is cleared first, so each new card read starts as a contact read until a tap is
        // detected.
        this.posDevice.tapCard = false;
        if (checkCardResult == CheckCardResult.INSERTED_CARD) {

            if (this.posDevice.secureCardRequested) {
                // For a secure-card request, an inserted card is read with getEmvCardData, and the
                // result arrives in onReturnEmvCardDataResult.
                this.posDevice.bbDeviceController.getEmvCardData();
            } else if (!BBPosDevice.msrOnly) {

                // chipAndPin is reset so that a PIN request from an earlier card does not affect
                // the new card's online routing. When msrOnly is set, an inserted card is ignored
                // here.
                this.posDevice.chipAndPin = false;
                this.posDevice.requestEmvApps(BBDeviceController.CheckCardMode.INSERT);
            }

        } else if (checkCardResult == CheckCardResult.TAP_CARD_DETECTED) {
            this.posDevice.tapCard = true;
            this.posDevice.requestEmvApps(BBDeviceController.CheckCardMode.TAP);
        } else if (checkCardResult == CheckCardResult.NOT_ICC) {

            // When MSR fallback is explicitly disabled, a non-chip card ends the read.
            // cancelCheckCard then leads to onReturnCancelCheckCardResult, which marks the
            // transaction cancelled.
            if(this.posDevice.terminal.getSettings().getFeatures().get("allowMsrFallback") != null && !(boolean) this.posDevice.terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                this.posDevice.terminal.sendUserMessages(CoreMessage.CARD_ERROR);
                this.posDevice.bbDeviceController.cancelCheckCard();
                return;
            }

            this.posDevice.terminal.sendUserMessages(CoreMessage.NOT_ICC_CARD);
            // Otherwise fallback is enabled and card checking restarts so that the user can swipe.
            // The chip-card service-code test below then lets the swipe through.
            this.posDevice.isFallback = true;
            this.posDevice.restartCheckCard();
        } else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
            this.posDevice.handleBadSwipe();
        } else if (cardDetails != null) {
            if (cardDetails.get("track2Length") != null && !cardDetails.get("track2Length").isEmpty()) {
                if (this.posDevice.coreSale != null) {
                    // track2Length must parse as an integer, which throws if it is not numeric,
                    // and must be over 10. A length of 10 or less counts as a bad swipe.
                    if (Integer.parseInt(cardDetails.get("track2Length")) > 10) {
                        this.posDevice.coreSale = CoreUtil.retrieveTrackFromCoreSale(this.posDevice.coreSale);

                        // service codes starting with 2 or 6 mark chip cards
                        String serviceCode = cardDetails.get("serviceCode");
                        // A service code starting with 2 or 6 sends the user back to the chip
                        // reader unless fallback is active, the reader is MSR-only, or
                        // useMagStripe is 2. For example, service code "201" is refused on a first
                        // swipe but accepted after a NOT_ICC fallback.
                        if ((serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') && !this.posDevice.isFallback && !BBPosDevice.msrOnly && this.posDevice.useMagStripe != 2) {
                            this.posDevice.terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                            this.posDevice.restartCheckCard();
                            return;
                        }

                        if (BBPosDevice.msrOnly) {
                            // On an MSR-only reader a swipe is never flagged as fallback, whatever
                            // isFallback holds.
                            this.posDevice.coreSale.setFallback(false);

                        } else {
                            this.posDevice.coreSale.setFallback(this.posDevice.isFallback);
                        }

                        this.posDevice.terminal.log(BBPosDevice.LOG + " cardDetails is not empty");
                        this.posDevice.terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);

                        ((CoreSaleTrack) this.posDevice.coreSale).setKsn(cardDetails.get("ksn").toUpperCase());
                        this.posDevice.coreSale.setCardHolderName(cardDetails.get("cardholderName"));

                        ((CoreSaleTrack) this.posDevice.coreSale).setEncryptedTrackData(cardDetails.get("encTrack2").toUpperCase());

                        this.posDevice.terminal.log(BBPosDevice.LOG + " Encrypted Track From Swipe received");

                        // The card type comes from the BIN of the masked PAN, because a swipe has
                        // no AID.
                        this.posDevice.coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(cardDetails.get("maskedPAN")));

                        // These two card types need a PIN even on a swipe. PIN entry starts with
                        // empty parameters, and onReturnPinEntryResult later attaches the PIN
                        // block and sends the sale online.
                        if ("LINX".equals(this.posDevice.coreSale.getCardType()) || "NCB DEBIT".equals(this.posDevice.coreSale.getCardType())) {
                            this.posDevice.msrPin = true;
                            Hashtable<String, Object> pinParams = new Hashtable<>();
                            this.posDevice.bbDeviceController.startPinEntry(pinParams);
                            return;
                        }

                        // Any other accepted swipe goes to signature.
                        this.posDevice.terminal.sendSignatureRequired(this.posDevice.coreSale);
                    } else {
                        this.posDevice.handleBadSwipe();
                    }
                } else if (this.posDevice.secureCardRequested && this.posDevice.coreSecureCard != null) {
                    if (cardDetails.get("track2Length") != null && !cardDetails.get("track2Length").isEmpty()) {
                        if (Integer.parseInt(cardDetails.get("track2Length")) > 10) {

                            String serviceCode = cardDetails.get("serviceCode");
                            // This condition is the exact opposite of the chip-card refusal used
                            // for sales, so both paths accept the same swipes.
                            if ((serviceCode.charAt(0) != '2' && serviceCode.charAt(0) != '6') || this.posDevice.isFallback || BBPosDevice.msrOnly || this.posDevice.useMagStripe == 2) {
                                this.posDevice.terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);

                                CoreTrackSecureCard coreTrackSecureCard = new CoreTrackSecureCard();

                                coreTrackSecureCard.setKsn(cardDetails.get("ksn").toUpperCase());
                                coreTrackSecureCard.setCardHolderName(cardDetails.get("cardholderName"));
                                coreTrackSecureCard.setEncryptedTrackData(cardDetails.get("encTrack2").toUpperCase());
                                coreTrackSecureCard.setCardType(CoreUtil.cardTypeBasedOnBin(cardDetails.get("maskedPAN")));

                                CoreTokenMethod token = new CoreTokenMethod(coreTrackSecureCard);
                                this.posDevice.coreSecureCard.setCoreTokenMethod(token);
                                this.posDevice.coreSecureCard.setCoreCardEntryMode(CoreCardEntryMode.SWIPED);
                                this.posDevice.terminal.log(BBPosDevice.LOG + " Encrypted Track From Swipe received");

                                this.posDevice.terminal.onCompleteReadSecureCard(this.posDevice.coreSecureCard);
                            } else {

                                this.posDevice.terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                                this.posDevice.restartCheckCard();
                            }
                        } else {
                            this.posDevice.handleBadSwipe();
                        }
                    } else {
                        this.posDevice.handleBadSwipe();
                    }
                } else {
                    // A swipe with neither a sale nor a secure-card request in progress is treated
                    // as a bad swipe.
                    this.posDevice.handleBadSwipe();
                }
            } else {
                this.posDevice.handleBadSwipe();
            }
        } else {
            this.posDevice.handleBadSwipe();
        }

    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        // currentStep is recorded at once, while the user prompt is delayed.
        this.posDevice.currentStep = BBPosDevice.Step.WAITING_FOR_CARD;
        this.posDevice.terminal.log(BBPosDevice.LOG + " onWaitingForCard checkCardMode mode is: " + checkCardMode.toString());
        // The prompt is shown after 1000 ms. Modes other than INSERT and TAP get no prompt.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (checkCardMode == BBDeviceController.CheckCardMode.INSERT) {
                    posDevice.terminal.sendUserMessages(CoreMessage.CARD_INSERT);
                } else if (checkCardMode == BBDeviceController.CheckCardMode.TAP) {
                    posDevice.terminal.sendUserMessages(CoreMessage.TAP_CARD);
                }
            }
        }, 1000);

    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onWaitingReprintOrPrintNext ");
    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> devices) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnScanResults ");

        // A null scan result is ignored, and the previous foundDevices are kept.
        if (devices == null) {
            return;
        }

        this.posDevice.foundDevices = devices;
        // Collects the device names in scan order for the app's Bluetooth selection list.
        ArrayList list = new ArrayList();
        Iterator iterator = this.posDevice.foundDevices.iterator();

        while (iterator.hasNext()) {
            BluetoothDevice foundDevice = (BluetoothDevice) iterator.next();
            list.add(foundDevice.getName());
        }

        // Scan results are acted on only while a controller exists and no device is connected.
        if (this.posDevice.bbDeviceController != null && !this.posDevice.connected) {

            if (this.posDevice.bluetoothDeviceAddress == null) {
                // With no stored address, the user must choose a device from the list.
                this.posDevice.terminal.sendSelectBluetoothRequired(list);
            } else {

                this.posDevice.terminal.log(BBPosDevice.LOG + " bluetoothDeviceAddress address stored " + this.posDevice.bluetoothDeviceAddress);

                // Devices are matched by the stored address, despite the flag's name. On a match
                // the device connects and scanning stops, and the stored name is refreshed from
                // the device.
                this.posDevice.foundBluetoothDeviceByName = false;

                iterator = devices.iterator();

                while (iterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice) iterator.next();
                    if (device.getAddress().equals(this.posDevice.bluetoothDeviceAddress)) {
                        this.posDevice.terminal.log(BBPosDevice.LOG + " connecting automatically to the address  " + device.getName());
                        this.posDevice.foundBluetoothDeviceByName = true;
                        this.posDevice.bluetoothDeviceAddress = device.getAddress();
                        this.posDevice.bluetoothDeviceName = device.getName();
                        this.posDevice.bbDeviceController.connectBT(device);
                        this.posDevice.bbDeviceController.stopBTScan();
                    }
                }

                // Called whether or not a match was found, so it can use
                // foundBluetoothDeviceByName to decide what to do.
                this.posDevice.handleScanResults(list);
            }
        }
    }

    @Override
    public void onBTScanTimeout() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onScanTimeout ");
        this.posDevice.terminal.sendUserMessages(CoreMessage.SCAN_STOPPED);
    }

    @Override
    public void onBTScanStopped() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onScanStopped ");
        this.posDevice.terminal.sendUserMessages(CoreMessage.SCAN_STOPPED);
    }

    @Override
    public void onBTConnected(BluetoothDevice device) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onConnected ");
        // Clearing forceConnect means a later disconnect is not reported as a failed connection.
        this.posDevice.forceConnect = false;
        if (this.posDevice.bbDeviceController != null) {
            // deviceInfoCalledByUser is set to false so that onReturnDeviceInfo readies the device
            // instead of returning the info to a caller.
            this.posDevice.deviceInfoCalledByUser = false;
            this.posDevice.bbDeviceController.getDeviceInfo();
        }
    }

    @Override
    public void onBTDisconnected() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onDisconnected ");

        // Clears the connection state and cached info, so device info is fetched again after a
        // reconnect.
        this.posDevice.connected = false;
        this.posDevice.deviceInfo = null;

        if (this.posDevice.bbDeviceController != null) {
            this.posDevice.terminal.sendDeviceDisconnected(DeviceEnum.BBPOSDEVICE);
        }

        // forceConnect is still set only if onBTConnected never ran, so a disconnect here means
        // the forced connection failed. It is reported once, with an empty message.
        if (this.posDevice.bluetoothDeviceAddress != null && this.posDevice.forceConnect) {
            this.posDevice.terminal.sendConnectionError("");
            this.posDevice.forceConnect = false;
        }
    }

    @Override
    public void onUsbConnected() {
        // USB and serial connection changes are only logged. Only Bluetooth and audio connections
        // update the device state in this class.
        this.posDevice.terminal.log(BBPosDevice.LOG + " onUsbConnected ");
    }

    @Override
    public void onUsbDisconnected() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onUsbDisconnected ");
    }

    @Override
    public void onSerialConnected() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onSerialConnected ");
    }

    @Override
    public void onSerialDisconnected() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onSerialDisconnected ");
    }

    @Override
    public void onBTRequestPairing() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onBTRequestPairing ");
    }

    @Override
    public void onDeviceDisplayingPrompt() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onDeviceDisplayingPrompt ");
    }

    @Override
    public void onRequestKeypadResponse() {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onRequestKeypadResponse ");
    }

    @Override
    public void onReturnDisplayPromptResult(DisplayPromptResult result) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnDisplayPromptResult ");
    }

    @Override
    public void onReturnFunctionKey(FunctionKey key) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnFunctionKey ");
    }

    @Override
    public void onReturnRemoveCAPKResult(boolean isSuccess) {
        this.posDevice.terminal.log(BBPosDevice.LOG + " onReturnRemoveCAPKResult ");
    }
}
