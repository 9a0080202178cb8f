package com.bbpos.bbdevice;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.Hashtable;
import java.util.List;

/**
 * Receives events from the connection and command layers, clears commandState for each response,
 * and relays results to listener on the main looper.
 */
public class BBDeviceController {

	enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED,
	}
	
	enum ConnectionType {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}
	
	public static enum CheckCardResult {
		NO_CARD,
		INSERTED_CARD,
		NOT_ICC,
		BAD_SWIPE,
		MSR,
		MAG_HEAD_FAIL,
		USE_ICC_CARD,
		TAP_CARD_DETECTED,
		MANUAL_PAN_ENTRY,
	}
	
	public static enum TransactionResult {
		APPROVED,
		TERMINATED,
		DECLINED,
		CANCELED_OR_TIMEOUT,
		CAPK_FAIL,
		NOT_ICC,
		SELECT_APP_FAIL,
		DEVICE_ERROR,
		APPLICATION_BLOCKED,
		ICC_CARD_REMOVED,
		CARD_BLOCKED,
		CARD_NOT_SUPPORTED,
		CONDITION_NOT_SATISFIED,
		INVALID_ICC_DATA,
		MISSING_MANDATORY_DATA,
		NO_EMV_APPS,
		CARD_SCHEME_NOT_MATCHED,
		CANCELED,
		TIMEOUT,
	}
	
	public static enum PinEntryResult {
		ENTERED,
		BYPASS,
		CANCEL,
		TIMEOUT,
		WRONG_PIN_LENGTH,
		INCORRECT_PIN,
	}

	public static enum PhoneEntryResult {
		ENTERED,
		TIMEOUT,
		CANCEL,
		WRONG_LENGTH,
		BYPASS,
	}
	
	private static ClassLoader classLoader;
	private static Context appContext;
	
	private static boolean emvCardNumberRequested = false;

	static final Hashtable<String, Integer> codeTypes = new Hashtable<String, Integer>();

	CommandState commandState;
	BluetoothSession btSession;
	BtLeSession btLeSession;

	/**
	 * All listener callbacks go through this main-looper handler, so they run on the main thread
	 * in the order they were posted.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	static BBDeviceControllerListener listener;

	static byte commandPrefix;
	static byte[] encodedLabelBytes = new byte[] { 0x43, 0x42, 0x2F, 0x4E,
			0x6F, 0x50, 0x61 };

	static int modelRate;
	static boolean globalFlag = false;
	private static boolean isListening = false;
	static boolean bleConnected = false;

	/**
	 * Section : BluetoothBroadcastReceiver
	 * **/

	private static AudioDetectionReceiver bluetoothReceiver;

	void connectBluetooth(BluetoothDevice bluetoothDevice) {
		// Only BLE links record the status code and flag. A positive value in either marks the
		// session flagged, which the awaiting path of onReturnDeviceInfo clears.
		if (bleConnected) {
			btSession.setStatusCode(getConnectionStatusCode());
			btSession.setStatusFlag(getConnectionStatusFlag());
			if (btSession.getStatusCode() > 0 || btSession.getStatusFlag() > 0) {
				btSession.setFlagged(true);
			}
		}

		// While a device check is pending, the connected callback is deferred. The device is held,
		// and the info request runs 500 ms later on the main looper; onReturnDeviceInfo then
		// reports the connection or disconnects.
		if (btSession.isAwaitingDevice()) {
			btSession.setPendingDevice(bluetoothDevice);
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoLegacy();
				}
			}, 500);
		} else {
			notifyBTConnectedV2(bluetoothDevice, true);
		}
	}

	/**
	 * OTA is told before the state becomes CONNECTED. btSession is reset only when
	 * clearSoftwareUpdate is true.
	 */
	private void markConnected(String otaMessage, boolean clearSoftwareUpdate) {
		forwardToOta(true, otaMessage);
		setConnectionState(ConnectionState.CONNECTED);
		clearDeviceId();
		commandState.reset();
		if (clearSoftwareUpdate) {
			btSession.reset();
		}
		toSPoCFunctionRandom1Min();
	}

	void notifyBTConnectedV2(final BluetoothDevice bluetoothDevice, boolean clearSoftwareUpdate) {
		Logger.info("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : "
						+ bluetoothDevice);
		markConnected("Bluetooth connected", clearSoftwareUpdate);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		if (bleConnected && btSession.getStatusCode() <= 0 && btSession.getStatusFlag() > 0) {
			
		}
	}

	/**
	 * With stopCommand false, only the link fields are cleared, and the caller then does the OTA
	 * notice, session reset and toSPoCFunctionRandom1Min itself. Serial and USB pass true.
	 */
	private void markIdle(String otaMessage, boolean stopCommand) {
		bleConnected = false;
		setLinkType(ConnectionType.NONE);
		resetTransactionData();
		setConnectionState(ConnectionState.IDLE);
		clearDeviceId();
		commandState.reset();
		if (stopCommand) {
			forwardToOta(true, otaMessage);
			btSession.reset();
			toSPoCFunctionRandom1Min();
		}
	}

	void notifyBTDisconnected() {
		if (!btSession.isStartFailed()) {
			Logger.info("[BBDeviceController] [onBTDisconnected] (2)");
		}
		// With false, markIdle leaves btSession untouched, so the start-failure flag and message
		// can still be read below; both are read before reset() clears them.
		markIdle("", false);
		if (btSession.isStartFailed()) {
			String detail = btSession.getFailureMessage();
			btSession.reset();
			handleError(Error.FAIL_TO_START_BT, detail, false);
		} else {
			forwardToOta(true, "Bluetooth disconnected");
			btSession.reset();
			toSPoCFunctionRandom1Min();
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}

	void notifyBTScanStopped() {
		Logger.info("[BBDeviceController] [onBTScanStopped] (2)");
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}

	void notifyBTScanTimeout() {
		Logger.info("[BBDeviceController] [onBTScanTimeout] (2)");
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	void notifyBTScanResults2(final List<BluetoothDevice> foundDevices) {
		Logger.info("[BBDeviceController] [onBTReturnScanResults] (4) foundDevices : "
						+ BluetoothUtil.describeDevices(foundDevices));
		handler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	void reconnectBluetooth(BluetoothDevice bluetoothDevice) {
		if (bleConnected) {
			btSession.setStatusCode(getConnectionStatusCode());
			btSession.setStatusFlag(getConnectionStatusFlag());
			if (btSession.getStatusCode() > 0 || btSession.getStatusFlag() > 0) {
				btSession.setFlagged(true);
			}
		}

		if (btSession.isAwaitingDevice()) {
			btSession.setPendingDevice(bluetoothDevice);
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoLegacy();
				}
			}, 500);
		} else {
			notifyBTConnectedV4(bluetoothDevice, true);
		}
	}

	void notifyBTConnectedV4(final BluetoothDevice bluetoothDevice, boolean clearSoftwareUpdate) {
		Logger.info("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : "
						+ bluetoothDevice);
		markConnected("Bluetooth connected", clearSoftwareUpdate);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		if (bleConnected && btSession.getStatusCode() <= 0 && btSession.getStatusFlag() > 0) {
			
		}
	}

	void notifyBTDisconnectedV4() {
		if (!btSession.isStartFailed()) {
			Logger.info("[BBDeviceController] [onBTDisconnected] (4)");
		}
		markIdle("", false);
		if (btSession.isStartFailed()) {
			String detail = btSession.getFailureMessage();
			btSession.reset();
			handleError(Error.FAIL_TO_START_BT, detail, false);
		} else {
			forwardToOta(true, "Bluetooth disconnected");
			btSession.reset();
			toSPoCFunctionRandom1Min();
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	void notifyPairingError() {
		// Connection state is cleared before the error is reported. A pairingError matching none
		// of these branches, null included, reports nothing but still resets btLeSession.
		markIdle("", false);

		if (btLeSession.pairingError == BtLeSession.PairingError.PASSKEY_INCORRECT) {
			onError(Error.PAIRING_ERROR_INCORRECT_PASSKEY, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.MOBILE_NOT_SUPPORT_LE_SECURE_CONNECTION) {
			onError(Error.BLE_SECURE_CONNECTION_NOT_SUPPORTED, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.CRC) {
			onError(Error.FAIL_TO_START_BT, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.INCORRECT_LENGTH) {
			onError(Error.FAIL_TO_START_BT, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.DEVICE_BEING_LINKED_TO_ANOTHER_MOBILE_ALREADY) {
			onError(Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.UNKNOWN) {
			onError(Error.FAIL_TO_START_BT, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.PASSKEY_TIMEOUT) {
			onError(Error.PAIRING_ERROR, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.OTHER_ERROR_FROM_FW) {
			onError(Error.PAIRING_ERROR, btLeSession.getErrorMessage());
		}

		// Reset comes after the branches because each of them reads getErrorMessage() from the
		// session.
		btLeSession.reset();
	}

	void postEmptyTask() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void postEmptyTaskSecond() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void onBTRequestPairing() {
		Logger.info("[BBDeviceController] [onBTRequestPairing]");
		handler.post(new Runnable() {
			public void run() {
				listener.onBTRequestPairing();
			}
		});
	}

	void onSerialConnected() {
		Logger.info("[BBDeviceController] [onSerialConnected]");
		markConnected("Serial connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialConnected();
			}
		});
	}

	void onSerialDisconnected() {
		Logger.info("[BBDeviceController] [onSerialDisconnected]");
		markIdle("Serial disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	void onUsbConnected() {
		Logger.info("[BBDeviceController] [onUsbConnected]");
		markConnected("USB connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	void onUsbDisconnected() {
		Logger.info("[BBDeviceController] [onUsbDisconnected]");
		markIdle("USB disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	/**
	 * Section : Response
	 * **/

	void notifyCheckCardResult(CheckCardResult cardStatus) {
		Logger.info("[BBDeviceController] [onReturnCheckCardResult] cardStatus : "
				+ cardStatus);
		// commandState is reset here and again in onReturnCheckCardResult. decodeData is passed as
		// null for this status-only form.
		commandState.reset();
		onReturnCheckCardResult(cardStatus, null);
	}

	void onReturnCheckCardResult(final CheckCardResult cardStatus,
			final Hashtable<String, String> decodeData) {
		Logger.info("[BBDeviceController] [onReturnCheckCardResult] cardStatus : "
				+ cardStatus + ", decodeData : " + decodeData);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				// INSERTED_CARD and MSR results reach the listener 100 ms later. The sleep runs on
				// the main looper thread, so other posted callbacks wait behind it. Interruption
				// is ignored.
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}

	void onReturnCancelCheckCardResult(final boolean isSuccess) {
		Logger.info("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : "
				+ isSuccess);
		this.commandState.reset();
		// Cancel also drops the pending request, as a transaction result does.
		btSession.clearPendingRequest();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	/**
	 * Works in two modes. While a device check is pending, it verifies identity and finishes the
	 * connect. Otherwise it hands the info to provisioning, the OTA controller or the listener, in
	 * that priority.
	 */
	void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
		this.commandState.reset();
		// bID and serial number are stored before the awaiting check, so the comparison below
		// already uses the values from this table.
		if (deviceInfoTable.containsKey("bID")) {
			btSession.setBid(deviceInfoTable.get("bID"));
		}
		if (deviceInfoTable.containsKey("serialNumber")) {
			btSession.setSerialNumber(deviceInfoTable.get("serialNumber"));
		}
		if (btSession.isAwaitingDevice()) {
			btSession.setDeviceInfo(deviceInfoTable);
			this.btSession.setFlagged(false);
			String storedBid = btSession.getBid();
			String storedAltBid = btSession.getAltBid();
			String storedSerial = btSession.getSerialNumber();
			// A mismatch needs a non-empty bID that equals neither the alternate bID nor the
			// serial number, and an empty value never counts as a match. bID "A1" with serial "A1"
			// passes; bID "A1", alternate "B2" and serial "C3" fails; an empty bID always passes.
			// All three getters must return non-null, since equalsIgnoreCase is called on each.
			if (!storedBid.equalsIgnoreCase("")
					&& (storedAltBid.equalsIgnoreCase("") || !storedBid
							.equalsIgnoreCase(storedAltBid))
					&& (storedSerial.equalsIgnoreCase("") || !storedBid
							.equalsIgnoreCase(storedSerial))) {
				this.btSession.setMismatch(true);
				this.btSession.setMismatchMessage("Device serial number not match");
				// The state is set to CONNECTED before the disconnect is queued, and no connected
				// callback is sent on this path.
				setConnectionState(ConnectionState.CONNECTED);
				handler.post(new Runnable() {
					public void run() {
						disconnectBTInternal();
					}
				});
			} else if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
				// Passing false keeps btSession from being reset in markConnected, so the device
				// info just stored survives into the connected state.
				notifyBTConnectedV2(this.btSession.getConnectMessage(), false);
			} else {
				notifyBTConnectedV4(this.btSession.getConnectMessage(), false);
			}
		} else {
			Logger.info("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : "
					+ deviceInfoTable);

			if (this.btSession.needsSpocProvisioning()) {
				// The flag is cleared before provisioning starts so it runs once. The return keeps
				// this table from reaching the OTA controller or the listener.
				this.btSession.setNeedsSpoc(false);
				startSPoCSecureProvisioning();
				return;
			}
			
			if (BBDeviceController.isListening) {
				try {
					// Adds "true" or "false" as a string to the caller's table before the OTA
					// controller gets it. Any Throwable there becomes Error.UNKNOWN with an empty
					// message, and the listener gets no device info.
					deviceInfoTable.put("isNewProtocol",
							BBDeviceController.bleConnected + "");
					BBDeviceOTAController.getInstance(null, null)
							.internalFunction2(deviceInfoTable);
				} catch (Throwable e) {
					onError(Error.UNKNOWN, "");
				}
			} else {
				handler.post(new Runnable() {
					public void run() {
						listener.onReturnDeviceInfo(deviceInfoTable);
					}
				});
			}
		}
	}

	/**
	 * Only logs and resets commandState; no listener callback is posted for transaction logs.
	 */
	void notifyEmvTransactionLog(final String[] transactionLogs) {
		Logger.info("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : "
						+ transactionLogs);
		this.commandState.reset();
	}

	/**
	 * Only logs and resets commandState; no listener callback is posted.
	 */
	void notifyEmvLoadLog(final String[] loadLogs) {
		Logger.info("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : "
				+ loadLogs);
		this.commandState.reset();
	}

	void notifyTransactionResult(final TransactionResult transResult, final Hashtable<String, String> data) {
		Logger.info("[BBDeviceController] [onReturnTransactionResult] transResult : "
						+ transResult + ", data : " + data);
		this.commandState.reset();
		this.btSession.clearPendingRequest();
		toSPoCFunctionRandom3MinAttestation();
		
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnTransactionResult(transResult);
			}
		});
	}

	void onReturnBatchData(final String tlvTable) {
		Logger.info("[BBDeviceController] [onReturnBatchData] tlvTable : " + tlvTable);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnBatchData(tlvTable);
			}
		});
	}

	void onReturnReversalData(final String tlvTable) {
		Logger.info("[BBDeviceController] [onReturnReversalData] tlvTable : " + tlvTable);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReversalData(tlvTable);
			}
		});
	}

	void onReturnAmountConfirmResult(final boolean isConfirmed) {
		Logger.info("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : "
				+ isConfirmed);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				// Delays the confirmation callback by 100 ms on the main thread; any Exception
				// from the sleep is ignored.
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				listener.onReturnAmountConfirmResult(isConfirmed);
			}
		});
	}

	void onReturnPinEntryResult(final PinEntryResult pinEntryResult, final Hashtable<String, String> data) {
		Logger.info("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : "
				+ pinEntryResult + ", data : " + data);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPinEntryResult(pinEntryResult, data);
			}
		});
	}

	void onReturnPhoneNumber(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {
		Logger.info("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : "
						+ phoneEntryResult + ", phoneNumber : " + phoneNumber);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
			}
		});
	}

	/**
	 * Only logs and resets commandState; the balance is not passed on to the listener.
	 */
	void notifyEmvCardBalance(boolean isSuccess, String tlv) {
		Logger.info("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : "
						+ isSuccess + ",  tlv : " + tlv);
		this.commandState.reset();
	}

	void onReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
		Logger.info("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : "
						+ isSuccess + ", tlv : " + tlv);
		// The static emvCardNumberRequested flag decides whether this result goes out as card data
		// or is reduced to a masked card number. This method never changes the flag.
		if (!emvCardNumberRequested) {
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		} else {
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					if (!isSuccess) {
						listener.onReturnEmvCardNumber(false, "");
					} else {
						String maskedPAN = (String) decodeTlv(tlv).get("maskedPAN");
						// A missing maskedPAN tag is reported as failure with an empty number, the
						// same as a failed read.
						if (maskedPAN == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// Every f or F becomes X, then trailing X are stripped:
							// "476173FFFFFF0119F" becomes "476173XXXXXX0119". A value made only of
							// f characters ends as "" and is still reported as success.
							maskedPAN = maskedPAN.replaceAll("f", "X")
									.replaceAll("F", "X");
							while (maskedPAN.endsWith("X")) {
								maskedPAN = maskedPAN.substring(0,
										maskedPAN.length() - 1);
							}
							listener.onReturnEmvCardNumber(true, maskedPAN);
						}
					}
				}
			});
		}
	}

	void onReturnEmvCardNumber(final boolean isSuccess, final String cardNumber) {
		Logger.info("[BBDeviceController] [onReturnEmvCardNumber] cardNumber : "
				+ cardNumber);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvCardNumber(isSuccess, cardNumber);
			}
		});
	}

	void onReturnCAPKList(final List<CAPK> capkList) {
		Logger.info("[BBDeviceController] [onReturnCAPKList] capkList : "
				+ BluetoothUtil.describeCapkList(capkList));
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	void onReturnCAPKDetail(final CAPK capk) {
		Logger.info("[BBDeviceController] [onReturnCAPKDetail] capk : "
				+ BluetoothUtil.describeCapk(capk));

		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	void onReturnCAPKLocation(final String location) {

		if (this.commandState.getType() == CommandState.CommandType.REMOVE_CAPK) {
			// An empty location ends the removal as failed without writing anything.
			if (location.equalsIgnoreCase("")) {
				onReturnRemoveCAPKResult(false);
			} else {
				// The removal is done by writing this placeholder key at the given location;
				// location is the only field taken from the device.
				final CAPK emptyCapk = new CAPK();
				emptyCapk.location = location;
				emptyCapk.rid = "0000000000";
				emptyCapk.index = "01";
				emptyCapk.exponent = "03";
				emptyCapk.size = "0008";
				emptyCapk.modulus = "00";
				emptyCapk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";

				// Restarting the command as REMOVE_CAPK makes the coming update response route to
				// onReturnRemoveCAPKResult instead of onReturnUpdateCAPKResult.
				this.commandState.start(CommandState.CommandType.REMOVE_CAPK, 1);
				updateCAPKInternal(emptyCapk);
			}

			
		} else {
			Logger.info("[BBDeviceController] [onReturnCAPKLocation] location : "
							+ location);
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnCAPKLocation(location);
				}
			});
		}
	}

	void onReturnUpdateCAPKResult(final boolean isSuccess) {
		// During a removal, the update result is the removal result, and the update listener is
		// not called.
		if (this.commandState.getType() == CommandState.CommandType.REMOVE_CAPK) {
			onReturnRemoveCAPKResult(isSuccess);
		} else {
			Logger.info("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : "
							+ isSuccess);
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnUpdateCAPKResult(isSuccess);
				}
			});
		}
		
	}

	void onReturnRemoveCAPKResult(final boolean isSuccess) {
		Logger.info("[BBDeviceController] [onReturnRemoveCAPKResult] isSuccess : "
				+ isSuccess);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnRemoveCAPKResult(isSuccess);
			}
		});
	}

	void onReturnEmvReportList(final Hashtable<String, String> data) {
		Logger.info("[BBDeviceController] [onReturnEmvReportList] data : "
				+ data);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReportList(data);
			}
		});
	}

}
