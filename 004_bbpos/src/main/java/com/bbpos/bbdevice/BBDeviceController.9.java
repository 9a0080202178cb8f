package com.bbpos.bbdevice;

import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice001.BluetoothController;
import java.util.Hashtable;

/**
 * Controller used to handle communication with the device and send commands to it.
 */
public class BBDeviceController {
    /**
     * Represent check card mode option used for EMV transactions.
     */
    public enum CheckCardMode {
        /** Support contact and magnetic stripe card */
        SWIPE_OR_INSERT,
        /** Support magnetic stripe mode only */
        SWIPE,
        /** Support contact mode only */
        INSERT,
        /** Support contactless mode only */
        TAP,
        /** Support both magnetic or contactless mode */
        SWIPE_OR_TAP,
        /** Support both contact or contactless mode */
        INSERT_OR_TAP,
        /** Support mag, contact, or contactless mode */
        SWIPE_OR_INSERT_OR_TAP,
        /** Support manual PAN entry mode */
        MANUAL_PAN_ENTRY,
        /** Support QR code */
        QR_CODE,
    }

    /**
     * Represent transaction type option used for EMV transactions.
     */
    public enum TransactionType {
        /** Goods purchase transaction */
        GOODS,
        /** Services purchase transaction */
        SERVICES,
        /** Cash back transaction */
        CASHBACK,
        /** Balance inquiry transaction */
        INQUIRY,
        /** Transfer transaction */
        TRANSFER,
        /** Payment transaction */
        PAYMENT,
        /** Refund transaction */
        REFUND,
        /** Cash transaction */
        CASH,
        /** Void transaction */
        VOID,
        /** Reversal transaction */
        REVERSAL,
    }

    /**
     * Represent currency character used for EMV transactions.
     */
    public enum CurrencyCharacter {
        /** Alphabet character */
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        /** Rupee symbol */
        RUPEE,
        /** Yen symbol. */
        YEN,
        /** Pound sterling symbol */
        POUND,
        /** Euro symbol */
        EURO,
        /** Won symbol */
        WON,
        /** Dirham symbol */
        DIRHAM,
        /** Riyal symbol */
        RIYAL,
        /** Second riyal symbol */
        RIYAL_2,
        /** Dollar symbol */
        DOLLAR,
        /** SPACE character */
        SPACE,
        /** Slash and dot character */
        SLASH_AND_DOT,
        /** Dot character */
        DOT,
        /** Yuan symbol */
        YUAN,
        /** New Shekel symbol */
        NEW_SHEKEL,
    }

    /**
     * Represent EMV transaction option used for EMV transaction.
     */
    public enum EmvOption {
        /** Normal EMV transaction. */
        START,
        /** EMV transaction forced to be processed online. */
        START_WITH_FORCE_ONLINE
    }

    /**
     * Represent optional prompt modes for calling method
     * {@link BBDeviceController#displayPrompt(Hashtable data)}.
     */
    public enum DisplayPromptOption {
        /** The prompt is only displayed. */
        DISPLAY_ONLY,
        /** The prompt is displayed with confirm buttons. */
        DISPLAY_WITH_CONFIRM_BUTTONS,
        /** The prompt will be displayed until it is cancelled by {@link BBDeviceController#cancelDisplayPrompt()}. */
        DISPLAY_ONLY_WITHOUT_TIMEOUT
    }

    enum ConnectionType {
        NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB,
    }

    BluetoothSession btSession;
    CommandState commandState;
    /**
     * -1 marks that no application count is known yet.
     */
    private static int appCount = -1;
    /**
     * This is the mode checked together with the audio plug state on the non-audio, non-BLE paths.
     * It is separate from getConnectionType().
     */
    private static ConnectionType connectionMode;
    private static AudioDetectionReceiver bluetoothReceiver;

    /**
     * These fields are static, so the connection state and controllers are shared by every
     * BBDeviceController instance.
     */
    static boolean bleConnected = false;                 // whether a BLE device is connected

    static BluetoothController bluetoothController2 = null;

    static AudioController audioController = null;

