package com.bbpos.bbdevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Entry point for communicating with bbpos card reader devices.
 * `BBDeviceController` forwards requests to the audio or Bluetooth controller, or sends the commands itself
 * for the other connection types.<p>
 * 
 * - Obtain a `BBDeviceController` object through `getInstance` with a `BBDeviceControllerListener`, which receives the callbacks.<p>
 */

public class BBDeviceController {

    public static enum PinEntrySource {
        PHONE,
        KEYPAD,
    }
    
    // number of decimal places allowed for each currency code
    static final Hashtable<String, Integer> codeTypes = new Hashtable<>();

    /**
     * Only getInstance sets this. Most state is static, so it is shared by every caller.
     */
    static BBDeviceController instance;

    static BBDeviceControllerListener listener;

    static com.bbpos.bbdevice001.BluetoothController bluetoothController2 = null;
    static com.bbpos.bb03z.AudioController audioController = null;
    static AudioHelper audioHelper = null;
    
    static boolean bleConnected = false;

    private static CommandChannel commandBuffer;
    private static AudioDetectionReceiver bluetoothReceiver;
    
    private static final String TAG = BBDeviceController.class.getName(); 
    
    /**
     * This is the first payload byte of the local commands that take a payload, except the
     * cancelSetAmount command.
     */
    static byte commandPrefix;
    private static ConnectionType connectionMode;
    private static boolean amountRequested = false;
    private static String amountValue = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    private static TransactionType transactionType = null;
    private static CurrencyCharacter []currencyCharacters = null;
    
    CheckCardMode checkCardMode = null;
    
    private static boolean isListening = false;

    com.bbpos.bbdevice.CommandState commandState;

    static enum ConnectionType {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    /**
     * This object contains check card modes used for `checkCard` method.
     */
    public static enum CheckCardMode {
        /**
         * The card reader is able to receive a card swipe or insert.
         */
        SWIPE_OR_INSERT, 
        /**
         * The card reader is able to receive a card swipe.
         */
        SWIPE, 
        /**
         * The card reader is able to receive a card insert.
         */
        INSERT, 
        /**
         * The card reader is able to receive a card tap.
         */
        TAP, 
        /**
         * The card reader is able to receive a card swipe or tap.
         */
        SWIPE_OR_TAP, 
        /**
         * The card reader is able to receive a card insert or tap.
         */
        INSERT_OR_TAP, 
        /**
         * The card reader is able to receive a card swipe, insert, or tap.
         */
        SWIPE_OR_INSERT_OR_TAP, 
        /**
         * The card reader expects a manual PAN data entry.
         */
        MANUAL_PAN_ENTRY, 
        /**
         * The card reader expects a QR code scan.
         */
        QR_CODE,
    }
    
    /**
     * This object contains the transaction types used for `setAmount`.
     */
    public static enum TransactionType {
        GOODS, 
        SERVICES, 
        CASHBACK, 
        INQUIRY, 
        TRANSFER, 
        PAYMENT, 
        REFUND, 
        CASH,
        VOID,
        REVERSAL,
    }

    /**
     * This object contains the currency characters used for `setAmount`.
     */
    public static enum CurrencyCharacter {
        A, 
        B, 
        C, 
        D, 
        E, 
        F, 
        G, 
        H, 
        I, 
        J, 
        K, 
        L, 
        M, 
        N, 
        O, 
        P, 
        Q, 
        R, 
        S, 
        T, 
        U, 
        V, 
        W, 
        X, 
        Y, 
        Z, 
        RUPEE, 
        YEN, 
        POUND, 
        EURO, 
        WON, 
        DIRHAM, 
        RIYAL, 
        RIYAL_2, 
        DOLLAR, 
        SPACE, 
        SLASH_AND_DOT, 
        DOT, 
        YUAN, 
        NEW_SHEKEL, 
    }

