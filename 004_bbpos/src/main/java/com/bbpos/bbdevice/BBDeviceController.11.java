package com.bbpos.bbdevice;

import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice001.BluetoothController;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * <p>
 * BBDeviceController allows the applications to communicate with a BBPOS device.
 * </p>
 */
public class BBDeviceController
{
    /**
     * Enumerates all encryption methods.
     */
    public enum EncryptionMethod 
    {
        TDES_ECB,
        TDES_CBC,
        AES_ECB,
        AES_CBC,
        MAC_ANSI_X9_9,
        MAC_ANSI_X9_19,
        MAC_METHOD_1,
        MAC_METHOD_2,
    }

    /**
     * Enumerates all encryption key sources.
     */
    public enum EncryptionKeySource 
    {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER,
        BY_DEVICE_8_BYTES_RANDOM_NUMBER,
        BOTH,
        BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY,
        STORED_IN_DEVICE_16_BYTES_KEY,
    }

    /**
     * Enumerates the key usages of the encryption keys.
     */
    public enum EncryptionKeyUsage 
    {
        TEK,
        TAK,
        TPK,
    }

    /**
     * Enumerates the padding methods of the encrypted data.
     */
    public enum EncryptionPaddingMethod 
    {
        ZERO_PADDING,
        PKCS7,
    }

    enum ConnectionType 
    {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB,
    }

    /**
     * Written as the first payload byte of every command built in this class except the APDU
     * packet.
     */
    static byte commandPrefix;
    private static CommandChannel commandBuffer;
    private static AudioDetectionReceiver bluetoothReceiver;
    static BluetoothController bluetoothController2 = null;
    static AudioController audioController = null;
    static boolean bleConnected = false;
    private static ConnectionType connectionMode;
    private static byte[] encryptionData;
    /**
     * Shared by the CAPK update and the encrypt-data transfers. Both reset it to 0 before their
     * first chunk, so only one chunked transfer can be in progress at a time.
     */
    private static int chunkIndex = 0;
    static boolean isSessionKeyInjecting = false;
    static boolean apduLengthOmitted = false;
    private static byte[] capkData;
    CommandState commandState;

    public void getCAPKDetail(String location)
    {
        DebugLog.debug("[BBDeviceController] [getCAPKDetail] location : " + location);

        // Checked before anything else, so a busy device leaves the pending command type
        // unchanged.
        if (commandState.isBusy())
        {
            onError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getCommandType() + " ***", true);
            return;
        }

        commandState.setCommandType(CommandState.CommandType.GET_CAPK_DETAIL);

