package com.bbpos.bbdevice;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.audio.AudioController;
import com.bbpos.audio.AudioTypes.AudioVasModeValue;
import com.bbpos.bbdevice001.BarcodeReader;
import com.bbpos.bbdevice001.BluetoothController;
import com.bbpos.bbdevice001.BluetoothController.BluetoothLedMode;
import com.bbpos.bbdevice001.BluetoothController.BluetoothVasMode;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Connection fields are static, so every instance of this class shares one link. Calls are routed
 * to the audio controller first, then to the Bluetooth controller when bleConnected is set, and
 * otherwise to the local command path or an error.
 */
public class BBDeviceController {
	
	/**
	 * Internal link type, with separate Bluetooth 2.0 and low energy variants. ConnectionMode is
	 * the public view that merges them.
	 */
	enum ConnectionType {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	};
	
	enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	};
	
	private String dataHex = "";

	static byte commandPrefix;
	private static CommandChannel commandBuffer;
	static BluetoothController bluetoothController2 = null;
	static AudioController audioController = null;
	static BarcodeReader barcodeReader = null;
	
	static boolean bleConnected = false;
	private static ConnectionType connectionMode;
	
	private static AudioDetectionReceiver bluetoothReceiver;
	private static Context appContext;
	
	public static enum ReadNdefRecord {
		READ_1ST, READ_NEXT
	}

	public static enum LEDMode {
		DEFAULT, ON, OFF, FLASH;
	}


	/**
	 * Public connection mode. getConnectionMode maps both Bluetooth link types to BLUETOOTH.
	 */
	public static enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH, SERIAL, USB
	}

	public static enum VASTerminalMode {
		VAS, DUAL, SINGLE, PAYMENT
	}

	/**
	 * Audio and Bluetooth links keep their own session. Only the remaining links build the packet
	 * below.
	 */
	public void initSession(String vendorToken) {

		DebugLog.log("[BBDeviceController] [initSession] vendorToken : " + vendorToken);

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.initSession(vendorToken);
		} else if (bleConnected) {
			bluetoothController2.initSession(vendorToken);
		} else {
			if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandBuffer.reset();

			String tlvDataObjList = "";

			String sTlvEmvDFID = "";
			try {
				// The tag DF8303 is sent only when a token is given. With a null or empty token
				// the TLV list stays empty and the packet is just the 3 header bytes.
				if (!(vendorToken == null || vendorToken.equalsIgnoreCase(""))) {
					sTlvEmvDFID = BluetoothUtil.buildTlv("00", "DF8303");
					if (sTlvEmvDFID == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					tlvDataObjList += sTlvEmvDFID;

				}
			} catch (Exception e1) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			setDeviceId(vendorToken);
			byte[] data = BluetoothUtil.hexToBytes(tlvDataObjList);
			// Packet layout is prefix, 0x00, 0xFA, then the TLV bytes. For example, a 5-byte TLV
			// gives an 8-byte packet.
			byte[] destData = new byte[3 + data.length];
			System.arraycopy(data, 0, destData, 3, data.length);
			destData[0] = commandPrefix;
			destData[1] = 0x00;

			destData[2] = (byte) 0xFA;

			sendCommand((DeviceCommand) new DataPacket(
					(byte) 80, destData));

		}
	}

	/**
	 * Check if a session is already initialized.
	 *
	 * @return true when a session is already initialized.
	 */
	public boolean isSessionInitialized() {
		DebugLog.log("[BBDeviceController] [isSessionInitialized]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			return audioController.isSessionInitialized();
		} else if (bleConnected) {
			return bluetoothController2.isSessionInitialized();
		} else {
			// On links other than audio and Bluetooth, a non-empty dataHex counts as an
			// initialized session.
			if (dataHex == null) {
				return false;
			}
			return !dataHex.equalsIgnoreCase("");
		}
	}

	public void resetSession() {
		DebugLog.log("[BBDeviceController] [resetSession]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.resetSession();
		} else if (bleConnected) {
			bluetoothController2.resetSession();
		} else {
			clearDeviceId();
		}
	}

	/**
	 * This function is used to start auto configuration process.
	 */
	public void startAudioAutoConfig() {
		DebugLog.log("[BBDeviceController] [startAudioAutoConfig]");
		lazyInit();
		audioController.startAutoConfig();
	}

	/**
	 * This function directly aborts the auto config process.
	 */
	public void cancelAudioAutoConfig() {
		DebugLog.log("[BBDeviceController] [cancelAudioAutoConfig]");
		lazyInit();
		audioController.cancelAutoConfig();
	}

	
	/**
	 * This function sets the audio reader's auto config settings.
	 * 
	 * @param autoConfigSettings audio reader's auto config settings.
	 */
	public void setAudioAutoConfig(String autoConfigSettings) {
		DebugLog.log("[BBDeviceController] [setAudioAutoConfig] settings : " + autoConfigSettings);
		lazyInit();
		audioController.setAutoConfig(autoConfigSettings);
	}

	/**
	 * Reset the audio setting to the default settings.
	 */
	public void resetAudioConfig() {
		DebugLog.log("[BBDeviceController] [resetConfig]");
		lazyInit();
		audioController.resetConfig();
	}

	/**
	 * Start NFC detection.
	 * 
	 * @param data detection parameters; the value under key vasTerminalMode,
	 *             if present, is a {@link BBDeviceController.VASTerminalMode}
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {

		DebugLog.log("[BBDeviceController] [startNfcDetection] data : " + data);

		// The public VASTerminalMode is swapped for the transport's own enum before forwarding. A
		// value of any other type, or one with no mapping, reports INPUT_INVALID.
		if (getConnectionType() == ConnectionType.AUDIO) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode vasTerminalMode;
				try {
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception error) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				AudioVasModeValue val = AudioTypeMapper.toVasMode(vasTerminalMode);
				if (val == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				// This rewrites the caller's table in place. Passing the same table again makes
				// the cast above fail, which reports INPUT_INVALID.
				data.put("vasTerminalMode", val);
			}
			audioController.startNfcDetection(data);
		} else if (bleConnected) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode vasTerminalMode;
				try {
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception error) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				BluetoothVasMode val = BluetoothUtil.toVasMode(vasTerminalMode);
				if (val == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", val);
			}
			bluetoothController2.startNfcDetection(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void startBarcodeReader() {
		DebugLog.log("[BBDeviceController] [startBarcodeReader]");
		barcodeReader.startBarcodeReader();
	}

	public void stopBarcodeReader() {
		DebugLog.log("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stopBarcodeReader();
	}

	public boolean getBarcode() {
		DebugLog.log("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}

	/**
	 * Stop NFC detection.
	 * 
	 * @param data stop parameters
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		DebugLog.log("[BBDeviceController] [stopNfcDetection] data : " + data);
		if (getConnectionType() == ConnectionType.AUDIO)
			audioController.stopNfcDetection(data);
		else if (bleConnected)
			bluetoothController2.stopNfcDetection(data);
		else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Send and receive NFC command and response with the device.
	 * 
	 * @param data exchange parameters; the value under key readNdefRecord,
	 *             if present, is a {@link ReadNdefRecord}
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		DebugLog.log("[BBDeviceController] [nfcDataExchange] data : " + data);
		
		if (getConnectionType() == ConnectionType.AUDIO) {
			// Hashtable.clone is a shallow copy, so the caller's table keeps its ReadNdefRecord
			// value while the copy carries the converted one.
			Hashtable<String, Object> dataToSend = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataToSend.put("readNdefRecord", AudioTypeMapper.toNdefRecord((ReadNdefRecord)data.get("readNdefRecord")));
			}
			audioController.nfcDataExchange(dataToSend);
		} else if (bleConnected) {
			Hashtable<String, Object> dataToSend = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataToSend.put("readNdefRecord", BluetoothUtil.toNdefRecord((ReadNdefRecord)data.get("readNdefRecord")));
			}
			bluetoothController2.nfcDataExchange(dataToSend);
		} else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Ask the device to power down.
	 */
	public void powerDown() {
		DebugLog.log("[BBDeviceController] [powerDown]");

		if (bleConnected)
			bluetoothController2.powerDown();
		else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * Put the underlying controller and device into standby
	 */
	public void enterStandbyMode() {
		DebugLog.log("[BBDeviceController] [enterStandbyMode]");

		if (bleConnected)
			bluetoothController2.enterStandbyMode();
		else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Only the Bluetooth link supports LEDs. Each entry whose key starts with ledIndex holds a
	 * sub-table whose mode is converted from LEDMode to the Bluetooth enum.
	 */
	public void controlLED(Hashtable<String, Object> descriptor) {
		DebugLog.log("[BBDeviceController] [controlLED] data : " + descriptor);
		
		if (bleConnected) {
			// Keys are copied to an array and sorted before the loop, so the puts below do not
			// disturb iteration. The sort is by string, so ledIndex10 comes before ledIndex2.
			Object[] keySet = descriptor.keySet().toArray();
			Arrays.sort(keySet);

			for (Object key : keySet) {
				String keyStr = (String) key;
				if (keyStr.startsWith("ledIndex")) {
					Hashtable<String, Object> subdescriptor = (Hashtable<String, Object>) descriptor.get(keyStr);
					if (subdescriptor.containsKey("mode")) {
						LEDMode mode;
						try {
							mode = (LEDMode) subdescriptor.get("mode");
						} catch (Exception error) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						BluetoothLedMode val = BluetoothUtil.toLedMode(mode);
						if (val == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						// Sub-tables are converted in place. If a later entry fails, the earlier
						// ones stay converted and nothing is sent.
						subdescriptor.put("mode", val);
						descriptor.put(keyStr,  subdescriptor);
					}
				}
			}
			
			bluetoothController2.controlLED(descriptor);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	void resetBluetoothMode() {
		if (bleConnected)
			bluetoothController2.resetBluetoothMode();
	}

	public void isDeviceHere() {
		DebugLog.log("[BBDeviceController] [isDeviceHere]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.isDeviceHere();
		} else if (bleConnected) {
			bluetoothController2.isDeviceHere();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Check if a wired audio device is plugged in.
	 * 
	 * @return true if android device detected a wired headset
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean isAudioDevicePlugged() {
		DebugLog.log("[BBDeviceController] [isAudioDevicePlugged]");
		boolean result = false;
		// From API 23 the attached devices are listed. Only TYPE_WIRED_HEADSET counts, so wired
		// headphones without a microphone report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			AudioDeviceInfo devices[];
			devices = am.getDevices(AudioManager.GET_DEVICES_ALL);
	
			for (int i = 0; i < devices.length; i++) {
				final int type = devices[i].getType();

				if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					result = true;
				}
			}
		} else {
			// Older APIs return early here, so the result log below is skipped.
			AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			return am.isWiredHeadsetOn();
		}

		DebugLog.log("[BBDeviceController] [isAudioDevicePlugged] result : " + result);
		return result;
	}

	public static String getApiVersion() {
		String apiVersion = buildVersionString();
		DebugLog.log("[BBDeviceController] [getApiVersion] versionStr " + apiVersion);
		return apiVersion;
	}

	static String buildVersionString() {
		String str = "3.5.1";
		if ("release".equalsIgnoreCase("debug")) {
			str += " Build : 1378";
		}
		return str;
	}

	/**
	 * A link type that was never set (null) falls through to NONE.
	 */
	public ConnectionMode getConnectionMode() {
		ConnectionMode result = ConnectionMode.NONE;
		if (getConnectionType() == ConnectionType.AUDIO) {
			result =  ConnectionMode.AUDIO;
		} else if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
			result =  ConnectionMode.BLUETOOTH;
		} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
			result =  ConnectionMode.BLUETOOTH;
		} else if (getConnectionType() == ConnectionType.NONE) {
			result =  ConnectionMode.NONE;
		} else if (getConnectionType() == ConnectionType.SERIAL) {
			result =  ConnectionMode.SERIAL;
		} else if (getConnectionType() == ConnectionType.USB) {
			result =  ConnectionMode.USB;
		} else {
			result =  ConnectionMode.NONE;
		}

		DebugLog.log("[BBDeviceController] [getConnectionMode] result : " + result);
		return result;
	}

	ConnectionType getConnectionType() {
		return connectionMode;
	}

	/**
	 * Builds a printer command for a bitmap at most 384 dots wide and returns null if it is wider.
	 * Two encodings are built and the shorter one is returned.
	 */
	public static byte[] getImageCommand(Bitmap bmp, int threshold) {
		DebugLog.log("[BBDeviceController] [getImageCommand] bitmap : " + bmp + ", threshold : " + threshold);

		if (bmp.getWidth() > 384) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count = 0;
		byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight()];
		for (int y = 0; y < bmp.getHeight(); y++) {
			// Each row's runs alternate white then black, starting with white. A row that begins
			// with black therefore writes a zero-length white run first.
			boolean previousBinary = false;
			byte[] cmd = DataUtil.hexToBytes("1B2A43"); // ESC*C
			baos.write(cmd, 0, cmd.length);

			// Width is sent low byte first. For example, 384 is sent as 0x80 0x01.
			baos.write((byte) bmp.getWidth());
			baos.write((byte) (bmp.getWidth() >> 8));
			for (int x = 0; x < bmp.getWidth(); x++) {
				int pixel = bmp.getPixel(x, y);
				int alpha = (pixel >> 24) & 0xff;
				int red = (pixel >> 16) & 0xff;
				int green = (pixel >> 8) & 0xff;
				int blue = pixel & 0xff;
				// A pixel prints black only when alpha is at least 50 and the mean of R, G and B
				// is below threshold. For example, (40, 60, 80) has mean 60, which is black at
				// threshold 128.
				if (alpha >= 50 && (red + green + blue) / 3 < threshold) {
					// binary 1
					pixels[x + y * bmp.getWidth()] = 1;
					if (!previousBinary) {
						baos.write((byte) (count & 0xff));
						count = 1;
						previousBinary = true;
					} else {
						count++;
						// A run byte holds at most 255. Longer runs are split by a zero-length run
						// of the other colour, so the alternation holds. For example, 300 white
						// dots become 255, 0, 45.
						if (count > 255) {
							baos.write(0xff);
							baos.write(0);
							count -= 255;
						}
					}
				} else {
					// binary 0
					pixels[x + y * bmp.getWidth()] = 0;
					if (previousBinary) {
						baos.write((byte) (count & 0xff));
						count = 1;
						previousBinary = false;
					} else {
						count++;
						if (count > 255) {
							baos.write(0xff);
							baos.write(0);
							count -= 255;
						}
					}
				}
			}
			// Flushes the last run of the row and resets count, so runs never carry across rows.
			if (count > 0) {
				baos.write((byte) (count & 0xff));
				count = 0;
			}
			baos.write((byte) '\n');
		}
		byte[] byteCommand1 = baos.toByteArray();

		// Second encoding packs 8 rows per byte, column by column, with the top row in bit 7. A
		// height of 10 gives 2 bands, and the second band uses only bits 7 and 6.
		byte[] pixels2 = new byte[bmp.getWidth() * (int) Math.ceil(bmp.getHeight() / 8.0)];
		for (int x = 0; x < bmp.getWidth(); x++) {
			for (int y = 0; y < (int) Math.ceil(bmp.getHeight() / 8.0); y++) {
				for (int b = 0; b < 8; b++) {
					if (y * 8 + b >= bmp.getHeight()) {
						break;
					}
					// byte_num = floor((y*8+b)/8) // takes 8 rows
					// byte_row = (y*8+b) % 8 // each row of the set of 8 rows
					pixels2[x + y * bmp.getWidth()] |= (pixels[x + (y * 8 + b) * bmp.getWidth()] << (7 - b));
				}
			}
		}

		baos.reset();
		for (int l = 0; l < (pixels2.length / bmp.getWidth()); l++) {
			byte[] cmd = DataUtil.hexToBytes("1B2A00"); // ESC * 0x00
			baos.write(cmd, 0, cmd.length);

			baos.write((byte) bmp.getWidth());
			baos.write((byte) (bmp.getWidth() >> 8));
			byte[] line = new byte[bmp.getWidth()];
			System.arraycopy(pixels2, l * bmp.getWidth(), line, 0, line.length);
			baos.write(line, 0, line.length);
			baos.write((byte) '\n');
		}
		byte[] byteCommand2 = baos.toByteArray();

		// When both encodings are the same length, the packed one is returned.
		if (byteCommand1.length < byteCommand2.length) {
			return byteCommand1;
		} else {
			return byteCommand2;
		}
	}

	/**
	 * Returns null when a key is missing, the data is empty, the height is not an integer, a
	 * character has no table entry, the type is neither "39" nor "128", or the pattern is wider
	 * than 384 modules.
	 */
	public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
		DebugLog.log("[BBDeviceController] [getBarcodeCommand] barcodeData : "+ barcodeData);

		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeightStr = barcodeData.get("barcodeHeight");
		String barcodeType = barcodeData.get("barcodeType");

		if (barcodeDataString == null || barcodeHeightStr == null || barcodeType == null) {
			return null;
		}
		if (barcodeDataString.equals("")) {
			return null;
		}

		int barcodeHeight;
		try {
			barcodeHeight = Integer.parseInt(barcodeHeightStr);
		} catch (Exception err) {
			return null;
		}

		String barcodeBinaryString = "";
		if (barcodeType.equals("39")) {
			// Code-39 barcode
			String startCharBinaryString = "1001011011010";
			barcodeBinaryString += startCharBinaryString;
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				if (!BarcodeTables.code39CharIndex.containsKey(currentChar)) {
					return null;
				}
				int index = BarcodeTables.code39CharIndex.get(currentChar);
				String code39BinaryString = BarcodeTables.code39Patterns[index];
				// A trailing "0" adds one narrow space between Code 39 characters.
				barcodeBinaryString += code39BinaryString + "0";
			}
			String stopCharBinaryString = "100101101101";
			barcodeBinaryString += stopCharBinaryString;
			// 384 modules matches the widest bitmap getImageCommand accepts.
			if (barcodeBinaryString.length() > 384) {
				return null;
			}
			return BluetoothUtil.toBarcodeBytes(barcodeBinaryString, barcodeHeight);
		} else if (barcodeType.equals("128")) {
			// Code-128 barcode
			String startCharBinaryString = "11010010000";
			// 104 is the value of the Code 128 start character used above. Each data symbol adds
			// its value times its 1-based position.
			int checksum = 104;
			barcodeBinaryString += startCharBinaryString;
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128CharIndex.containsKey(currentChar)) {
					return null;
				}
				int index = BarcodeTables.code128CharIndex.get(currentChar);
				String code128BinaryString = BarcodeTables.code128Patterns[index];
				barcodeBinaryString += code128BinaryString;
				checksum += index * (i + 1);
			}
			// The check symbol is the sum mod 103. For example, symbol values 33 and 34 give 104 +
			// 33×1 + 34×2 = 205, and 205 mod 103 = 102.
			String lastVal = BarcodeTables.code128Patterns[(checksum % 103)];
			barcodeBinaryString += lastVal;
			String stopCharBinaryString = "1100011101011";
			barcodeBinaryString += stopCharBinaryString;
			if (barcodeBinaryString.length() > 384) {
				return null;
			}
			return BluetoothUtil.toBarcodeBytes(barcodeBinaryString, barcodeHeight);
		} else {
			return null;
		}
	}

	/**
	 * Get the unicode binary command string from a unicode text data string.
	 *
	 * @param unicodeTextStr unicode text data string.
	 * @return unicode binary command string.
	 */
	public static byte[] getUnicodeCommand(String unicodeTextStr) {
		DebugLog.log("[BBDeviceController] [getUnicodeCommand] s : " + unicodeTextStr);

		// Null input yields an empty array, with no 0x1C 0x55 header.
		if (unicodeTextStr == null) {
			return new byte[0];
		}
		unicodeTextStr = UnicodeEncoder.encode(unicodeTextStr);

		// Each char of the encoded string is written as 2 bytes, high byte first.
		byte[] uniCodeByteArray = new byte[unicodeTextStr.length() * 2];
		for (int j = 0; j < unicodeTextStr.length(); j++) {
			char subChar = unicodeTextStr.charAt(j);
			uniCodeByteArray[j * 2] = (byte) ((subChar >> 8) & 0xFF);
			uniCodeByteArray[j * 2 + 1] = (byte) (subChar & 0xFF);
		}
		byte[] uniCodeByteArray2 = new byte[uniCodeByteArray.length + 4];
		uniCodeByteArray2[0] = (byte) 0x1C;
		uniCodeByteArray2[1] = (byte) 0x55;
		// The length field counts bytes, not chars, and is sent low byte first. For example, 2
		// chars give 04 00. Only the low 16 bits of the length are kept.
		uniCodeByteArray2[2] = (byte) (uniCodeByteArray.length & 0xFF);
		uniCodeByteArray2[3] = (byte) ((uniCodeByteArray.length >> 8) & 0xFF);
		System.arraycopy(uniCodeByteArray, 0, uniCodeByteArray2, 4, uniCodeByteArray.length);

		return uniCodeByteArray2;
	}

	/**
	 * Start serial connection.
	 */
	public void startSerial() {
		DebugLog.log("[BBDeviceController] [startSerial]");
		DebugLog.log("[BBDeviceController] [startSerial] " + android.os.Build.MANUFACTURER + "-" +
				android.os.Build.MODEL + "-" +
				android.os.Build.VERSION.RELEASE);

		// The permission check comes before any state change, so a denied call leaves the link
		// type as it was.
		if (!hasBbposPermission()) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		// Serial can start only from NONE. The state is set to CONNECTING before connect() so that
		// stopSerial refuses while the connection is in progress.
		if (connectionMode == ConnectionType.NONE) {
			setLinkType(ConnectionType.SERIAL);
			setConnectionState(ConnectionState.CONNECTING);
			connect();
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
		};

	}

	/**
	 * Stop serial connection.
	 */
	public void stopSerial() {
		DebugLog.log("[BBDeviceController] [stopSerial]");

		if (!hasBbposPermission()) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		if (connectionMode == ConnectionType.SERIAL) {
			// Stopping is refused while still connecting. The link type stays SERIAL in that case.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop Serial because Serial is connecting.");
			} else {
				if (bluetoothController2 != null)
					bluetoothController2.stopSerial();
				// The link type returns to NONE even when no Bluetooth controller exists to stop.
				setLinkType(ConnectionType.NONE);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
		} else if (connectionMode == ConnectionType.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
		};
	}
}
