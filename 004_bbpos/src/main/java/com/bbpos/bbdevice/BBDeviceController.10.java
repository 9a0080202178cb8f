package com.bbpos.bbdevice;

import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice001.BluetoothController;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * This class represents BBDeviceController instance for accepting and
 * interpreting data from supported BBPOS card readers.
 */
public class BBDeviceController {

	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	/**
	 * SUCCESS and the other values are reported through onReturnUpdateTerminalSettingResult;
	 * updateTerminalSetting itself sends TLV_INCORRECT and TAG_NOT_ALLOWED_TO_ACCESS.
	 */
	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT,

		TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE
	}

	public enum AmountInputType {
		AMOUNT_ONLY, AMOUNT_AND_CASHBACK, CASHBACK_ONLY, TIPS_ONLY, AMOUNT_AND_TIPS, AMOUNT_AND_TIPS_IN_PERCENTAGE
	}

	enum ConnectionType {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	/**
	 * This map is keyed by the four-character padded currency code. Its value is the type byte
	 * written after the code in the amount-input payload.
	 */
	static final Hashtable<String, Integer> codeTypes = new Hashtable<String, Integer>();

	private static AudioDetectionReceiver bluetoothReceiver;
	CommandState commandState;

	private static boolean emvCardNumberRequested = false;

	private static ConnectionType connectionMode;
	
	private static CommandBuffer commandBuffer;

	static BluetoothController bluetoothController2 = null;
	static AudioController audioController = null;
	static byte[] firmwareVersion = null;

	static boolean amountInputEnabled;

	/**
	 * This is the first byte of every payload built in this class.
	 */
	static byte commandPrefix;
	
	/**
	 * When this is true, most commands forward to bluetoothController2 before any local checks.
	 */
	static boolean bleConnected = false;

	/**
	 * Enable input amount.
	 *
	 * @param 		data
	 *              	Hashtable<String, Object> containing data on the amount.
	 *              	Contains the keys currencyCode, currencyCharacters, currencyExponent,
	 *              	amountInputType, setAmountTimeout and amount
	 *
	 *                  - currencyCode (String) :  Currency code of local currency used. Required.
	 *
	 *                  - currencyCharacters (array of CurrencyCharacter) : The currency characters.
	 *                  	Default value: array containing one CurrencyCharacter.DOLLAR.
	 *
	 *                  - currencyExponent : The exponent used in currency conversion.
	 *
	 *                  - amountInputType (AmountInputType) : Amount input type.
	 */
	public void enableInputAmount(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [enableInputAmount] data : " + data);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
			return;
		}

		String currencyCode = null;
		CurrencyCharacter[] currencyCharacters = null;
		AmountInputType amountInputType = null;

		// A wrong value type fails the cast and is reported. A missing key gives null and passes
		// here.
		try {
			currencyCode = (String) data.get("currencyCode");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid currencyCode");
			return;
		}
		try {
			currencyCharacters = (CurrencyCharacter[]) data.get("currencyCharacters");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
			return;
		}
		try {
			amountInputType = (AmountInputType) data.get("amountInputType");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid amountInputType");
			return;
		}

		// currencyExponent is read here but only used on the BLE path.
		Object value1 = data.get("currencyExponent");

		// Over BLE the raw values are forwarded before any currency validation, with characters
		// and type encoded by DataFormatUtil. Keys missing from data stay missing in data2.
		if (bleConnected) {
			Hashtable<String, Object> data2 = new Hashtable<String, Object>();

			if (currencyCode != null) {
				data2.put("currencyCode", currencyCode);
			}
			if (currencyCharacters != null) {
				data2.put("currencyCharacters", DataFormatUtil.encode(currencyCharacters));
			}
			if (value1 != null) {
				data2.put("currencyExponent", value1);
			}
			if (amountInputType != null) {
				data2.put("amountInputType", DataFormatUtil.encode(amountInputType));
			}
			if (data.containsKey("setAmountTimeout")) {
				data2.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("amount")) {
				data2.put("amount", data.get("amount"));
			}

			bluetoothController2.enableInputAmount(data2);
			return;
		}

		// This check uses the connectionMode field rather than getConnectionType().
		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		if (currencyCode == null) {
			this.onError(Error.INPUT_INVALID, "currencyCode is missing");
			return;
		}

		// The code is left-padded to four characters, so "840" becomes "0840". It must then
		// convert to exactly two bytes, and codeTypes is looked up with this padded form.
		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}
		byte[] currencyCodeByte = null;

		try {
			currencyCodeByte = HexConverter.toBytes(currencyCode);
			if (currencyCodeByte.length != 2) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		if (codeTypes.containsKey(currencyCode)) {
			int type = ((Integer) (codeTypes.get(currencyCode)));

			if (currencyCharacters != null) {
				// The range check runs before the DOLLAR default, so an empty array is rejected
				// rather than replaced. Only 1 to 3 characters are accepted.
				if (currencyCharacters.length < 1 || currencyCharacters.length > 3) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			}

			if (currencyCharacters == null) {
				currencyCharacters = new CurrencyCharacter[1];
				currencyCharacters[0] = CurrencyCharacter.DOLLAR;
			}

			// This flag is set before the send, so it stays true even when sendCommand fails and
			// DEVICE_BUSY is reported.
			amountInputEnabled = true;

			// The payload is the prefix, sub-command byte 0, the two currency-code bytes, the type
			// from codeTypes, the character count, each character's bytes, and then an optional
			// input-type byte. disableInputAmount sends sub-command 1 in the same place under the
			// same 0x5c command.
			ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
			baos_header.write(commandPrefix);
			baos_header.write(0);
			baos_header.write(currencyCodeByte, 0, currencyCodeByte.length);
			baos_header.write(type);
			baos_header.write(currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; ++i) {
				byte[] byte2 = CurrencyCharacterTable.bytesByCharacter.get(currencyCharacters[i]);
				baos_header.write(byte2, 0, byte2.length);
			}

			// the amount input type is only sent to firmware 0321 and later
			if (compareBytes(firmwareVersion, HexConverter.toBytes("0321")) >= 0) {
				// Only the first three input types map to a byte. The tips types and null add
				// nothing, so in that case the payload ends after the characters.
				if (amountInputType != null) {
					if (amountInputType == AmountInputType.AMOUNT_ONLY) {
						baos_header.write(0);
					} else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
						baos_header.write(1);
					} else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
						baos_header.write(2);
					}

				}
			}

			if (!sendCommand((Packet) new DataPacket((byte) 0x5c, baos_header.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Disable input amount.
	 */
	public void disableInputAmount() {
		Logger.log("[BBDeviceController] [disableInputAmount]");

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.disableInputAmount();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		// The flag is cleared before the send, so it stays false even if DEVICE_BUSY is reported.
		amountInputEnabled = false;

		ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
		baos_header.write(commandPrefix);
		baos_header.write(1);

		// The disable request uses the same 0x5c command as enable, with sub-command 1 after the
		// prefix.
		if (!sendCommand((Packet) new DataPacket((byte) 0x5c, baos_header.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Update AID params.
	 *
	 * @param		data
	 *              		Hashtable<String, String> of AID parameters
	 */
	public void updateAID(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateAID] data : " + data);

		// AID access exists only over audio or BLE. Every other connection gets CMD_NOT_AVAILABLE.
		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.updateAID(data);
		} else if (bleConnected) {
			bluetoothController2.updateAID(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}

	}

	/**
	 * Update GPRS settings to device.
	 * 
	 * @param 		data
	 *              	Hashtable<String, String> containing the GPRS settings
	 */
	public void updateGprsSettings(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateGprsSettings] data : " + data);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
			return;
		}

		// GPRS settings are only handled over BLE.
		if (bleConnected) {
			bluetoothController2.updateGprsSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Update reader terminal setting TLV.
	 * 
	 * @param		tlv
	 *              		HexString of a single terminal setting TLV, up to 480 characters
	 */
	public void updateTerminalSetting(String tlv) {
		Logger.log("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);

		// Audio and BLE forward the string without the length, hex or tag checks below.
		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.updateTerminalSetting(tlv);
			return;
		}

		if (bleConnected) {
			bluetoothController2.updateTerminalSetting(tlv);
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		// 480 hex characters is 240 bytes. The length must be even because two hex characters make
		// one byte.
		if (tlv.length() > 480) {
			this.onError(Error.INPUT_OUT_OF_RANGE, "");
			return;
		}

		if (tlv.length() % 2 != 0) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		if (!DataFormatUtil.isHexString(tlv)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		Hashtable<String, String> tlvObj = TlvParser.parse(tlv);

		// Exactly one TLV per call is accepted.
		if (tlvObj.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Multiple TLV");
			return;
		}

		if (tlvObj.size() == 0) {
			this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
			return;
		}

		Object[] keys = tlvObj.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			int tag = 0;
			try {
				tag = Integer.parseInt((String) key, 16);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
			}

			// These are the writable tags. Values are hex strings, so each length check is twice
			// the byte count; for example, 9F01 needs 12 characters, which is 6 bytes. Listed tags
			// without a check below accept any length.
			if (((String) key).equalsIgnoreCase("9F01") || ((String) key).equalsIgnoreCase("9F1A") || ((String) key).equalsIgnoreCase("5F2A") || ((String) key).equalsIgnoreCase("5F36")
					|| ((String) key).equalsIgnoreCase("9F4E") || ((String) key).equalsIgnoreCase("9F16") || ((String) key).equalsIgnoreCase("9F1C") || ((String) key).equalsIgnoreCase("DF8238")
					|| ((String) key).equalsIgnoreCase("DF8272") || ((String) key).equalsIgnoreCase("DF8273") || ((String) key).equalsIgnoreCase("DF8274") || ((String) key).equalsIgnoreCase("DF8275")
					|| ((String) key).equalsIgnoreCase("DF8276") || ((String) key).equalsIgnoreCase("DF8277") || ((String) key).equalsIgnoreCase("DF8367") || ((String) key).equalsIgnoreCase("DF8370")
					|| ((String) key).equalsIgnoreCase("DF837B") || ((String) key).equalsIgnoreCase("DFDF02") || ((String) key).equalsIgnoreCase("DFDF05") || ((String) key).equalsIgnoreCase("DFDF45")
					|| ((String) key).equalsIgnoreCase("DFDF46")) {
				String value = (String) tlvObj.get((String) key);

				if (((String) key).equalsIgnoreCase("9F01")) {
					if (value.length() != 12) {
						this.onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("9F1A")) {
					if (value.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("5F2A")) {
					if (value.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("5F36")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("9F4E")) {
					// accepted without a length check
				} else if (((String) key).equalsIgnoreCase("9F16")) {
					if (value.length() != 30) {
						this.onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("9F1C")) {
					if (value.length() != 16) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("DF8367")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("DF8370")) {
					if (!(value.length() == 2 || value.length() == 8)) {
						this.onError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("DF837B")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
						return;
					}
				}
			} else if ((tag >= 0xDF8400) && (tag <= 0xDF847F)) {
				// tags in this range are accepted without a length check
			} else {
				// A disallowed tag and an empty parse are reported through
				// onReturnUpdateTerminalSettingResult, not onError.
				this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
				return;
			}
		}

		if (!DataFormatUtil.isHexString(tlv)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] data = HexConverter.toBytes(tlv);

		ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
		baos_header.write(commandPrefix);
		// The raw TLV bytes follow the prefix unchanged.
		baos_header.write(data, 0, data.length);

		// The command buffer is cleared before the new command is sent.
		commandBuffer.clear();

		if (!this.sendCommand((Packet) new DataPacket((byte) 0x46, baos_header.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Updates WiFi settings to device.
	 * 
	 * @param		data
	 *              		Hashtable<String, String> containing the WiFi settings
	 */
	public void updateWiFiSettings(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateWiFiSettings] data : " + data);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
			return;
		}

		// WiFi settings are only handled over BLE.
		if (bleConnected) {
			bluetoothController2.updateWiFiSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Get AID params.
	 *
	 * @param		appIndex
	 *              		index of the application to read
	 */
	public void readAID(String appIndex) {
		Logger.log("[BBDeviceController] [readAID] appIndex : " + appIndex);

		// Reading AID has the same routing as updateAID: audio, then BLE, otherwise
		// CMD_NOT_AVAILABLE.
		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.readAID(appIndex);
		} else if (bleConnected) {
			bluetoothController2.readAID(appIndex);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Get GPRS settings.
	 */
	public void readGprsSettings() {
		Logger.log("[BBDeviceController] [readGprsSettings]");

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.readGprsSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads one terminal setting tag.
	 * 
	 * @param		dol
	 *              		HexString of the tag to read
	 */
	public void readTerminalSetting(String dol) {
		Logger.log("[BBDeviceController] [readTerminalSetting] dol : " + dol);

		// Unlike most commands here, the busy check and commandState.start run before routing, so
		// they apply to audio and BLE as well.
		if (this.commandState.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + this.commandState.getCommandName() + " ***", true);
			return;
		}
		this.commandState.start(CommandState.CommandType.READ_TERMINAL_SETTING, 0, dol);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.readTerminalSetting(dol);
			return;
		}

		if (bleConnected) {
			bluetoothController2.readTerminalSetting(dol);
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		// An empty or odd-length string is rejected before it is split into tags.
		if (dol.length() == 0 || dol.length() % 2 != 0) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		if (!DataFormatUtil.isHexString(dol)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		// Exactly one tag per call is accepted.
		List<String> tags = DataFormatUtil.splitTags(dol);
		if (tags.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Read multiple tags not supported.");
			return;
		}
		if (tags.size() == 0) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		int num = 0;
		try {
			num = Integer.parseInt(dol, 16);
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
		}

		// The read allow-list is the write list plus 9F33 and 9F35, which updateTerminalSetting
		// rejects.
		if (dol.equalsIgnoreCase("9F01") || dol.equalsIgnoreCase("9F1A") || dol.equalsIgnoreCase("5F2A") || dol.equalsIgnoreCase("5F36") || dol.equalsIgnoreCase("9F4E")
				|| dol.equalsIgnoreCase("9F16") || dol.equalsIgnoreCase("9F1C") || dol.equalsIgnoreCase("DF8238") || dol.equalsIgnoreCase("DF8272") || dol.equalsIgnoreCase("DF8273")
				|| dol.equalsIgnoreCase("DF8274") || dol.equalsIgnoreCase("DF8275") || dol.equalsIgnoreCase("DF8276") || dol.equalsIgnoreCase("DF8277") || dol.equalsIgnoreCase("9F33")
				|| dol.equalsIgnoreCase("9F35") || dol.equalsIgnoreCase("DF8367") || dol.equalsIgnoreCase("DF8370") || dol.equalsIgnoreCase("DF837B") || dol.equalsIgnoreCase("DFDF02")
				|| dol.equalsIgnoreCase("DFDF05") || dol.equalsIgnoreCase("DFDF45") || dol.equalsIgnoreCase("DFDF46")) {
			// tag allowed to read
		} else if ((num >= 0xDF8400) && (num <= 0xDF847F)) {
			// tags in this range are allowed to read
		} else {
			this.onError(Error.INPUT_INVALID, "Tag " + dol + " not allowed to read");
			return;
		}

		if (!DataFormatUtil.isHexString(dol)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] dolBytes = HexConverter.toBytes(dol);

		ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
		baos_header.write(commandPrefix);
		baos_header.write(dolBytes, 0, dolBytes.length);

		commandBuffer.clear();

		if (!this.sendCommand((Packet) new DataPacket((byte) 0x48, baos_header.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Get WiFi settings.
	 */
	public void readWiFiSettings() {
		Logger.log("[BBDeviceController] [readWiFiSettings]");

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.readWiFiSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Get EMV card data.
	 */
	public void getEmvCardData() {
		Logger.log("[BBDeviceController] [getEmvCardData]");

		// This flag is cleared even on the audio and BLE paths. It is what separates this request
		// from getEmvCardNumber, which sends the same 0x2c command.
		emvCardNumberRequested = false;

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvCardData();
			return;
		}

		if (bleConnected) {
			bluetoothController2.getEmvCardData();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		// The payload is only the prefix byte.
		if (!sendCommand((Packet) new DataPacket((byte) 0x2c, new byte[] { commandPrefix }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Get EMV card number.
	 */
	public void getEmvCardNumber() {
		Logger.log("[BBDeviceController] [getEmvCardNumber]");

		// This flag is set before routing. It marks the shared 0x2c command as a card-number
		// request.
		emvCardNumberRequested = true;

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvCardNumber();
			return;
		}

		if (bleConnected) {
			bluetoothController2.getEmvCardNumber();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		if (!sendCommand((Packet) new DataPacket((byte) 0x2c, new byte[] { commandPrefix }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void getCAPKList() {
		Logger.log("[BBDeviceController] [getCAPKList]");

		// As in readTerminalSetting, a busy command state blocks this call on every channel.
		if (this.commandState.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + this.commandState.getCommandName() + " ***", true);
			return;
		}
		this.commandState.start(CommandState.CommandType.GET_CAPK_LIST);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.getCAPKList();
			return;
		}

		if (bleConnected) {
			bluetoothController2.getCAPKList();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		// The command byte is 110, which is 0x6e.
		if (!this.sendCommand((Packet) new DataPacket((byte) 110, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

}