        // Dispatch order: the audio controller comes first, then an open BLE link. The third
        // branch tests the stored connectionMode and not getConnectionType(). Only the remaining
        // case builds and sends the packet from here.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.getCAPKDetail(location);
        } else if (bleConnected)
        {
            bluetoothController2.getCAPKDetail(location);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            if (!BluetoothUtil.isValidHex(location))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            Hashtable params = new Hashtable<>();
            params.put("location", location);
            if (!BluetoothUtil.isValidParams(params))
            {
                onError(Error.INPUT_INVALID, "Invalid CAPK location");
                return;
            }

            String capkLocation = location;
            // An odd-length hex string gets a leading zero so it fills whole bytes with the same
            // value. For example, "ABC" becomes "0ABC", which is 2 bytes.
            if (capkLocation.length() % 2 != 0)
            {
                capkLocation = "0" + capkLocation;
            }
            // Tag, then the length in bytes (not hex digits) taken after padding, then the value.
            String tlvStr = "DF824A" + TlvDecoder.encodeLength(capkLocation.length() / 2) + capkLocation;

            if (!BluetoothUtil.isValidHex(tlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(commandPrefix);
            // The byte count is half the TLV string length. This holds only because every part was
            // padded to an even length.
            command.write(HexUtil.hexToBytes(tlvStr), 0, tlvStr.length() / 2);
            commandBuffer.clearBuffer();
            // A false return from sendCommand is reported as DEVICE_BUSY.
            if (!sendCommand(new DataPacket((byte)0x64, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void findCAPKLocation(Hashtable<String, String> data)
    {
        DebugLog.debug("[BBDeviceController] [findCAPKLocation] data : " + data);

        if (commandState.isBusy())
        {
            onError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getCommandType() + " ***", true);
            return;
        }

        commandState.setCommandType(CommandState.CommandType.FIND_CAPK_LOCATION);
        findCAPKLocationInternal(data);
    }

    public void findCAPKLocationInternal(Hashtable<String, String> data)
    {
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.findCAPKLocation(data);
        } else if (bleConnected)
        {
            bluetoothController2.findCAPKLocation(data);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            String rid = data.get("rid");
            String index = data.get("index");

            // Both keys are required. A missing one is rejected before the general parameter
            // check.
            if (rid == null || index == null)
            {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            if (!BluetoothUtil.isValidParams(data))
            {
                onError(Error.INPUT_INVALID, "Invalid input");
                return;
            }

            String tlvStr = "";
            String rid2 = "";

            if (index.length() % 2 != 0)
            {
                index = "0" + index;
            }
            // In this request the index TLV comes before the RID TLV, while updateCAPK puts RID
            // first.
            tlvStr += "9F22" + TlvDecoder.encodeLength(index.length() / 2) + index;

            rid2 = rid;
            if (rid2.length() % 2 != 0)
            {
                rid2 = "0" + rid2;
            }
            tlvStr += "DF824B" + TlvDecoder.encodeLength(rid2.length() / 2) + rid2;

            if (!BluetoothUtil.isValidHex(tlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(commandPrefix);
            byte[] hex = HexUtil.hexToBytes(tlvStr);
            command.write(hex, 0, tlvStr.length() / 2);
            commandBuffer.clearBuffer();
            if (!sendCommand(new DataPacket((byte)0x66, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void removeCAPK(Hashtable<String, String> data)
    {
        DebugLog.debug("[BBDeviceController] [removeCAPK] data : " + data);

        if (commandState.isBusy())
        {
            onError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getCommandType() + " ***", true);
            return;
        }

        commandState.setCommandType(CommandState.CommandType.REMOVE_CAPK);
        // Sends the same 0x66 request as findCAPKLocation. Only the REMOVE_CAPK command type set
        // above tells the two apart.
        findCAPKLocationInternal(data);
    }

    public void updateCAPK(CAPK capk)
    {
        DebugLog.debug("[BBDeviceController] [updateCAPK] CAPK : " + BluetoothUtil.capkToString(capk));

        if (commandState.isBusy())
        {
            onError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getCommandType() + " ***", true);
            return;
        }

        commandState.setCommandType(CommandState.CommandType.UPDATE_CAPK);
        updateCAPKInternal(capk);
    }

    public void updateCAPKInternal(CAPK capk)
    {
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.updateCapk(AudioTypeMapper.convert(capk));
        } else if (bleConnected)
        {
            bluetoothController2.updateCapk(BluetoothUtil.toCapkTlv(capk));
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            // The format is checked before the checksum, and both before any TLV is built. The
            // checksum comparison ignores case.
            if (BluetoothUtil.isCapkFormatValid(capk) == false)
            {
                onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
                return;
            }
            if (BluetoothUtil.computeChecksum(capk).equalsIgnoreCase(capk.checksum) == false)
            {
                onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
                return;
            }

            String capkTlvStr = "";
            String unusedTlvStr = "";

            // The TLVs are appended in a fixed order: location, RID, index, exponent, size,
            // modulus, checksum.
            String capkLocation = capk.location;
            if (capkLocation.length() % 2 != 0)
            {
                capkLocation = "0" + capkLocation;
            }
            capkTlvStr += "DF824A" + TlvDecoder.encodeLength(capkLocation.length() / 2) + capkLocation;

            String rid = capk.rid;
            if (rid.length() % 2 != 0)
            {
                rid = "0" + rid;
            }
            capkTlvStr += "DF824B" + TlvDecoder.encodeLength(rid.length() / 2) + rid;

            String index = capk.index;
            if (index.length() % 2 != 0)
            {
                index = "0" + index;
            }
            capkTlvStr += "9F22" + TlvDecoder.encodeLength(index.length() / 2) + index;

            String exponent = capk.exponent;
            if (exponent.length() % 2 != 0)
            {
                exponent = "0" + exponent;
            }
            capkTlvStr += "DF824D" + TlvDecoder.encodeLength(exponent.length() / 2) + exponent;

            String size = capk.size;
            if (size.length() % 2 != 0)
            {
                size = "0" + size;
            }
            capkTlvStr += "DF8250" + TlvDecoder.encodeLength(size.length() / 2) + size;

            String modulus = capk.modulus;
            if (modulus.length() % 2 != 0)
            {
                modulus = "0" + modulus;
            }
            capkTlvStr += "DF824E" + TlvDecoder.encodeLength(modulus.length() / 2) + modulus;

            String checksum = capk.checksum;
            if (checksum.length() % 2 != 0)
            {
                checksum = "0" + checksum;
            }
            capkTlvStr += "DF824F" + TlvDecoder.encodeLength(checksum.length() / 2) + checksum;

            if (!BluetoothUtil.isValidHex(capkTlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            // The whole CAPK TLV is kept in capkData and sent in chunks, starting from chunk 0.
            capkData = HexUtil.hexToBytes(capkTlvStr);
            chunkIndex = 0;

            sendNextUpdateChunk();
        }
    }

    /**
     * Unlike the CAPK methods, this method neither checks nor sets commandState.
     */
    public void getEmvReportList()
    {
        DebugLog.debug("[BBDeviceController] [getEmvReportList]");

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.getEmvReportList();
        } else if (bleConnected)
        {
            bluetoothController2.getEmvReportList();
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clearBuffer();
            if (!sendCommand(new DataPacket((byte)0x6A, new byte[] {commandPrefix})))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void getEmvReport(String applicationIndex)
    {
        DebugLog.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.getEmvReport(applicationIndex);
        } else if (bleConnected)
        {
            bluetoothController2.getEmvReport(applicationIndex);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            // For example, "1" becomes "01", so DF24 carries a 1-byte value.
            String appIndex = applicationIndex;
            if (appIndex.length() % 2 != 0)
            {
                appIndex = "0" + appIndex;
            }
            String tlvStr = "DF24" + TlvDecoder.encodeLength(appIndex.length() / 2) + appIndex;

            if (!BluetoothUtil.isValidHex(tlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(commandPrefix);
            command.write(HexUtil.hexToBytes(tlvStr), 0, tlvStr.length() / 2);
            commandBuffer.clearBuffer();
            if (!sendCommand(new DataPacket((byte)0x6C, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void encryptPin(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [encryptPin] data keys : " + data.keySet());

        // Only the audio and BLE paths can encrypt a PIN. Every other case, including unplugged
        // audio, gets CMD_NOT_AVAILABLE.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.encryptPin(data);
        } else if (bleConnected)
        {
            bluetoothController2.encryptPin(data);
        } else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void encryptDataWithSettings(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [encryptDataWithSettings] data keys : " + data.keySet());

        // The audio and BLE branches replace the enum values in the caller's table with their
        // converted forms. A value of the wrong type fails the cast, and that is reported as
        // INPUT_INVALID.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            try {
                if (data.containsKey("encryptionMethod"))
                {
                    data.put("encryptionMethod", AudioTypeMapper.convert((EncryptionMethod) data.get("encryptionMethod")));
                }
                if (data.containsKey("encryptionKeySource"))
                {
                    data.put("encryptionKeySource", AudioTypeMapper.convert((EncryptionKeySource) data.get("encryptionKeySource")));
                }
                if (data.containsKey("encryptionPaddingMethod"))
                {
                    data.put("encryptionPaddingMethod", AudioTypeMapper.convert((EncryptionPaddingMethod) data.get("encryptionPaddingMethod")));
                }
                if (data.containsKey("keyUsage"))
                {
                    data.put("keyUsage", AudioTypeMapper.convert((EncryptionKeyUsage) data.get("keyUsage")));
                }
                audioController.encryptDataWithSettings(data);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
        } else if (bleConnected)
        {
            try {
                if (data.containsKey("encryptionMethod"))
                {
                    data.put("encryptionMethod", BluetoothUtil.toProtocolValue((EncryptionMethod) data.get("encryptionMethod")));
                }
                if (data.containsKey("encryptionKeySource"))
                {
                    data.put("encryptionKeySource", BluetoothUtil.toProtocolValue((EncryptionKeySource) data.get("encryptionKeySource")));
                }
                if (data.containsKey("encryptionPaddingMethod"))
                {
                    data.put("encryptionPaddingMethod", BluetoothUtil.toProtocolValue((EncryptionPaddingMethod) data.get("encryptionPaddingMethod")));
                }
                if (data.containsKey("keyUsage"))
                {
                    data.put("keyUsage", BluetoothUtil.toProtocolValue((EncryptionKeyUsage) data.get("keyUsage")));
                }
                bluetoothController2.encryptDataWithSettings(data);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clearBuffer();

            if (!data.containsKey("data"))
            {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            String plainData;
            try {
                plainData = (String) data.get("data");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            // data is sent in 8-byte blocks
            if (plainData.length() % 16 != 0)
            {
                // For example, 20 hex characters (10 bytes) end here, while 32 characters (two
                // 8-byte blocks) pass.
                onError(Error.INPUT_INVALID, "");
                return;
            }

            if (!BluetoothUtil.isValidHex(plainData))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            // Kept in a static field and sent from chunk 0. This uses the same chunkIndex as the
            // CAPK update.
            encryptionData = HexUtil.hexToBytes(plainData);
            chunkIndex = 0;

            sendNextEncryptDataChunk();
        }
    }

    public void injectSessionKey(Hashtable<String, String> data)
    {
        DebugLog.debug("[BBDeviceController] [injectSessionKey] data keys : " + data.keySet());

        // Audio is refused outright. Each branch returns, so neither request form below runs.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            onError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
            return;
        } else if (bleConnected)
        {
            bluetoothController2.injectSessionKey(data);
            return;
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
            return;
        }

        // There are two request forms. A non-empty "data" value takes precedence and is sent as a
        // TLV in packet 0xA2. Otherwise index, encSK and kcv must all be non-empty, and they go in
        // packet 0x90.
        String sessionKeyData = data.get("data");
        String keyIndex = data.get("index");
        String encryptedSessionKey = data.get("encSK");
        String keyCheckValue = data.get("kcv");

        if (sessionKeyData != null && !sessionKeyData.equals(""))
        {
            commandBuffer.clearBuffer();

            String tlvStr = "";
            String dataTlv = "";
            Object dataObject = data.get("data");
            if (dataObject != null)
            {
                dataTlv = BluetoothUtil.encodeTlv(dataObject, "DF827D");
                // A null result means encodeTlv could not encode the value.
                if (dataTlv == null)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                tlvStr = tlvStr + dataTlv;
            }
            // The command TLV is built from tlvStr followed by dataTlv.
            String commandTlv = tlvStr + dataTlv;

            if (!BluetoothUtil.isValidHex(commandTlv))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            byte[] hex = HexUtil.hexToBytes(commandTlv);
            command.write(commandPrefix);
            command.write(hex, 0, hex.length);
            if (!sendCommand(new DataPacket((byte)0xA2, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            } else {
                // The flag is set only after sendCommand has accepted the packet.
                isSessionKeyInjecting = true;
            }
            return;
        }

        if (keyIndex != null && encryptedSessionKey != null && keyCheckValue != null
                && !keyIndex.equals("") && !encryptedSessionKey.equals("") && !keyCheckValue.equals(""))
        {
            int i = 0;
            int keyIndexValue;
            try {
                keyIndexValue = Integer.parseInt(keyIndex);
                // The index is parsed as a decimal number and must be 0 to 4 inclusive. A
                // non-number throws and is reported the same way.
                if (keyIndexValue < 0 || keyIndexValue > 4)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            byte[] sessionKeyBytes;
            try {
                sessionKeyBytes = HexUtil.hexToBytes(encryptedSessionKey);
                // The encrypted session key must be 8 or 16 bytes, and the check value exactly 3.
                // Any exception from parsing is reported as INPUT_INVALID.
                if (sessionKeyBytes.length != 16 && sessionKeyBytes.length != 8)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            byte[] kcvBytes;
            try {
                kcvBytes = HexUtil.hexToBytes(keyCheckValue);
                if (kcvBytes.length != 3)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            commandBuffer.clearBuffer();

            // For a 16-byte key the length byte is 1 + 16 + 3 = 20 (0x14); for an 8-byte key it is
            // 12 (0x0C).
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            // header followed by the length of key index, session key and check value
            byte[] header = HexUtil.hexToBytes("A8000101" + HexUtil.byteToHex((byte)(1 + sessionKeyBytes.length + kcvBytes.length)));
            command.write(commandPrefix);
            command.write(header, 0, header.length);
            // write(int) keeps only the low 8 bits, and the range 0 to 4 fits in one byte.
            command.write(keyIndexValue);
            command.write(sessionKeyBytes, 0, sessionKeyBytes.length);
            command.write(kcvBytes, 0, kcvBytes.length);
            if (!sendCommand(new DataPacket((byte)0x90, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            } else {
                isSessionKeyInjecting = true;
            }
            return;
        }

        // Reached when "data" is empty and any of index, encSK or kcv is missing or empty.
        onError(Error.INPUT_INVALID, "");
    }

    public void powerOnIcc(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [powerOnIcc]");

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            // The audio call takes no options, so data is used only on BLE.
            audioController.powerOnIcc();
        } else if (bleConnected)
        {
            bluetoothController2.powerOnIcc(data);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clearBuffer();
            if (!sendCommand(new DataPacket((byte)0x26, new byte[] {commandPrefix})))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void powerOffIcc()
    {
        DebugLog.debug("[BBDeviceController] [powerOffIcc]");

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.powerOffIcc();
        } else if (bleConnected)
        {
            bluetoothController2.powerOffIcc();
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clearBuffer();
            if (!sendCommand(new DataPacket((byte)0x28, new byte[] {commandPrefix})))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendApdu(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [sendApdu] data : " + data);

        // On audio, apduLength may be a decimal String or an Integer. Without it the APDU is sent
        // with no length, and an apdu that is not a String is rejected.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            if (data.containsKey("apdu"))
            {
                if (data.get("apdu") instanceof String)
                {
                    String apdu = (String) data.get("apdu");
                    if (data.containsKey("apduLength"))
                    {
                        if (data.get("apduLength") instanceof String)
                        {
                            try {
                                audioController.sendApdu(apdu, Integer.parseInt((String) data.get("apduLength")));
                            } catch (Exception e) {
                                onError(Error.INPUT_INVALID, "");
                            }
                        } else if (data.get("apduLength") instanceof Integer)
                        {
                            audioController.sendApdu(apdu, (Integer) data.get("apduLength"));
                        } else {
                            onError(Error.INPUT_INVALID, "");
                        }
                    } else {
                        audioController.sendApduWithoutLength(apdu);
                    }
                } else {
                    onError(Error.INPUT_INVALID, "");
                }
            } else {
                onError(Error.INPUT_INVALID, "");
            }
            return;
        } else if (bleConnected)
        {
            bluetoothController2.sendApdu(data);
            return;
        }

        // Unlike the other commands, this path has no unplugged-audio check.
        String tlvStr = "";
        int apduLength = 0;

        if (data.containsKey("apdu") && data.get("apdu") instanceof String)
        {
            String apdu = (String) data.get("apdu");
            if (data.containsKey("apduLength"))
            {
                if (data.get("apduLength") instanceof String)
                {
                    try {
                        apduLength = Integer.parseInt((String) data.get("apduLength"));
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    if (!(data.get("apduLength") instanceof Integer))
                    {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    apduLength = (Integer) data.get("apduLength");
                }
            }

            // An empty APDU or a non-hex string is rejected here.
            if (apdu.length() != 0 && BluetoothUtil.isValidHex(apdu))
            {
                if (data.containsKey("apduLength"))
                {
                    // Records whether the caller gave a length. When it is omitted, 0 goes in the
                    // length field.
                    apduLengthOmitted = false;
                } else {
                    apduLengthOmitted = true;
                }

                commandBuffer.clearBuffer();

                if (!BluetoothUtil.isValidHex(apdu))
                {
                    onError(Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                // For example, 261 gives 0x01 0x05. Only the low 16 bits are kept, so 65536 is
                // sent as 0x00 0x00.
                ByteArrayOutputStream command = new ByteArrayOutputStream();
                // 2-byte big-endian APDU length followed by the APDU bytes
                command.write((byte)(apduLength >> 8 & 0xff));
                command.write((byte)(apduLength & 0xff));
                byte[] hex = HexUtil.hexToBytes(apdu);
                command.write(hex, 0, hex.length);
                // No commandPrefix byte precedes this payload.
                if (!sendCommand(new DataPacket((byte)0x78, command.toByteArray())))
                {
                    onError(Error.DEVICE_BUSY, "");
                }
                return;
            }

            onError(Error.INPUT_INVALID, "");
            return;
        }

        onError(Error.INPUT_INVALID, "");
    }
}