    void requestPhonePinEntry() {
        DebugLog.log("[BBDeviceController] [onRequestPinEntry]");
        // The command state is reset before the callback is queued, so the listener never sees the
        // earlier command as still in progress.
        commandState.reset();
        handler.post(new Runnable() {
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    void onBarcodeReaderConnected() {
        DebugLog.log("[BBDeviceController] [onBarcodeReaderConnected]");
        handler.post(new Runnable() {
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    void onBarcodeReaderDisconnected() {
        DebugLog.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
        handler.post(new Runnable() {
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }

    void onReturnBarcode(final String barcode) {
        DebugLog.log("[BBDeviceController] [onReturnBarcode] barcode : "+barcode);
        // As with PIN entry, the state is reset before the barcode is delivered.
        commandState.reset();
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnBarcode(barcode);
            }
        });
    }

    /**
     * Every listener callback is posted to the main looper, so listeners run on the main thread
     * whichever thread raised the event.
     */
    static Handler handler = new Handler(Looper.getMainLooper());

    void postNoOp(String from) {
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }


    /**
     * Returns an instance of the `BBDeviceController` object.
     * @param context the `Context` of your Android application.
     * @param listener the listener to the card reader events.
     * @return an instance of the `BBDeviceController` object.
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        DebugLog.log("[BBDeviceController] [getInstance] context : "+context+", listener : "+listener);
        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        } 
        // There is one shared instance. The context is needed and checked only on the first call.
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new BBDeviceController(context, listener);
        }
        else {
            // Later calls ignore the context and replace the listener for all callbacks, because
            // the listener field is static.
            BBDeviceController.listener = listener;
        }

        // The AudioHelper is recreated here after releaseBBDeviceController has cleared it.
        if (audioHelper == null) {
            audioHelper = new AudioHelper(instance);
        }

        return instance;
    }

    /**
     * Releases the underlying controllers and resets the connection type.
     */
    public void releaseBBDeviceController() {
        DebugLog.log("[BBDeviceController] [releaseBBDeviceController]");

        // The instance itself is kept, so a later getInstance call returns the same object with a
        // new AudioHelper.
        if (bluetoothController2 != null) {
            disconnect();
        }
        if (audioController != null) {
            if (audioController instanceof com.bbpos.bb03z.AudioController) {
                audioController.release();
            } else {
                audioController.shutdown();
            }
            audioController = null;
        }
        audioHelper = null;
        setLinkType(ConnectionType.NONE);
    }

    /**
     * Requests the configuration details of the device.
     */

    public void getDeviceInfo() {
    	DebugLog.log("[BBDeviceController] [getDeviceInfo]");
    	
    	requestDeviceInfo();
    }
    
    void requestDeviceInfo() {
        // All routed methods use the same order of checks. The audio controller goes first, then a
        // live Bluetooth connection, then the unplugged-audio check. Only after all three does the
        // command get built and sent here.
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.getDeviceInfo();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.getDeviceInfo();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }
        
        commandBuffer.clear();
        // Cleared along with the buffer before the device info command is sent.
        isListening = false;
        sendCommand((Packet) new DataPacket((byte) 0x08, new byte[] {commandPrefix}));
    }
    
    void requestDeviceInfoLegacy() {
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.getDeviceInfo();
            return;
        }
        else if (bleConnected) {
            // This differs from requestDeviceInfo only in this Bluetooth call. The audio and local
            // paths are identical.
            bluetoothController2.getDeviceInfoLegacy();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }
        
        commandBuffer.clear();
        isListening = false;
        sendCommand((Packet) new DataPacket((byte) 0x08, new byte[] {commandPrefix}));
    }

    void requestKsn() {
    	DebugLog.log("[BBDeviceController] [getKsn]");
    	
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.getKsn();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.getKsn();
            return;
        }
        
        // The KSN is available only through the audio or Bluetooth controller. Every other case,
        // including unplugged audio, reports CMD_NOT_AVAILABLE.
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

///////////////////////////////////// EMV related methods ////////////////////////////////////////////

    public boolean setAmount(Hashtable<String, Object> data) {
    	// The Bluetooth and audio branches replace the transactionType and currencyCharacters
    	// values in the caller's table with their controller-specific types. The caller's table is
    	// therefore changed.
    	DebugLog.log("[BBDeviceController] [setAmount] data : "+BluetoothUtil.hashtableToString(data));
        if (getConnectionType() == ConnectionType.AUDIO) {
            if (data.containsKey("transactionType")) {
                BBDeviceController.TransactionType transactionType;
                try {
                    transactionType = (BBDeviceController.TransactionType)data.get("transactionType");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                com.bbpos.bb03z.AudioEmvTypes.AudioTransactionType type = AudioTypeMapper.toAudioTransactionType(transactionType);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                data.put("transactionType", type);
            }
            if (data.containsKey("currencyCharacters")) {
                // The audio controller does not take currency characters.
                data.remove("currencyCharacters");
            }
            
            return audioController.setAmount(data);

        }
        else if (bleConnected) {
            if (data.containsKey("transactionType")) {
                BBDeviceController.TransactionType transactionType;
                try {
                    transactionType = (BBDeviceController.TransactionType)data.get("transactionType");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                com.bbpos.bbdevice001.BluetoothController.BleTransactionType type = BluetoothUtil.toBluetoothTransactionType(transactionType);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                data.put("transactionType", type);
            }
            if (data.containsKey("currencyCharacters")) {
                BBDeviceController.CurrencyCharacter []array;
                try {
                    array = (BBDeviceController.CurrencyCharacter [])data.get("currencyCharacters");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                com.bbpos.bbdevice001.BluetoothController.BluetoothCurrencyCharacter []currencyCharacterArray = BluetoothUtil.toBluetoothCurrencyCharacters(array);
                if (currencyCharacterArray == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                data.put("currencyCharacters", currencyCharacterArray);
            }
            
            return bluetoothController2.setAmount(data);

        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            // No audio device is plugged in. This is reported through the listener, but the method
            // still returns true.
            onNoAudioDeviceDetected();
            return true;
        }
        else {
            String amount = "";
            // A value of the wrong type counts as missing here. The overload below then validates
            // it and reports any error.
            try{ amount = (String)data.get("amount"); } catch (Exception e) { amount = ""; }
    
            String cashbackAmount = "";
            try{ cashbackAmount = (String)data.get("cashbackAmount"); } catch (Exception e) { cashbackAmount = ""; }
    
            String currencyCode = "";
            try{ currencyCode = (String)data.get("currencyCode"); } catch (Exception e) { currencyCode = ""; }
    
            TransactionType transactionType = null;
            try{ transactionType = (TransactionType)data.get("transactionType"); } catch (Exception e) { transactionType = null; }

            CurrencyCharacter []currencyCharacters = null;
            try{ currencyCharacters = (CurrencyCharacter [])data.get("currencyCharacters"); } catch (Exception e) { currencyCharacters = null; }

            return setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
        }
    }

    /**
     * Validates and stores an amount for a local connection, or hands it to the audio or Bluetooth
     * controller. On a local connection it returns false after any validation error. It returns
     * true once the values are accepted, even when the follow-up command cannot be sent; that case
     * is reported only through onError(DEVICE_BUSY).
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
    	DebugLog.log("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode
                + ", transactionType : " + transactionType + ", currencyCharacters : " + BluetoothUtil.currencyCharactersToString(currencyCharacters));

        if (getConnectionType() == ConnectionType.AUDIO) {
            return  audioController.setAmountValues(amount, cashbackAmount, currencyCode, AudioTypeMapper.toAudioTransactionType(transactionType));

        }
        else if (bleConnected) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("amount", amount);
            data.put("cashbackAmount", cashbackAmount);
            data.put("currencyCode", currencyCode);
            
            com.bbpos.bbdevice001.BluetoothController.BleTransactionType type = BluetoothUtil.toBluetoothTransactionType(transactionType);
            if (type == null) {
                onError(BBDeviceController.Error.INPUT_INVALID, "");
                return false;
            }
            data.put("transactionType", type);
            
            if (currencyCharacters != null) {
                com.bbpos.bbdevice001.BluetoothController.BluetoothCurrencyCharacter []array = BluetoothUtil.toBluetoothCurrencyCharacters(currencyCharacters);
                data.put("currencyCharacters", array);
            }
            
            return bluetoothController2.setAmount(data);

        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return true;
        }
        else {

            // A missing or empty amount counts as "0". For types that need a positive amount, that
            // then fails the check below.
            if (amount == null || amount.equals("")) {
                amount = "0";
            }
            if (cashbackAmount == null || cashbackAmount.equals("")) {
                cashbackAmount = "0";
            }
            // A decimal comma is accepted, so "12,50" becomes "12.50" before the format check.
            amount = amount.replaceAll(",", ".");
            cashbackAmount = cashbackAmount.replaceAll(",", ".");
            // pad the currency code to four digits so that it converts to two bytes
            while (currencyCode.length() < 4) {
                currencyCode = "0" + currencyCode;
            }
            // Only a code that converts to exactly two bytes is accepted. After padding, "840"
            // becomes "0840", which gives two bytes. A code longer than four characters, or one
            // that is not hex, fails here.
            try {
                byte[] arr = ControllerHolder.hexToByteArray(currencyCode);
                if (arr.length != 2) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            if (transactionType == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            
            // The lookup uses the padded code, so the keys in codeTypes must also be four
            // characters long. A code that is not in the table is rejected below.
            if (codeTypes.containsKey(currencyCode) == true) {
                int numberOfDecimal = codeTypes.get(currencyCode);
                // When currency characters are given there must be between one and three of them.
                // Null skips this check.
                if (((currencyCharacters != null) && ((currencyCharacters.length < 1) || (currencyCharacters.length > 3)))) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
                
                // at most 12 digits in total, with up to the currency's number of decimals
                String regex = "";
                if (numberOfDecimal > 0) {
                    // Example: with 2 decimals the pattern is \d{1,10}(\.\d{1,2})?. So "1234.56"
                    // and "5" match, while "1.234", ".5" and an 11-digit whole part do not. The
                    // same pattern applies to cashbackAmount, so its default "0" always passes.
                    regex = "\\d{1,"+(12-numberOfDecimal)+"}"+"(\\.\\d{1,"+(numberOfDecimal)+"})?";
                }
                else {
                    regex = "\\d{1,12}";
                }
                if (Pattern.matches(regex, amount) == false) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                double amountDouble = Double.parseDouble(amount);
                if (Pattern.matches(regex, cashbackAmount) == false) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                double cashbackAmountDouble = Double.parseDouble(cashbackAmount);
                
                // These types need a positive amount and no cashback, so "10.00" with cashback "0"
                // passes but "0" fails. CASHBACK needs a positive cashback amount. INQUIRY, VOID
                // and REVERSAL get only the format check.
                if ((transactionType == TransactionType.GOODS) ||
                    (transactionType == TransactionType.SERVICES) ||
                    (transactionType == TransactionType.TRANSFER) ||
                    (transactionType == TransactionType.PAYMENT) ||
                    (transactionType == TransactionType.REFUND) ||
                    (transactionType == TransactionType.CASH)) {
                    if (amountDouble <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                    else if (!(cashbackAmountDouble <= 0)) {
                        onError(Error.CASHBACK_NOT_SUPPORTED, "");
                        return false;
                    }
                }
                else if (transactionType == TransactionType.CASHBACK) {
                    if (cashbackAmountDouble <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                }
                // The parameters shadow the static fields of the same names, so "this." is needed
                // to write the fields. A zero amount such as "0.00" is stored as "0". The fields
                // change only after every check has passed, so they stay as they were when any
                // check fails.
                this.amountValue = (amountDouble == 0 ? "0" : amount);
                this.cashbackAmount = (cashbackAmountDouble == 0 ? "0" : cashbackAmount);
                this.currencyCode = (currencyCode);
                this.transactionType = (transactionType);
                this.currencyCharacters = (currencyCharacters);
            }
            else {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            
            // If the reader has already asked for the amount, the transaction request goes out
            // now. Otherwise the stored values wait for that request, and command 0x7C is sent.
            if (amountRequested == true) {
                sendTransactionRequest();
            }
            else {
                commandBuffer.clear();
                if (sendCommand((Packet) new DataPacket((byte) 0x7C, new byte[] {commandPrefix})) == false) {
                    onError(Error.DEVICE_BUSY, "");
                }
            }
            return true;
        }
    }
    
    public void cancelSetAmount() {
        DebugLog.log("[BBDeviceController] [cancelSetAmount]");

        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.cancelSetAmount();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.cancelSetAmount();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        // The stored amount is dropped before the cancel is sent. This happens even when sending
        // fails with DEVICE_BUSY.
        this.amountRequested = false;
        this.amountValue = "0";
        this.cashbackAmount = "0";
        this.currencyCode = "";
        this.transactionType = null;
        
        if (sendCommand((Packet) new DataPacket((byte) 0x04, new byte[] {(byte) -12})) == false) {
            onError(Error.DEVICE_BUSY, "");
        }
    }

    public void checkCard(Hashtable<String, Object> data) {
    	DebugLog.log("[BBDeviceController] [checkCard] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            // Only the audio branch accepts null data. It fills in the mode, defaulting to
            // SWIPE_OR_INSERT, in the caller's table.
            if (data == null) {
                data = new Hashtable<String, Object>();
            }
            if (data.containsKey("checkCardMode")) {
                BBDeviceController.CheckCardMode checkCardModeParam;
                try {
                    checkCardModeParam = (BBDeviceController.CheckCardMode)data.get("checkCardMode");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.bb03z.AudioEmvTypes.AudioCheckCardMode type = AudioTypeMapper.toAudioCheckCardMode(checkCardModeParam);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                data.put("checkCardMode", type);
            }
            else {
                data.put("checkCardMode", com.bbpos.bb03z.AudioEmvTypes.AudioCheckCardMode.SWIPE_OR_INSERT);
            }
            
            audioController.checkCard(data);
            return;
            
        }
        else if (bleConnected) {
            // Only the listed keys are copied into a new table, so other keys are dropped and the
            // caller's table is left unchanged. The mode defaults to SWIPE_OR_INSERT.
            Hashtable<String, Object> newData = new Hashtable<String, Object>();

            if (data.containsKey("checkCardMode")) {
                CheckCardMode checkCardModeParam;
                try{
                    checkCardModeParam = (CheckCardMode)data.get("checkCardMode");
                }
                catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.bbdevice001.BluetoothController.BleCheckCardMode type = BluetoothUtil.toBluetoothCheckCardMode(checkCardModeParam);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                newData.put("checkCardMode", type);
            }
            else {
                newData.put("checkCardMode", com.bbpos.bbdevice001.BluetoothController.BleCheckCardMode.SWIPE_OR_INSERT);
            }
            
            if (data.containsKey("checkCardTimeout")) {
                newData.put("checkCardTimeout", data.get("checkCardTimeout"));
            }
            if (data.containsKey("orderID")) {
                newData.put("orderID", data.get("orderID"));
            }
            if (data.containsKey("randomNumber")) {
                newData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("encPinKey")) {
                newData.put("encPinKey", data.get("encPinKey"));
            }
            if (data.containsKey("encDataKey")) {
                newData.put("encDataKey", data.get("encDataKey"));
            }
            if (data.containsKey("encMacKey")) {
                newData.put("encMacKey", data.get("encMacKey"));
            }
            if (data.containsKey("amount")) {
                newData.put("amount", data.get("amount"));
            }
            if (data.containsKey("data")) {
                newData.put("data", data.get("data"));
            }
            if (data.containsKey("qrCodeData")) {
                newData.put("qrCodeData", data.get("qrCodeData"));
            }
            
            bluetoothController2.checkCard(newData);
            return;

        }
        else {
            CheckCardMode checkCardMode;
            try{
                // The mode is read before the audio plug check, so a mode of the wrong type is
                // reported as INPUT_INVALID even when no device is plugged in.
                checkCardMode = (CheckCardMode)data.get("checkCardMode");
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        
            if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
                onNoAudioDeviceDetected();
                return;
            }

            // Cleared first, so a mode not handled by the switch below does not keep the previous
            // value.
            this.checkCardMode = null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(commandPrefix);
            // Only SWIPE and INSERT add a mode byte after the prefix. SWIPE_OR_INSERT and every
            // other mode send the prefix alone. Any mode outside these three cases leaves
            // checkCardMode null.
            switch(checkCardMode) {
            case SWIPE_OR_INSERT:
                this.checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE:
                baos.write((byte) 0x02);
                this.checkCardMode = CheckCardMode.SWIPE;
                break;
            case INSERT:
                baos.write((byte) 0x01);
                this.checkCardMode = CheckCardMode.INSERT;
                break;
            default:
                break;
            }

            commandBuffer.clear();
            if (sendCommand((Packet) new DataPacket((byte) 0x7A, baos.toByteArray())) == false) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }
    
    /**
     * Starts a card swipe.
     * 
     * - Refers to `checkCard` method for more functions.
     */
    public void startSwipe() {
        DebugLog.log("[BBDeviceController] [startSwipe]");

        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.startSwipe();
            return;
        }
        else if (bleConnected) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            // Over Bluetooth, a swipe is a checkCard call with the SWIPE mode only.
            data.put("checkCardMode", com.bbpos.bbdevice001.BluetoothController.BleCheckCardMode.SWIPE);
            bluetoothController2.checkCard(data);
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        commandBuffer.clear();
        if (sendCommand((Packet) new DataPacket((byte) 0xFA, new byte[] { commandPrefix })) == false) {
            onError(Error.DEVICE_BUSY, "");
        }
    }
    
    /**
     * Cancels the check card operation.
     */
    public void cancelCheckCard() {
        DebugLog.log("[BBDeviceController] [cancelCheckCard]");

        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.cancelCheckCard();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.cancelCheckCard();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        commandBuffer.clear();
        // This command is sent with no payload, not even the commandPrefix.
        if (sendCommand((Packet) new DataPacket((byte) 0x7E, null)) == false) {
            onError(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * Starts a PIN entry by the card reader.
     * Not available over the audio channel.
     *      
     * @param data a `Hashtable` that may hold the keys "randomNumber", "pinEntryTimeout" and "pan".
     */
    public void startPinEntry(Hashtable<String, Object> data) {
    	DebugLog.log("[BBDeviceController] [startPinEntry] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            // Refused over audio before any routing, so the audio controller is never called for
            // PIN entry.
            onError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
            return;
        }
        else if (bleConnected) {
            // Only randomNumber, pinEntryTimeout and pan are passed on to the Bluetooth
            // controller.
            Hashtable<String, Object> newData = new Hashtable<String, Object>();
            if (data.containsKey("randomNumber")) {
                newData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("pinEntryTimeout")) {
                newData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
            }
            if (data.containsKey("pan")) {
                newData.put("pan", data.get("pan"));
            }
            
            bluetoothController2.startPinEntry(newData);
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        commandBuffer.clear();
        if(data.containsKey("pan")) {
            String pan = "";
            try {
                Object panObject = data.get("pan");
                if(panObject != null) {
                    // The PAN is sent TLV-encoded under tag DF03. An encoding result of null, or
                    // any exception, is reported as INPUT_INVALID.
                    String panString = BluetoothUtil.encodeTlv(panObject, "DF03");
                    if(panString == null) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    pan += panString;
                }
            }
            catch(Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            byte[] bb = BluetoothUtil.hexToByteArray(pan);
            // command prefix followed by the PAN data
            byte[] packet = new byte[bb.length+1];
            // Example: a 6-byte encoded PAN gives a 7-byte payload, with commandPrefix at index 0
            // and the PAN at indexes 1 to 6.
            System.arraycopy(bb, 0, packet, 1, bb.length);
            packet[0] = commandPrefix;
            if(sendCommand((Packet) new DataPacket((byte) 0x70, packet)) == false) {
                onError(Error.DEVICE_BUSY, "");
            }
        } else {
            if (sendCommand((Packet) new DataPacket((byte) 0x70, new byte[] { commandPrefix })) == false) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////
}
