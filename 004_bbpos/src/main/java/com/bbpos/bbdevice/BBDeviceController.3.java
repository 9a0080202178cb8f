package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.List;

// Nested types and the members that manage the connection, the device id and hex data,
// transaction requests, chunked uploads, and the handling of incoming responses.
// Members used here and declared elsewhere in the class:
//   public enum Error
//   public enum CurrencyCharacter
//   void onReturnCancelCheckCardResult(boolean isSuccess)
//   void onReturnEnableInputAmountResult(boolean isSuccess)
//   void onReturnDisableInputAmountResult(boolean isSuccess)
//   void onBatteryLow(BatteryStatus batteryStatus)
//   void onSessionError(SessionError sessionError, String errorMessage)
//   void onError(Error errorState, String errorMessage)
//   ConnectionType getConnectionType()
//   public interface BBDeviceControllerSPoCListener
//   public interface BBDeviceControllerListener
public class BBDeviceController {
	public enum TransactionType {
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

	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW,
	}

	enum ConnectionType {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}
	
	enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED,
	}

	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		SESSION_NOT_INITIALIZED,
	}

	private static Context appContext;

	private static ConnectionType connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static boolean isSecureConnection = false;

	private static boolean amountRequested = false;
	private static String amountValue = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	static boolean currencyCharsEnabled = false;
	static boolean amountInputEnabled;
	
	private static byte[] encryptionData;
	private static int chunkIndex = 0;
	
	private String deviceId = "";
	private String dataHex = "";
	
	private static byte[] capkData;

	static final Hashtable<String, Integer> codeTypes = new Hashtable<String, Integer>();

	static BBDeviceControllerListener listener;
	static BBDeviceControllerSPoCListener spocListener;
	private static CommandChannel commandBuffer;
	private static BluetoothController bluetoothController;
	private static ToneCommandSender audioLink;
	static com.bbpos.bbdevice001.BluetoothController bluetoothController2 = null;
	static boolean bleConnected = false;
	static BBDeviceController instance;

    static byte commandPrefix;

	/**
	 * Bound to the main looper, so posted work runs on the UI thread.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	static boolean ackPending = false;
	private boolean audioMode = false;

	ControllerModule controllerModule;
	
	/**
	 * Any earlier link object is closed first, so only one exists at a time. The new link is
	 * opened on the main thread.
	 */
	void connect() {
		if (bluetoothController2 != null)  {
			bluetoothController2.close();
			bluetoothController2 = null;
		}

		if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
			// Automatic reconnection is turned off before the new Bluetooth 2 session starts.
			bluetoothController.autoReconnect = false;
		}
		
		handler.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
					bluetoothController2 = new com.bbpos.bbdevice001.BluetoothController(appContext, new ControllerCallback(instance));
					bluetoothController.startSession();
					bluetoothController2.connectBtv2(BluetoothController.RESET_CODE, BluetoothController.SYNC_CODE);
					bleConnected = true;
				} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
					bluetoothController2 = new com.bbpos.bbdevice001.BluetoothController(appContext, new ControllerCallback(instance));
					
					PipedInputStream pipedInputStream = bluetoothController.getInputStream();
					// With no input stream, the link object stays created but is left unconnected,
					// and bleConnected is not set.
					if (pipedInputStream == null) {
						return;
					}
					
					bluetoothController2.connectBtv4(bluetoothController.serviceUuid, bluetoothController.characteristicUuid, pipedInputStream, BluetoothController.DEFAULT_BUFFER_SIZE);
					bleConnected = true;
				} else if (getConnectionType() == ConnectionType.SERIAL) {
					bleConnected = true;
					bluetoothController2 = new com.bbpos.bbdevice001.BluetoothController(appContext, new ControllerCallback(instance));
					bluetoothController2.startSerial();
				} else if (getConnectionType() == ConnectionType.USB) {
					bleConnected = true;
					bluetoothController2 = new com.bbpos.bbdevice001.BluetoothController(appContext, new ControllerCallback(instance));
					bluetoothController2.startUsb();
				} else if (getConnectionType() == ConnectionType.AUDIO) {
					bleConnected = true;
					bluetoothController2 = new com.bbpos.bbdevice001.BluetoothController(appContext, new ControllerCallback(instance));
					bluetoothController2.startAudio();
					// Secure mode is applied only after audio has started.
					bluetoothController2.setSecureMode(audioMode);
				}
			}
			
		});
	}
	
	void disconnect() {
		// The link is stopped according to the mode it reports, then closed and dropped.
		if (bluetoothController2 != null) {

			if (bluetoothController2.getMode() == com.bbpos.bbdevice001.BluetoothController.DeviceMode.AUDIO) {
				bluetoothController2.stopAudio();
			} else if (bluetoothController2.getMode() == com.bbpos.bbdevice001.BluetoothController.DeviceMode.USB) {
				bluetoothController2.stopUsb();
			} else if (bluetoothController2.getMode() == com.bbpos.bbdevice001.BluetoothController.DeviceMode.BLUETOOTH_2) {
				bluetoothController2.disconnectBtv2();
			} else if (bluetoothController2.getMode() == com.bbpos.bbdevice001.BluetoothController.DeviceMode.BLUETOOTH_4) {
				bluetoothController2.disconnectBtv4();
			} else if (bluetoothController2.getMode() == com.bbpos.bbdevice001.BluetoothController.DeviceMode.SERIAL) {
				bluetoothController2.stopSerial();
			}

			bluetoothController2.close();
			bluetoothController2 = null;
		}
	}
	
	void clearDeviceId() {
		// Clearing the device id also clears the hex data and turns packet encryption off.
		deviceId = "";
		clearDataHex();
	}
	
	String getDeviceId() {
		return deviceId;
	}
	
	void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	void clearDataHex() {
		dataHex = "";
		// The encryption settings are static on DataPacket, so they apply to every packet and not
		// just this instance.
		DataPacket.encryptEnabled = false;
		DataPacket.encryptionKey = null;
	}
	
	String getDataHex() {
		return dataHex;
	}
	
	void setDataHex(String hex) {
		this.dataHex = hex;
		// Encryption is switched on and keyed from the hex string whenever hex data is set.
		DataPacket.encryptEnabled = true;
		DataPacket.encryptionKey = BluetoothUtil.toBytes(dataHex);
	}
	
	void setLinkType(ConnectionType linkType) {
		BBDeviceController.connectionMode = linkType;
	}
	
	ConnectionType getLinkType() {
		return connectionMode;
	}
	
	void setConnectionState(ConnectionState connectionState) {
		BBDeviceController.connectionState = connectionState;
	}
	
	ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Any DataPacket clears the secure flag and ackPending before it is sent.
	 */
	boolean sendCommand(BaseCommand dp) {
		if (dp instanceof DataPacket) {
			isSecureConnection = false;
			ackPending = false;
		}
		
		if (connectionMode == ConnectionType.AUDIO) {
			return audioLink.send(dp);
		} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
			return bluetoothController.send(dp);
		}
		
		// SERIAL, USB and NONE end here. The call returns true, so callers that check the result
		// do not also report DEVICE_BUSY.
		onError(Error.COMM_LINK_UNINITIALIZED, "");
		return true;
	}
	
	void sendByteCommand(byte command) {
		// Status 0x00 marks a plain command. sendCancelCommand sends the same command with status
		// 0xF2.
		CommandResponse dp = new CommandResponse(command, (byte) 0x00);
		sendCommand(dp);
	}

	void sendCancelCommand(byte command) {
		CommandResponse dp = new CommandResponse(command, (byte) 0xF2);
		sendCommand(dp);
	}

	/**
	 * ackPending is cleared on every response. While a secure connection is flagged, responses are
	 * dropped before any callback runs.
	 */
	void handleResponse(CommandResponse dp) {
		ackPending = false;
		
		if (isSecureConnection) {
			return;
		}
		
		// For 0xF0 and 0xF2, the audio link resends the pending command and the Bluetooth link is
		// only notified. Neither is given the response through onResponse.
		if (dp.getStatus() == (byte) 0xF0 || dp.getStatus() == (byte) 0xF2) {
			ackPending = true;
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.resendPending(dp.getCommand());
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.notifyResponseReceived();
			}
		}
		// Rejected command: only handled when it answers the pending command
		else if (dp.getStatus() == (byte) 0xF1) {
			if (connectionMode == ConnectionType.AUDIO) {
				if (audioLink.getPendingCode() == dp.getCommand()) {
					if (dp.getCommand() == (byte) 0x7E) {		// cmd cancel check card
						onReturnCancelCheckCardResult(false);
					} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
						if (amountInputEnabled) {
							onReturnEnableInputAmountResult(false);
						} else {
							onReturnDisableInputAmountResult(false);
						}
					} else {
						onError(Error.CMD_NOT_AVAILABLE, "");
					}
					
					audioLink.onResponse(dp);
				}
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				if (bluetoothController.getPendingCode() == dp.getCommand()) {
					if (dp.getCommand() == (byte) 0x7E) {			// cmd cancel check card
						onReturnCancelCheckCardResult(false);
					} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
						if (amountInputEnabled) {
							onReturnEnableInputAmountResult(false);
						} else {
							onReturnDisableInputAmountResult(false);
						}
					} else if (dp.getCommand() == 0x50) {
						if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
							sendByteCommand(BluetoothController.RESET_CODE);
						} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
							sendCancelCommand(BluetoothController.RESET_CODE);
						}
					} else {
						onError(Error.CMD_NOT_AVAILABLE, "");
					}
			
					bluetoothController.onResponse(dp);
				}
			}
		}
		else if (dp.getStatus() == (byte) 0xF3) {
			onError(Error.TIMEOUT, "");
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		}
		else if (dp.getStatus() == (byte) 0xF4) {}
		else if (dp.getStatus() == (byte) 0xF5) {
			// 0xF5 counts as success: the result callbacks fire, and a 0x68 reply sends the next
			// chunk. It then also reports a low battery.
			if (dp.getCommand() == (byte) 0x7E) {			// cmd cancel check card
				onReturnCancelCheckCardResult(true);
			} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (dp.getCommand() == 0x68) {		// chunked upload command
				sendNextUpdateChunk();
			}

			onBatteryLow(BatteryStatus.LOW);
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		}
		else if (dp.getStatus() == (byte) 0xF6) {
			onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			} 
		} else if (dp.getStatus() == (byte) 0xF7) {
			onError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			} 
		} else if (dp.getStatus() == (byte) 0xF8) {
			// 0xF8 and 0xF9 both report INVALID_SESSION.
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		} else if (dp.getStatus() == (byte) 0xF9) {
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		} else {
			// Plain success forwards the response to the link before the result callbacks. In the
			// 0xF5 branch the callbacks come first.
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
			if (dp.getCommand() == (byte) 0x7E) {			// cmd cancel check card
				onReturnCancelCheckCardResult(true);
			} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (dp.getCommand() == 0x68) {		// chunked upload command
				sendNextUpdateChunk();
			}
		}
	}
	
	void resetTransactionData() {
		amountValue = "0";
		cashbackAmount = "0";
		transactionType = null;
		currencyCode = "";
	}
	
	void sendTransactionRequest() {
		
		String amount = amountValue;
		String cashbackAmount = BBDeviceController.cashbackAmount;
		String currencyCode = BBDeviceController.currencyCode;
		TransactionType transactionType = BBDeviceController.transactionType;
		
		// Currencies missing from codeTypes use 2 decimal places.
		int precision = 2;
		if (codeTypes.containsKey(currencyCode)) {
			precision = codeTypes.get(currencyCode);
		}

		String intDigits = "";
		String decimalDigits = "";
		int dotPosition = amount.indexOf(".");
		if (dotPosition != -1) {
			intDigits = amount.substring(0, dotPosition);
			decimalDigits = amount.substring(dotPosition + 1);
		} else {
			intDigits = amount;
			decimalDigits = "";
		}
		
		// Amounts are sent as 12 BCD digits, the last ones being the currency's decimals
		while (intDigits.length() < 12 - (precision)) {
			intDigits = "0" + intDigits;
		}

		while (decimalDigits.length() < precision) {
			decimalDigits = decimalDigits + "0";
		}

		byte[] amountBytes = ControllerHolder.hexToBytes(intDigits + decimalDigits);

		intDigits = "";
		decimalDigits = "";
		dotPosition = cashbackAmount.indexOf(".");
		if (dotPosition != -1) {
			intDigits = cashbackAmount.substring(0, dotPosition);
			decimalDigits = cashbackAmount.substring(dotPosition + 1);
		} else {
			intDigits = cashbackAmount;
			decimalDigits = "";
		}
		
		while (intDigits.length() < 12 - (precision)) {
			intDigits = "0" + intDigits;
		}

		while (decimalDigits.length() < precision) {
			decimalDigits = decimalDigits + "0";
		}

		byte[] cashbackAmountBytes = ControllerHolder.hexToBytes(intDigits + decimalDigits);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The currency code is checked only after both amounts are built. On failure nothing is
		// sent and the stored transaction data is kept.
		if (!BluetoothUtil.isValidHex(currencyCode)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] currencyCodeBytes = ControllerHolder.hexToBytes(currencyCode);

		// Each type writes amount, cashback, currency code and then its own type byte.
		if (transactionType == TransactionType.GOODS) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			// An inquiry sends two all-zero 6-byte amounts in place of the stored amounts.
			byte[] bytes6 = new byte[]{0,0,0,0,0,0};
			baos.write(bytes6, 0, bytes6.length);
			baos.write(bytes6, 0, bytes6.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x14);
		} else if (transactionType == TransactionType.CASH) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x17);
		} else if (transactionType == TransactionType.VOID) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5A);
		} else if (transactionType == TransactionType.REVERSAL) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5B);
		}

		// Optional trailer: a precision byte, a character count byte, then the bytes for each
		// currency character in order.
		if (BBDeviceController.currencyCharsEnabled && BBDeviceController.currencyCharacters != null) {
			baos.write((byte) precision);
			baos.write((byte) BBDeviceController.currencyCharacters.length);
			for (int i = 0; i < BBDeviceController.currencyCharacters.length; i++) {
				byte[] characterBytes = CurrencyCharacterTable.bytesByCharacter.get(BBDeviceController.currencyCharacters[i]);
				baos.write(characterBytes, 0, characterBytes.length);
			}
		}

		DataPacket dp = new DataPacket((byte) 0x04, baos.toByteArray());
		sendCommand(dp);
	
		// The stored values are used by one request only and then reset to their defaults.
		amountRequested = false;
		BBDeviceController.this.resetTransactionData();
	}

	void sendNextFirmwareChunk() {
		final int chunkSize;
		// Bluetooth 4 uses 80-byte chunks, other links 240. For 500 bytes at 240 that is chunks of
		// 240, 240 and 20, with a total of ceil(500/240) = 3.
		if (connectionMode == ConnectionType.BLUETOOTH_4) {
			chunkSize = 80;
		} else {
			chunkSize = 240;
		}

		int length = 0;
		if (chunkIndex * chunkSize + chunkSize > encryptionData.length) {
			length = encryptionData.length - chunkIndex * chunkSize;
		} else {
			length = chunkSize;
		}

		// Zero or less means every chunk has already been sent.
		if (length <= 0) {
			return;
		}

		final int finalLength = length;
		final byte[] chunk = new byte[length];
		System.arraycopy(encryptionData, chunkIndex * chunkSize, chunk, 0, length);

		// The command buffer is flushed before the thread starts. In sendNextUpdateChunk the flush
		// happens inside the thread.
		commandBuffer.flush();

		new Thread(new Runnable() {

			@Override
			public void run() {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				baos.write(commandPrefix);
				// The header is prefix, total chunk count, then the 1-based index of this chunk.
				// Each is written as one byte, so only the low 8 bits are kept.
				baos.write((int) Math.ceil(encryptionData.length / ((double) chunkSize)));
				// chunkIndex moves forward only when the worker thread runs. A call made before
				// that copies the same slice again.
				baos.write(++chunkIndex);
				baos.write(chunk, 0, finalLength);

				DataPacket packet = new DataPacket((byte) 0x42, baos.toByteArray());
				boolean result = sendCommand(packet);
				if (!result) {
					BBDeviceController.this.onError(Error.DEVICE_BUSY, "");
				}
			}

		}).start();
	}

	void sendNextUpdateChunk() {
		int length = 0;
		if (chunkIndex * 240 + 240 > capkData.length) {
			length = capkData.length - chunkIndex * 240;
		} else {
			length = 240;
		}
		
		if (length <= 0) {
			return;
		}
		
		final int finalLength = length;
		final byte[] chunk = new byte[length];
		System.arraycopy(capkData, chunkIndex * 240, chunk, 0, length);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				// connect sets bleConnected for every link type. After a connect, chunked updates
				// are refused with CMD_NOT_AVAILABLE.
				if (bleConnected) {
					onError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				baos.write(commandPrefix);
				// Same header layout as the firmware chunks, with the chunk size fixed at 240.
				baos.write((int) Math.ceil(capkData.length / 240.0));
				baos.write(++chunkIndex);
				baos.write(chunk, 0, finalLength);
				
				commandBuffer.flush();
				DataPacket packet = new DataPacket((byte) 0x68, baos.toByteArray());
				
				boolean result = sendCommand(packet);
				if (!result) {
					BBDeviceController.this.onError(Error.DEVICE_BUSY, "");
				}
			}
			
		}).start();
	}
	
	void sendMessage(DataPacket dp) {
		// Messages are dropped while a secure connection is flagged.
		if (isSecureConnection) {
			return;
		}
		
		// Unless this answers the pending command with a nonzero status, the audio link is reset
		// or the Bluetooth link is marked busy before queuing.
		if (commandBuffer.getPendingCode() != dp.getCommand() || dp.getStatus() == 0) {
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.reset();
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.notifyBusy();
			}
		}
		
		commandBuffer.enqueue(dp);
	}

	// Compares two byte arrays as unsigned values
	static int compareBytes(byte[] b1, byte[] b2) {
		// A null first array sorts lowest. Only b1.length bytes are compared, so b2 must be at
		// least that long. If b1 is a prefix of b2, the result is 0.
		if (b1 == null) {
			return -1;
		}
		for (int i = 0; i < b1.length; i++) {
			// Masking with 0xff makes 0x80 (128) compare above 0x7F (127).
			if ((b1[i] & 0xff) > (b2[i] & 0xff)) {
				return 1;
			} else if ((b1[i] & 0xff) < (b2[i] & 0xff)) {
				return -1;
			}
		}
		return 0;
	}

	void releaseResources() {

	}
	
	void notifyBTScanResults(final List<BluetoothDevice> foundDevices) {
		DebugLog.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + BluetoothUtil.devicesToString(foundDevices));
		// Listener callbacks are delivered on the main thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}

		});
	}
}
