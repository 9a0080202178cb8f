package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.AudioEmvTypes;
import com.bbpos.bbdevice001.BluetoothController;
import java.util.Hashtable;

/**
 * Routes each device call by connection: the audio controller first, then the Bluetooth controller
 * when bleConnected is set, else a DataPacket sent through sendCommand. Errors are reported
 * through onError, not thrown.
 */
public class BBDeviceController {
	/**
	 * These fields are static, so connection state, controllers and firmware version are shared by
	 * every instance of the class.
	 */
	static boolean bleConnected = false;
	private static ConnectionType connectionMode;
	private static AudioDetectionReceiver bluetoothReceiver;
	private static ConnectionHandler commandBuffer;
	static AudioController audioController = null;
	static BluetoothController bluetoothController2 = null;
	/**
	 * firmwareVersion decides, in startEmvDispatch, whether the EMV start command carries TLV
	 * data.
	 */
	static byte[] firmwareVersion = null;
	/**
	 * commandPrefix is the first payload byte of the EMV start and phone number commands.
	 */
	static byte commandPrefix;
	EventHandler btSession;

	/**
	 * Besides the enum itself, startEmv accepts the names as strings, and a missing or empty value
	 * means START. The direct command encodes START as 0x00 and force online as 0x01.
	 */
	public enum EmvOption {
		/**
		 * EMV start
		 */
		START,
	    /**
	     * EMV start and go online
	     */
		START_WITH_FORCE_ONLINE,

	}

	/**
	 * Enum of BBDeviceController accessory connection mode<br>
	 */
	enum ConnectionType {
		/**
		 * No connection
		 */
		NONE,
		/**
		 * Audio jack connection
		 */
		AUDIO,
		/**
		 * Bluetooth 2 connection
		 */
		BLUETOOTH_2,
		/**
		 * Bluetooth 4 connection
		 */
		BLUETOOTH_4,
		/**
		 * Serial port connection
		 */
		SERIAL,
		/**
		 * USB connection
		 */
		USB,
	}

	/**
	 * When startEmv gets no checkCardMode, the audio and BLE paths use INSERT and the direct
	 * command sends none.
	 */
	public enum CheckCardMode {
		/**
		 * The user has to swipe or insert credit cards
		 */
		SWIPE_OR_INSERT,

		/**
		 * The user has to swipe credit cards
		 */
		SWIPE,

		/**
		 * The user has to insert IC cards
		 */
		INSERT,

		/**
		 * The user has to tap RF cards
		 */
		TAP,

		/**
		 * The user has to swipe or tap credit cards
		 */
		SWIPE_OR_TAP,

		/**
		 * The user has to insert or tap IC cards
		 */
		INSERT_OR_TAP,

		/**
		 * The user has to swipe or insert or tap credit cards
		 */
		SWIPE_OR_INSERT_OR_TAP,

		/**
		 * Manual Pan Entry
		 */
		MANUAL_PAN_ENTRY,

		/**
		 * Credit cards QR code
		 */
		QR_CODE

	}

	/**
	 * Enum for transaction type
	 */
	public enum TransactionType {
		/** Transaction type GOODS */
		GOODS,
		/** Transaction type SERVICES */
		SERVICES,
		/** Transaction type CASHBACK */
		CASHBACK,
		/** Transaction type INQUIRY */
		INQUIRY,
		/** Transaction type TRANSFER */
		TRANSFER,
		/** Transaction type PAYMENT */
		PAYMENT,
		/** Transaction type REFUND */
		REFUND,
		/** Transaction type CASH */
		CASH,
		/** Transaction type VOID */
		VOID,
		/** Transaction type REVERSAL */
		REVERSAL,
	}

	/**
	 * Enhanced currency character option.
	 */
	public enum CurrencyCharacter {
		/**
		 * The BLE path of startEmv accepts currency characters only as an array of these.
		 */
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	/**
	 * Cancels the PIN entry process.
	 * <p>
	 * 
	 * Cancel pinEntry is not supported in audio mode.
	 */
	public void cancelPinEntry() {
		DebugLog.debug("[BBDeviceController] [cancelPinEntry]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
			return;
		}

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.cancelPinEntry();
			return;
		}