    // Stores the EMV parameters and starts the secure channel reset before the second step.
    void startEmvSpoc(Hashtable<String, Object> tags) {
        log("[BBDeviceController] [startEmvSPoC]");

        // No connection at all is reported as an uninitialised link, before the busy check.
        if (getConnectionType() == ConnectionType.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        } else if (btSession.getCommandBuffer() != null) {
            reportError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: startEmv *****");
            return;
        }

        // The tags are kept so that startEmvSpocStep2 can read them back through
        // getCommandBuffer() once the secure channel reset has run.
        btSession.setPendingCommand(tags);
        toSPoCFunctionSecureChannelReset();
    }

    // Converts the stored EMV parameters and sends them to the BLE controller.
    void startEmvSpocStep2() {
        log("[BBDeviceController] [startEmvSPoC_Step2]");

        // The second step only runs over BLE and needs the tags stored by startEmvSpoc. Without
        // either, it stops with UNKNOWN.
        if (!bleConnected) {
            onError(Error.UNKNOWN, "Invalid startEmv (1)");
            return;
        }

        if (btSession.getCommandBuffer() == null) {
            onError(Error.UNKNOWN, "Invalid startEmv (2)");
            return;
        }

        Hashtable<String, Object> tags = btSession.getCommandBuffer();

        // The command type is set before the tags are validated, so it is already START_EMV when
        // an input error returns early.
        commandState.setCommandType(CommandState.CommandType.START_EMV);

        // A fresh map is built, so only the keys copied below reach the BLE controller. Every
        // other caller key is dropped, and the caller's table is not changed.
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        EmvOption emvOption;

        // emvOption may be absent, an EmvOption, or one of the strings "", "START" or
        // "START_WITH_FORCE_ONLINE". Absent or empty means START, and any other value or type
        // aborts the whole start with INPUT_INVALID.
        if (tags.get("emvOption") == null) {
            emvOption = EmvOption.START;
        } else if (tags.get("emvOption") instanceof EmvOption) {
            emvOption = (EmvOption) tags.get("emvOption");
        } else if (tags.get("emvOption") instanceof String) {
            if (tags.get("emvOption").equals("") || tags.get("emvOption").equals("START")) {
                emvOption = EmvOption.START;
            } else if (tags.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                emvOption = EmvOption.START_WITH_FORCE_ONLINE;
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        switch (emvOption) {
            case START: {
                map.put("emvOption", BluetoothController.BleEmvOption.START);
                break;
            }
            case START_WITH_FORCE_ONLINE: {
                map.put("emvOption", BluetoothController.BleEmvOption.START_WITH_FORCE_ONLINE);
                break;
            }
            // Any EmvOption constant without a BLE counterpart here fails with INPUT_INVALID.
            default: {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }

        // Optional keys are copied only when present. Because Hashtable holds no null values, a
        // copied entry is never null, and an absent key stays absent for the BLE controller.
        if (tags.containsKey("orderID")) {
            map.put("orderID", tags.get("orderID"));
        }
        if (tags.containsKey("randomNumber")) {
            map.put("randomNumber", tags.get("randomNumber"));
        }
        if (tags.containsKey("epbRandomNumber")) {
            map.put("epbRandomNumber", tags.get("epbRandomNumber"));
        }
        if (tags.containsKey("checkCardTimeout")) {
            map.put("checkCardTimeout", tags.get("checkCardTimeout"));
        }
        if (tags.containsKey("pinEntryTimeout")) {
            map.put("pinEntryTimeout", tags.get("pinEntryTimeout"));
        }
        if (tags.containsKey("selectApplicationTimeout")) {
            map.put("selectApplicationTimeout", tags.get("selectApplicationTimeout"));
        }
        if (tags.containsKey("setAmountTimeout")) {
            map.put("setAmountTimeout", tags.get("setAmountTimeout"));
        }
        if (tags.containsKey("onlineProcessTimeout")) {
            map.put("onlineProcessTimeout", tags.get("onlineProcessTimeout"));
        }
        if (tags.containsKey("finalConfirmTimeout")) {
            map.put("finalConfirmTimeout", tags.get("finalConfirmTimeout"));
        }
        if (tags.containsKey("amount")) {
            map.put("amount", tags.get("amount"));
        }
        if (tags.containsKey("cashbackAmount")) {
            map.put("cashbackAmount", tags.get("cashbackAmount"));
        }
        if (tags.containsKey("currencyCode")) {
            map.put("currencyCode", tags.get("currencyCode"));
        }
        // currencyCharacters must be a CurrencyCharacter array. Any other type aborts the whole
        // start, even if every other key is valid.
        if (tags.containsKey("currencyCharacters")) {
            Object obj = tags.get("currencyCharacters");
            if (obj instanceof CurrencyCharacter[]) {
                Object mapValue = BluetoothUtil.encodeCurrencyCharacters((CurrencyCharacter[]) obj);
                map.put("currencyCharacters", mapValue);
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }
        if (tags.containsKey("encPinKey")) {
            map.put("encPinKey", tags.get("encPinKey"));
        }
        if (tags.containsKey("encDataKey")) {
            map.put("encDataKey", tags.get("encDataKey"));
        }
        if (tags.containsKey("encMacKey")) {
            map.put("encMacKey", tags.get("encMacKey"));
        }
        if (tags.containsKey("transactionType")) {
            TransactionType tempTransType = null;
            // A value of the wrong type throws ClassCastException here and is reported as
            // INPUT_INVALID.
            try {
                tempTransType = (TransactionType) tags.get("transactionType");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            BluetoothController.BleTransactionType mapValue = BluetoothUtil.toBleTransactionType(tempTransType);
            // A transaction type with no BLE mapping is rejected instead of being sent without a
            // type.
            if (mapValue == null) {
                onError(Error.INPUT_INVALID, "");
                return;
            } else {
                map.put("transactionType", mapValue);
            }
        }
        if (tags.containsKey("terminalTime")) {
            map.put("terminalTime", tags.get("terminalTime"));
        }
        if (tags.containsKey("checkCardMode")) {
            CheckCardMode tempCheckCardMode = null;
            // A value of the wrong type throws ClassCastException here and is reported as
            // INPUT_INVALID.
            try {
                tempCheckCardMode = (CheckCardMode) tags.get("checkCardMode");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            BluetoothController.BleCheckCardMode mapValue = BluetoothUtil.toBleCheckCardMode(tempCheckCardMode);
            // A check card mode with no BLE mapping is rejected instead of being sent without a
            // mode.
            if (mapValue == null) {
                onError(Error.INPUT_INVALID, "");
                return;
            } else {
                map.put("checkCardMode", mapValue);
            }
        } else {
            // Without a checkCardMode key, the device is started in contact-only mode.
            map.put("checkCardMode", BluetoothController.BleCheckCardMode.INSERT);
        }
        if (tags.containsKey("enableDisplayText")) {
            map.put("enableDisplayText", tags.get("enableDisplayText"));
        }
        if (tags.containsKey("systemRef")) {
            map.put("systemRef", tags.get("systemRef"));
        }
        if (tags.containsKey("transactionNo")) {
            map.put("transactionNo", tags.get("transactionNo"));
        }
        if (tags.containsKey("transactionDate")) {
            map.put("transactionDate", tags.get("transactionDate"));
        }
        if (tags.containsKey("voidType")) {
            map.put("voidType", tags.get("voidType"));
        }
        if (tags.containsKey("authCode")) {
            map.put("authCode", tags.get("authCode"));
        }
        if (tags.containsKey("data")) {
            map.put("data", tags.get("data"));
        }
        if (tags.containsKey("agnosInitTransactionParameter")) {
            map.put("agnosInitTransactionParameter", tags.get("agnosInitTransactionParameter"));
        }
        if (tags.containsKey("disableQuickChip")) {
            map.put("disableQuickChip", tags.get("disableQuickChip"));
        }
        if (tags.containsKey("currencyExponent")) {
            map.put("currencyExponent", tags.get("currencyExponent"));
        }
        if (tags.containsKey("qrCodeData")) {
            map.put("qrCodeData", tags.get("qrCodeData"));
        }

        // Only the translated map is sent. The BLE-specific enums have replaced the public ones
        // for emvOption, transactionType and checkCardMode.
        bluetoothController2.startEmv(map);
    }

    /**
     * Select the EMV application from the applications found on the card.
     * @param index Index of the application to be selected from the application list, starting from 0.
     */
    public void selectApplication(int index) {
        DebugLog.debug("[BBDeviceController] [selectApplication] index : " + index);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.selectApplication(index);
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.selectApplication(index);
        }
        // other connections
        else {
            // When the stored mode is audio but the jack reports nothing plugged in, the user is
            // told no device was found instead of a command being sent.
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // appCount starts at -1, so until it holds a real count every index fails this check.
            // Valid indexes run from 0 to appCount - 1.
            if (index >= 0 && index < appCount) {
                byte[] data = new byte[1];
                // The device reserves value 0 of command 6 for cancelling, so a zero-based index
                // is sent shifted up by one. For example, index 0 goes out as byte 1 and index 2
                // as byte 3.
                data[0] = (byte) (0xFF & (index + 1));
                // select application command
                if (!sendCommand(new DataPacket((byte) 6, data))) {
                    onError(Error.DEVICE_BUSY, "");
                }
            } else {
                // An out-of-range index both reports INPUT_OUT_OF_RANGE and cancels the selection,
                // so the device is not left waiting for a choice.
                onError(Error.INPUT_OUT_OF_RANGE, "");
                cancelSelectApplication();
            }
        }
    }

    /**
     * Cancel the selection of the EMV application.
     */
    public void cancelSelectApplication() {
        DebugLog.debug("[BBDeviceController] [cancelSelectApplication]");

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.cancelSelectApplication();
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.cancelSelectApplication();
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            byte[] data = new byte[1];
            // Value 0 of command 6 is the cancel code that selectApplication avoids by adding one
            // to every index.
            data[0] = (byte) 0x00;
            // select application command with index 0 cancels the selection
            if (!sendCommand(new DataPacket((byte) 6, data))) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Provide the server connection status
     * @param isConnected boolean stating whether the connection to server is established.
     */
    void sendServerConnectivity(boolean isConnected) {
        DebugLog.debug("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);
        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendServerConnectivity(isConnected);
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
           // Over BLE the connectivity status is not forwarded, and the call returns without any
           // callback.
           return;
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // The encoding is inverted: 0 means the server is reachable and 1 means it is not.
            byte data = 0x00;
            if (!isConnected) {
                data = (byte) 0x01;
            }
            // server connectivity command
            if (!sendCommand(new DataPacket((byte) 12, new byte[]{data}))) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Send the online process result returned from the server back to the device.
     * @param tlv A hex string containing the TLV data returned from the server, or null.
     */
    public void sendOnlineProcessResult(String tlv) {
        DebugLog.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);
        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendOnlineProcessResult(tlv);
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendOnlineProcessResult(tlv);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // online process result command
            if (tlv != null) {
                // The hex string is checked before conversion, so malformed input is reported
                // without sending anything. A null tlv still sends command 18, but with no
                // payload.
                if (BluetoothUtil.isValidHex(tlv)) {
                    byte[] value = ControllerHolder.hexToBytes(tlv);
                    if (!sendCommand(new DataPacket((byte) 18, value))) {
                        onError(Error.DEVICE_BUSY, "");
                    }
                } else {
                    onError(Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
            } else {
                if (!sendCommand(new DataPacket((byte) 18, null))) {
                    onError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    /**
     * Send terminal time.
     * terminalTime must hold 12 decimal digits; each pair of digits is sent as one byte.
     * @param terminalTime string containing the terminal time.
     */
    public void sendTerminalTime(String terminalTime) {
        DebugLog.debug("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendTerminalTime(terminalTime);
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendTerminalTime(terminalTime);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // The value must be exactly 12 characters long, giving the six-byte payload built
            // below.
            if (terminalTime.length() != 12) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            byte[] value;
            try {
                value = new byte[terminalTime.length() / 2];

                // Each pair of characters is parsed as a decimal number and stored in one byte.
                // For example, "123456789012" becomes the six bytes 12, 34, 56, 78, 90, 12. A pair
                // that is not a number throws, and that is reported as INPUT_INVALID_FORMAT below.
                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    value[i / 2] = (byte) (0xFF & Integer.parseInt(terminalTime.substring(i, i + 2)));
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            // terminal time command
            if (!sendCommand(new DataPacket((byte) -128, value))) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Deliver the user's final confirm result to the device.
     * @param isConfirmed Boolean indicating the user's confirmation of the final amount.
     */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        DebugLog.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendFinalConfirmResult(isConfirmed);
            return;
        }

        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendFinalConfirmResult(isConfirmed);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // final confirm result command
            boolean commandSent = false;
            // The device expects 0 for confirmed and 1 for declined, the opposite of the boolean's
            // usual numeric reading.
            if (isConfirmed) {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{0}));
            } else {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{1}));
            }

            if (!commandSent) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Deliver the user's final confirm result to the device.
     *
     * @param isConfirmed Boolean indicating the user's confirmation of the final amount.
     * @param tlv Additional TLV data, passed on in audio and BLE mode.
     */
    public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
        DebugLog.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + tlv);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendFinalConfirmResult(isConfirmed, tlv);
            return;
        }

        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendFinalConfirmResult(isConfirmed, tlv);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // final confirm result command
            boolean commandSent = false;
            // On this path only the one-byte result goes out, with the same 0/1 encoding as the
            // single-argument overload. The tlv argument is forwarded only by the audio and BLE
            // controllers.
            if (isConfirmed) {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{0}));
            } else {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{1}));
            }

            if (!commandSent) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

   /**
    * Start print. Only available over BLE.
    * @param numOfReceipt int specifying the number of expected receipt.
    * @param reprintOrPrintNextTimeout int passed to the device as the reprint timeout.
    */
    public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
        DebugLog.debug("[BBDeviceController] [startPrint] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);

        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "startPrint is not available in audio channel");
            return;
        }

        else if (bleConnected) {
            Hashtable<String, Object> map = new Hashtable<String, Object>();
            map.put("numOfReceipt", numOfReceipt);
            // The second argument travels under the key "reprintTimeout".
            map.put("reprintTimeout", reprintOrPrintNextTimeout);
            bluetoothController2.startPrintWithOptions(map);
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
            return;
        }
    }

    /**
     * Send data to be printed. Only available over BLE.
     * @param data Byte array specifying content to be printed.
     */
    public void sendPrintData(byte[] data) {
        DebugLog.debug("[BBDeviceController] [sendPrintData] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
        }

        else if (bleConnected) {
            bluetoothController2.sendPrintData(data);
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
            return;
        }
    }

    /**
     * Display a prompt on the device. Only available over BLE.
     * @param data Hashtable with the prompt parameters; its "option" entry may hold a {@link DisplayPromptOption}.
     */
    public void displayPrompt(Hashtable<String, Object> data) {
        DebugLog.debug("[BBDeviceController] [displayPrompt] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
        }
        else {
            DisplayPromptOption option = null;
            // A non-null option of another type throws ClassCastException and is reported as
            // INPUT_INVALID. This check runs before the BLE test.
            try {
                option = (DisplayPromptOption) data.get("option");
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID, "Invalid option");
                return;
            }

            if (bleConnected) {

                if (option != null) {
                    // The encoded value replaces the enum in the caller's own table. After this
                    // call the table no longer holds the DisplayPromptOption it was given.
                    data.put("option", BluetoothUtil.encodeDisplayPromptOption(option));
                }

                bluetoothController2.displayPrompt(data);
            }

            else {
                onError(Error.CMD_NOT_AVAILABLE, "");
            }
        }
    }

    /**
     * Cancel custom display prompt.
     */
    public void cancelDisplayPrompt() {
        DebugLog.debug("[BBDeviceController] [cancelDisplayPrompt]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "cancelDisplayPrompt is not available in audio channel");
        }

        else if (bleConnected) {
            bluetoothController2.cancelDisplayPrompt();
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * Enable account selection. Only available over BLE.
     * @param data Hashtable with the account selection parameters.
     */
    public void enableAccountSelection(Hashtable<String, Object> data) {
        DebugLog.debug("[BBDeviceController] [enableAccountSelection] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
        }

        else if (bleConnected) {
            bluetoothController2.enableAccountSelection(data);
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * Disable account selection.
     */
    public void disableAccountSelection() {
        DebugLog.debug("[BBDeviceController] [disableAccountSelection]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
        }

        else if (bleConnected) {
            bluetoothController2.disableAccountSelection();
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }
}
