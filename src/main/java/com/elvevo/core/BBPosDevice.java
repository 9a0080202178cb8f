package com.elvevo.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionMode;
import com.elvevo.core.common.enums.TransactionType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class: BBPosDevice
 *
 * The core's card-reader driver. It holds the terminal it reports to, the BBDeviceController it
 * drives, and the state of the running sale or secure-card read; BBPosDeviceListener reads and
 * changes that state as the reader's callbacks arrive.
 */
public class BBPosDevice {
    static final String LOG = "[BBPosDevice]";
    /** Cards are read by stripe only. */
    static boolean msrOnly;
    /** Seconds a Bluetooth scan runs. */
    static final int BT_SCAN_TIMEOUT = 120;
    /** Seconds the reader waits between receipts for a reprint or the next one. */
    static final int PRINT_TIMEOUT = 60;

    /** Where the reader is in an EMV transaction. */
    enum Step {
        WAITING_FOR_CARD,
        SELECT_APPLICATION,
        SET_AMOUNT,
        PIN_ENTRY,
        ONLINE_PROCESS
    }

    final AndroidTerminal terminal;
    final Context context;
    final BBDeviceController bbDeviceController;

    CoreSale coreSale;
    CoreSecureCard coreSecureCard;
    CoreSaleResponse saleResponse;
    CoreReversal reversal;
    Map<String, Object> deviceInfo;
    List<byte[]> receipts;
    List<BluetoothDevice> foundDevices;
    BBDeviceController.ConnectionMode connectionType;
    String bluetoothDeviceAddress;
    String bluetoothDeviceName;
    String isSupportedNfc;
    Step currentStep;
    /** 1 once the reader asked for the stripe; 2 lets the next read take a chip card's stripe. */
    int useMagStripe;

    boolean inTxn;
    boolean isTransactionCancelled;
    boolean isFallback;
    boolean restartTransactionAfterIsFinished;
    boolean tapCard;
    boolean connected;
    boolean forceConnect;
    boolean deviceInfoCalledByUser;
    boolean offlineDecline;
    boolean isBypassProcess;
    boolean msrPin;
    boolean secureCardRequested;
    boolean chipAndPin;
    boolean foundBluetoothDeviceByName;

    public BBPosDevice(Context context, AndroidTerminal terminal) {
        this.context = context;
        this.terminal = terminal;
        this.bbDeviceController = BBDeviceController.getInstance(context, new BBPosDeviceListener(this));
    }