		if (bleConnected) {
			bluetoothController2.cancelPinEntry();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.reset();

		// Command 0x0A with 0xFE cancels; bypassPinEntry sends the same command with 0xFF.
		if (!sendCommand((Packet) new DataPacket((byte) 0x0A, new byte[] { (byte) 0xFE }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Bypasses the PIN entry process.
	 */
	public void bypassPinEntry() {
		DebugLog.debug("[BBDeviceController] [bypassPinEntry]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.bypassPinEntry();
			return;
		}

		if (bleConnected) {
			bluetoothController2.bypassPinEntry();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.reset();

		// Same command as cancelPinEntry; only the last byte differs, 0xFF here and 0xFE there.
		if (!sendCommand((Packet) new DataPacket((byte) 0x0A, new byte[] { (byte) 0xFF }))) {
			onError(Error.DEVICE_BUSY, "");
		}

	}

	/**
	 * Completes the PIN entry process with the specified PIN entry.
	 * Only available on the audio channel or a Bluetooth controller connection.
	 * 
	 * @param pinEntry
	 *            the PIN entry
	 */
	public void sendPinEntryResult(String pinEntry) {
		DebugLog.debug("[BBDeviceController] [sendPinEntryResult]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			// pinEntry is passed on unchanged; no format check is done here.
			audioController.sendPinEntryResult(pinEntry);
			return;
		}

		if (bleConnected) {
			bluetoothController2.sendPinEntryResult(pinEntry);
			return;
		}

		// There is no direct command for this, so every other connection gets CMD_NOT_AVAILABLE.
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Requests the user to input the phone number on the terminal.
	 * Not available in the audio channel.
	 */
	public void startGetPhoneNumber() {
		DebugLog.debug("[BBDeviceController] [startGetPhoneNumber]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.startGetPhoneNumber();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.reset();

		// 0x72 starts phone number entry and 0x74 cancels it; both carry only commandPrefix.
		if (!sendCommand((Packet) new DataPacket((byte) 0x72, new byte[] { commandPrefix })))
			onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Cancels the call to asking user for phone number.
	 * Not available in the audio channel.
	 */
	public void cancelGetPhoneNumber() {
		DebugLog.debug("[BBDeviceController] [cancelGetPhoneNumber]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.cancelGetPhoneNumber();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.reset();

		if (!sendCommand((Packet) new DataPacket((byte) 0x74, new byte[] { commandPrefix })))
			onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Prompts the user to insert or swipe the card and start EMV related
	 * processes. The call is routed by the mode of the event handler.
	 * 
	 * @see Hashtable
	 * 
	 */
	public void startEmv(Hashtable<String, Object> data) {
		
		DebugLog.debug("[BBDeviceController] [startEmv] data : " + BluetoothUtil.toLogString(data));

		// Modes 1 and 3 go to startEmvSpoc; every other mode goes to startEmvDispatch.
		if (btSession.getMode() == 1 ||
		    btSession.getMode() == 3) {
			startEmvSpoc(data);
		} else {
			startEmvDispatch(data);
		}
	}

	/**
	 * Builds and sends the EMV start for the current connection. Every invalid input ends in
	 * onError with INPUT_INVALID and returns without sending.
	 */
	void startEmvDispatch(Hashtable<String, Object> data) {
		log("[BBDeviceController] [startEmvOrig] data : " + BluetoothUtil.toLogString(data));

		if (getConnectionType() == ConnectionType.AUDIO) {
			// A null table is treated as empty, which yields START and INSERT.
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			EmvOption option;
			// Missing, "" or "START" mean START, and "START_WITH_FORCE_ONLINE" means force online.
			// An EmvOption is used as is; anything else is INPUT_INVALID. The same rules repeat in
			// the BLE and direct paths and must stay in step.
			if (data.get("emvOption") == null) {
				option = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				option = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					option = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					option = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			// The caller's table is changed in place here. emvOption, transactionType and
			// checkCardMode are replaced by audio types, and currencyCharacters is removed.
			data.put("emvOption", AudioTypeMapper.toAudioEmvOption(option));

			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}

			if (data.containsKey("transactionType")) {
				TransactionType _transactionType;
				try {
					// A value of another type throws ClassCastException here and becomes
					// INPUT_INVALID. A null result from the mapper is rejected too.
					_transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				AudioEmvTypes.AudioTransactionType transactionType = AudioTypeMapper.toAudioTransactionType(_transactionType);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("transactionType", transactionType);
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode _checkCardMode;
				try {
					_checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				AudioEmvTypes.AudioCheckCardMode checkCardMode = AudioTypeMapper.toAudioCheckCardMode(_checkCardMode);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", checkCardMode);
			} else {
				// Without checkCardMode the audio path asks for INSERT.
				data.put("checkCardMode", AudioEmvTypes.AudioCheckCardMode.INSERT);
			}

			audioController.startEmv(data);
			return;
		}

		if (bleConnected) {
			// BLE gets a fresh table holding only the keys copied below. The caller's table is
			// left as is, and any key not listed is dropped.
			Hashtable<String, Object> newData = new Hashtable<String, Object>();

			EmvOption option;
			if (data.get("emvOption") == null) {
				option = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				option = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					option = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					option = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			switch (option) {
				case START: {
					newData.put("emvOption", BluetoothController.BleEmvOption.START);
					break;
				}
				case START_WITH_FORCE_ONLINE: {
					newData.put("emvOption", BluetoothController.BleEmvOption.START_WITH_FORCE_ONLINE);
					break;
				}
				default: {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			
			if (data.containsKey("orderID")) {
				newData.put("orderID", data.get("orderID"));
			}
			
			if (data.containsKey("randomNumber")) {
				newData.put("randomNumber", data.get("randomNumber"));
			}
			
			if (data.containsKey("epbRandomNumber")) {
				newData.put("epbRandomNumber", data.get("epbRandomNumber"));
			}

			if (data.containsKey("checkCardTimeout")) {
				newData.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				newData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				newData.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				newData.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				newData.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				newData.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				newData.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				newData.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				newData.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object _currencyCharacters = data.get("currencyCharacters");
				// BLE accepts currencyCharacters only as a CurrencyCharacter[]; any other type is
				// INPUT_INVALID.
				if (_currencyCharacters instanceof CurrencyCharacter[]) {
					CurrencyCharacter[] currencyCharacters = (CurrencyCharacter[]) _currencyCharacters;
					newData.put("currencyCharacters", BluetoothUtil.toBluetoothCurrencyCharacters(currencyCharacters));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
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
			if (data.containsKey("transactionType")) {
				TransactionType _transactionType;
				try {
					_transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				BluetoothController.BleTransactionType transactionType = BluetoothUtil.toBluetoothTransactionType(_transactionType);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					newData.put("transactionType", transactionType);
				}
			}
			if (data.containsKey("terminalTime")) {
				newData.put("terminalTime", data.get("terminalTime"));
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode _checkCardMode;
				try {
					_checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				BluetoothController.BleCheckCardMode checkCardMode = BluetoothUtil.toBluetoothCheckCardMode(_checkCardMode);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				newData.put("checkCardMode", checkCardMode);
			} else {
				// Without checkCardMode the BLE path asks for INSERT.
				newData.put("checkCardMode", BluetoothController.BleCheckCardMode.INSERT);
			}
			if (data.containsKey("enableDisplayText")) {
				newData.put("enableDisplayText", data.get("enableDisplayText"));
			}

			if (data.containsKey("systemRef")) {
				newData.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				newData.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				newData.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				newData.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				newData.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				newData.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				newData.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				newData.put("disableQuickChip", data.get("disableQuickChip"));
			}
			if (data.containsKey("currencyExponent")) {
				newData.put("currencyExponent", data.get("currencyExponent"));
			}
			if (data.containsKey("qrCodeData")) {
				newData.put("qrCodeData", data.get("qrCodeData"));
			}
			bluetoothController2.startEmv(newData);
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		// The buffer is reset before emvOption is validated, so an invalid option still clears it.
		commandBuffer.reset();

		EmvOption option;

		if (data.get("emvOption") == null) {
			option = EmvOption.START;
		} else if (data.get("emvOption") instanceof EmvOption) {
			option = (EmvOption) data.get("emvOption");
		} else if (data.get("emvOption") instanceof String) {
			if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
				option = EmvOption.START;
			} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				option = EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		String dataStr = "";
		boolean result;
		// Firmware 0338 and later take the transaction parameters as TLV data in the start command
		if (compareBytes(firmwareVersion, HexUtil.hexToBytes("0338")) >= 0) {
			// The DF39 entry with value 100 is always written first, whatever the caller supplied,
			// so every TLV payload begins with it.
			dataStr += BluetoothUtil.buildTlv(100,"DF39");
			// Any exception while building the TLVs, including a failed cast, ends in
			// INPUT_INVALID and nothing is sent. A null from any builder does the same.
			try {
				if (data.get("checkCardTimeout") != null) {
					String tlvCheckCardTimeout = BluetoothUtil.buildTlv(data.get("checkCardTimeout"),"DF60");
					if (tlvCheckCardTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCheckCardTimeout;
				}
				if (data.get("pinEntryTimeout") != null) {
					String tlvPinEntryTimeout = BluetoothUtil.buildTlv(data.get("pinEntryTimeout"),"DF61");
					if (tlvPinEntryTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvPinEntryTimeout;
				}
				if (data.get("selectApplicationTimeout") != null) {
					String tlvSelectApplicationTimeout = BluetoothUtil.buildTlv(data.get("selectApplicationTimeout"),"DF64");
					if (tlvSelectApplicationTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvSelectApplicationTimeout;
				}
				if (data.get("setAmountTimeout") != null) {
					String tlvSetAmountTimeout = BluetoothUtil.buildTlv(data.get("setAmountTimeout"),"DF65");
					if (tlvSetAmountTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvSetAmountTimeout;
				}
				if (data.get("onlineProcessTimeout") != null) {
					String tlvOnlineProcessTimeout = BluetoothUtil.buildTlv(data.get("onlineProcessTimeout"),"DF67");
					if (tlvOnlineProcessTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvOnlineProcessTimeout;
				}
				if (data.get("finalConfirmTimeout") != null) {
					String tlvFinalConfirmTimeout = BluetoothUtil.buildTlv(data.get("finalConfirmTimeout"),"DF68");
					if (tlvFinalConfirmTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvFinalConfirmTimeout;
				}
				if (data.get("systemRef") != null) {
					String tlvSystemRef = BluetoothUtil.buildTlv(data.get("systemRef"),"DF8236");
					if (tlvSystemRef == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					// systemRef must be a String of exactly 24 characters. Any other type throws
					// ClassCastException, which the outer catch turns into INPUT_INVALID.
					if (((String)data.get("systemRef")).length() != 24) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvSystemRef;
				}
				if (data.get("transactionNo") != null) {
					String tlvTransactionNo = BluetoothUtil.buildTlv(data.get("transactionNo"),"DF826C");
					if (tlvTransactionNo == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvTransactionNo;
				}
				if (data.get("transactionDate") != null) {
					String tlvTransactionDate = BluetoothUtil.buildTlv(data.get("transactionDate"),"DF826D");
					if (tlvTransactionDate == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					// transactionDate must be exactly 4 characters.
					if (((String)data.get("transactionDate")).length() != 4) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvTransactionDate;
				}
				if (data.get("voidType") != null) {
					String tlvVoidType = BluetoothUtil.buildTlv(data.get("voidType"),"DF8234");
					if (tlvVoidType == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvVoidType;
				}
				if (data.get("authCode") != null) {
					String tlvAuthCode = BluetoothUtil.buildTlv(data.get("authCode"),"DF8235");
					if (tlvAuthCode == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					// authCode must be exactly 12 characters.
					if (((String)data.get("authCode")).length() != 12) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvAuthCode;
				}
				// Without checkCardMode no DF0E entry is sent, unlike the audio and BLE paths,
				// which default to INSERT.
				if (data.get("checkCardMode") != null) {
					String tlvCheckCardMode = BluetoothUtil.buildTlv(data.get("checkCardMode"),"DF0E");
					if (tlvCheckCardMode == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCheckCardMode;
				}
				Object amount = data.get("amount");
				Object cashbackAmount = data.get("cashbackAmount");
				if (amount != null || cashbackAmount != null) {
					// The amount TLV is built when either amount or cashback is present.
					// currencyCode and transactionType go in as given, not mapped as in the audio
					// and BLE paths.
					String tlvAmount = BluetoothUtil.buildAmountTlv(amount,cashbackAmount,data.get("currencyCode"),data.get("transactionType"));
					if (tlvAmount == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvAmount;
				}
				Object currencyCharacters = data.get("currencyCharacters");
				if (currencyCharacters != null) {
					// currencyCharacters goes to buildTlv as the raw object, unlike the BLE path,
					// which requires a CurrencyCharacter[].
					String tlvCurrencyCharacters = BluetoothUtil.buildTlv(currencyCharacters,"DF32");
					if (tlvCurrencyCharacters == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCurrencyCharacters;
				}
				
				// cardScheme is read only in this path; the audio and BLE paths do not forward it.
				if (data.get("cardScheme") != null) {
					String tlvCardScheme = BluetoothUtil.buildTlv(data.get("cardScheme"),"DF8318");
					if (tlvCardScheme == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCardScheme;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");				
				return;
			}

			// The payload is the prefix byte, the option byte, then the TLV bytes. For example, 10
			// TLV bytes give a 12-byte array with bytes2[0] = commandPrefix and bytes2[1] = 0x00
			// for START or 0x01 for force online.
			byte[] bytes = BluetoothUtil.hexToBytes(dataStr);
			byte[] bytes2 = new byte[2+bytes.length];
			System.arraycopy(bytes, 0, bytes2, 2, bytes.length);
			bytes2[0] = commandPrefix;
			if (option == EmvOption.START) {
				bytes2[1] = 0x00;
				result = sendCommand((Packet) new DataPacket((byte) 0x86,bytes2));
			} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
				bytes2[1] = 0x01;
				result = sendCommand((Packet) new DataPacket((byte) 0x86,bytes2));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			// Firmware older than 0338 gets only the prefix and option bytes; all other data
			// entries are ignored.
			if (option == EmvOption.START) {
				result = sendCommand((Packet) new DataPacket((byte) 0x86,new byte[] { commandPrefix, 0x00 }));
			} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
				result = sendCommand((Packet) new DataPacket((byte) 0x86,new byte[] { commandPrefix, 0x01 }));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}

		// A false return from sendCommand is reported as DEVICE_BUSY.
		if (!result)
			onError(Error.DEVICE_BUSY, "");
	}
}