    /**
     * Starts the audio-jack reader. An auto config saved by an earlier run is applied first. The
     * reader is ready once its plug-in has been seen and its device info read.
     */
    public void connectAudio() {
        this.connectionType = BBDeviceController.ConnectionMode.AUDIO;
        File settings = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.elvevo.core/settings.txt");
        if (settings.isFile()) {
            try {
                this.bbDeviceController.setAudioAutoConfig(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                this.terminal.log(LOG + " saved auto config not read " + e);
            }
        }
        this.bbDeviceController.startAudio();
    }

    /** Runs the audio auto configuration; progress and its end reach the terminal. */
    public void startAudioAutoConfig() {
        this.bbDeviceController.startAudioAutoConfig();
    }

    /**
     * Scans for Bluetooth readers. With a stored address the reader with that address is
     * connected as soon as it is found; without one the user is asked to pick a reader by name.
     */
    public void connectBluetooth(String address) {
        this.connectionType = BBDeviceController.ConnectionMode.BLUETOOTH;
        this.bluetoothDeviceAddress = address;
        this.forceConnect = address != null;
        // The reader's scan lists only names that contain a given text; "" lets every name through.
        this.bbDeviceController.startBTScan(new String[] {""}, BT_SCAN_TIMEOUT);
    }

    /** Connects the reader the user picked by name from the last scan. */
    public void selectBluetoothDevice(String name) {
        for (BluetoothDevice device : this.foundDevices) {
            if (name.equals(device.getName())) {
                this.bluetoothDeviceAddress = device.getAddress();
                this.bluetoothDeviceName = device.getName();
                this.bbDeviceController.stopBTScan();
                this.bbDeviceController.connectBT(device);
                return;
            }
        }
        this.terminal.sendConnectionError(name);
    }

    /**
     * Called after each scan result while an address is stored. When the stored reader was not
     * among the results, the user may pick another one while the scan goes on.
     */
    void handleScanResults(ArrayList names) {
        if (this.foundBluetoothDeviceByName) {
            this.terminal.log(LOG + " stored reader found, connecting");
        } else {
            this.terminal.sendSelectBluetoothRequired(names);
        }
    }

    /** The reader is connected and its device info read. */
    void onDeviceReady() {
        this.connected = true;
        this.forceConnect = false;
        this.terminal.sendDeviceReady(this.deviceInfo);
    }

    /** Reads the device info for the app; the answer arrives through sendDeviceInfo. */
    public void requestDeviceInfo() {
        this.deviceInfoCalledByUser = true;
        this.bbDeviceController.getDeviceInfo();
    }

    /**
     * Starts a sale on the reader. A sale resent by the core (the same sale, now a swipe after
     * NO_EMV_APPS) keeps its fallback.
     */
    public void startSale(CoreSale sale, boolean moto) {
        if (!this.connected) {
            this.terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
            return;
        }
        sale.setMoto(moto);
        this.isFallback = sale == this.coreSale && this.isFallback;
        this.coreSale = sale;
        this.coreSecureCard = null;
        this.secureCardRequested = false;
        this.saleResponse = null;
        this.reversal = null;
        this.currentStep = null;
        this.inTxn = true;
        this.isTransactionCancelled = false;
        this.restartTransactionAfterIsFinished = false;
        this.offlineDecline = false;
        this.isBypassProcess = false;
        this.msrPin = false;
        this.chipAndPin = false;
        this.tapCard = false;
        this.useMagStripe = 0;
        checkCard();
    }

    /** Reads a card for a token, without a sale; the result arrives through onCompleteReadSecureCard. */
    public void readSecureCard() {
        if (!this.connected) {
            this.terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
            return;
        }
        this.coreSale = null;
        this.coreSecureCard = new CoreSecureCard();
        this.secureCardRequested = true;
        this.inTxn = false;
        this.isTransactionCancelled = false;
        this.isFallback = false;
        this.tapCard = false;
        this.useMagStripe = 0;
        checkCard();
    }

    private void checkCard() {
        CheckCardMode mode;
        if (msrOnly || this.isFallback || (this.coreSale != null && this.coreSale.getTransactionMode() == CoreTransactionMode.SWIPE)) {
            mode = CheckCardMode.SWIPE;
        } else if ("true".equalsIgnoreCase(this.isSupportedNfc) && !this.secureCardRequested) {
            // a token read takes a swiped or an inserted card (the listener's token branches): tap is not offered for it
            mode = CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
        } else {
            mode = CheckCardMode.SWIPE_OR_INSERT;
        }
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("checkCardMode", mode);
        this.bbDeviceController.checkCard(data);
    }

    /** Reads the card again, e.g. as a swipe after fallback or a chip read after a chip card was swiped. */
    void restartCheckCard() {
        if (this.useMagStripe == 1) {
            this.useMagStripe = 2;
        }
        checkCard();
    }

    /** The swipe could not be read: the user is told and, while a read is wanted, asked again. */
    void handleBadSwipe() {
        this.terminal.sendUserMessages(CoreMessage.BAD_SWIPE);
        if (this.inTxn || this.secureCardRequested) {
            restartCheckCard();
        }
    }

    /** Starts EMV on the card that was inserted or tapped, with the terminal time, which the reader then need not ask for. */
    void requestEmvApps(CheckCardMode checkCardMode) {
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("emvOption", BBDeviceController.EmvOption.START);
        data.put("checkCardMode", checkCardMode);
        data.put("terminalTime", new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()));
        this.bbDeviceController.startEmv(data);
    }

    /** The application the user picked from sendSelectApplicationRequired. */
    public void selectApplication(int index) {
        this.bbDeviceController.selectApplication(index);
    }

    /** The card holder signed; the sale goes online. */
    public void signatureCaptured() {
        this.terminal.sendSaleOnline(this.coreSale);
    }

    /**
     * The host's answer to sendSaleOnline. A chip or tap sale hands it to the reader, which ends the
     * transaction; a swipe or an offline-decline advice ends here.
     */
    public void onlineResponse(CoreSaleResponse response) {
        this.saleResponse = response;
        if (this.coreSale instanceof CoreSaleEmv && this.coreSale.getTransactionType() != TransactionType.OFFLINE_DECLINE) {
            this.bbDeviceController.sendOnlineProcessResult(response.getIssuerTlv());
        } else {
            this.inTxn = false;
            this.terminal.sendTransactionFinished(response);
        }
    }

    /** Cancels the card read or transaction; the reader's answer reports TRANSACTION_CANCELLED. */
    public void cancelTransaction() {
        this.bbDeviceController.cancelCheckCard();
    }

    /** Reports a transaction result that ends the sale without a host answer. */
    void sendErrorCode(BBDeviceController.TransactionResult transactionResult) {
        CoreDeviceError error = (CoreDeviceError) CoreUtil.checkIfEnumExists(CoreDeviceError.APDU_ERROE, transactionResult.name());
        this.terminal.sendDeviceError(error != null ? error : CoreDeviceError.TRANSACTION_ERROR);
    }

    /** Prints the receipts on the reader; it asks for each one in turn. */
    public void printReceipts(List<byte[]> receipts) {
        this.receipts = receipts;
        this.bbDeviceController.startPrint(receipts.size(), PRINT_TIMEOUT);
    }
}
