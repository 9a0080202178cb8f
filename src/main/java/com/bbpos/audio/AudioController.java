package com.bbpos.audio;

import android.content.Context;

import com.bbpos.audiocodec.CardConfig;
import com.bbpos.audiocodec.EmvListener;
import com.bbpos.audiocodec.EmvSwipeController;
import com.bbpos.audiocodec.SdkSettings;
import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice.HexUtil;
import com.bbpos.bbdevice001.DeviceBridge;

import java.util.Hashtable;

/**
 * BBDeviceController's audio channel: the audio-jack controller under the names
 * BBDeviceController calls. Each call starts the EmvSwipeController operation of the same
 * purpose; results reach the listener (ControllerCallbackAdapter) through EmvSwipeController's
 * callbacks. With the bridge BBDeviceController joins (useBridge) the channel is in SDK mode and
 * the calls go over the bridge's jack link; auto-config runs on the tone route. Without a bridge,
 * calls with no audio-jack operation are refused with CMD_NOT_AVAILABLE, as isDeviceReady refuses.
 */
public final class AudioController extends EmvSwipeController {
	private static AudioController instance = null;
	private DeviceBridge bridge = null;

	private AudioController(Context context, EmvListener listener) {
		super(context, listener);
	}

	/**
	 * Singleton. The context is needed only for the first call; later calls replace the listener.
	 */
	public static AudioController getInstance(Context context, EmvListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			instance = new AudioController(context, listener);
		} else {
			EmvSwipeController.listener = listener;
		}
		return instance;
	}

	/**
	 * Tears the controller down; the next getInstance builds a new one.
	 */
	public void release() {
		destroy();
		instance = null;
	}

	/**
	 * Drops the bridge of SDK mode, then releases like release().
	 */
	public void shutdown() {
		releaseDevice();
		release();
	}

	/**
	 * Joins the bridge whose jack link the calls take (SDK mode); null leaves them on the tone route.
	 */
	public void useBridge(DeviceBridge bridge) {
		this.bridge = bridge;
		route(true);
	}

	/**
	 * Gives the jack to the bridge's link (SDK mode), when a bridge is joined, or to the tone route.
	 * Only one of them listens to the jack, so a started link hands it over.
	 */
	public void route(boolean toBridge) {
		toBridge = toBridge && bridge != null;
		boolean handOver = getState() == ConnectionMode.AUDIO && sdkMode != toBridge;
		if (handOver) {
			stopAudio();
		}
		deviceController = toBridge ? bridge : null;
		sdkMode = toBridge;
		if (handOver) {
			startAudio();
		}
	}

	private void notAvailable() {
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	public void getDeviceInfo() {
		if (sdkMode) {
			deviceController.getDeviceInfo();
		} else {
			notAvailable();
		}
	}

	/**
	 * Asks the device for its key serial number (on a worker thread over the audio jack) and reports it
	 * as {"ksn": hex}.
	 */
	public void getKsn() {
		if (sdkMode) {
			deviceController.getKsn();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ensureKsn()) {
					Hashtable table = new Hashtable();
					table.put("ksn", HexUtil.toHexString(responseData));
					onReturnKsn(table);
				}
			}
		}).start();
	}

	/**
	 * Keys "amount", "cashbackAmount", "currencyCode" (String) and "transactionType".
	 */
	public boolean setAmount(Hashtable<String, Object> data) {
		Object type = data.get("transactionType");
		if (!(type instanceof TransactionType)) {
			onError(Error.INPUT_INVALID, "");
			return false;
		}
		return startTransaction((String) data.get("amount"), (String) data.get("cashbackAmount"),
				(String) data.get("currencyCode"), (TransactionType) type);
	}

	public boolean setAmountValues(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		return startTransaction(amount, cashbackAmount, currencyCode, transactionType);
	}

	public void cancelSetAmount() {
		if (sdkMode) {
			deviceController.cancelAmountEntry();
		} else {
			cancelCheckCard();
		}
	}

	/**
	 * BBDeviceController's callers may leave the timeout out; the jack controller needs one, so it
	 * is 30 seconds then.
	 */
	public void checkCard(Hashtable<String, Object> data) {
		data.putIfAbsent("checkCardTimeout", "30");
		startCheckCard(data);
	}

	public void startSwipe() {
		startCardCheck();
	}

	public void cancelPinEntry() {
		stopVerifyPin();
	}

	public void bypassPinEntry() {
		if (sdkMode) {
			deviceController.bypassPinEntry();
		} else {
			notAvailable();
		}
	}

	public void sendPinEntryResult(String pin) {
		startVerifyPin(pin);
	}

	public void startEmv(Hashtable<String, Object> data) {
		startStartEmv(data);
	}

	public void selectApplication(int index) {
		if (sdkMode) {
			deviceController.selectApplication(index);
		} else {
			startReadApp(index);
		}
	}

	public void cancelSelectApplication() {
		stopReadApp();
	}

	public void sendServerConnectivity(boolean isConnected) {
		if (sdkMode) {
			deviceController.sendServerConnectivity(isConnected);
		} else {
			notAvailable();
		}
	}

	public void sendOnlineProcessResult(String tlv) {
		if (sdkMode) {
			deviceController.sendOnlineResponse(tlv);
		} else {
			startEmvWithData(tlv);
		}
	}

	public void sendTerminalTime(String terminalTime) {
		startSetTerminalTime(terminalTime);
	}

	public void sendFinalConfirmResult(boolean isConfirmed) {
		if (sdkMode) {
			deviceController.sendFinalConfirm(isConfirmed);
		} else {
			notAvailable();
		}
	}

	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
		if (sdkMode) {
			deviceController.sendAuthResult(isConfirmed, tlv);
		} else {
			notAvailable();
		}
	}

	public void updateAID(Hashtable<String, String> data) {
		if (sdkMode) {
			deviceController.updateAID(data);
		} else {
			notAvailable();
		}
	}

	public void readAID(String appIndex) {
		if (sdkMode) {
			deviceController.readAID(appIndex);
		} else {
			startReadAid();
		}
	}

	public void updateTerminalSetting(String tlv) {
		startUpdateTerminalSetting(tlv);
	}

	public void readTerminalSetting(String tag) {
		startReadTag(tag);
	}

	public void getEmvCardData() {
		startReadCardData();
	}

	public void getEmvCardNumber() {
		if (sdkMode) {
			deviceController.getEmvCardNumber();
		} else {
			notAvailable();
		}
	}

	public void getCAPKList() {
		startCapkDownload();
	}

	public void getCAPKDetail(String location) {
		if (sdkMode) {
			deviceController.getCAPKDetail(location);
		} else {
			notAvailable();
		}
	}

	public void findCAPKLocation(Hashtable<String, String> data) {
		if (sdkMode) {
			deviceController.findCAPKLocation(data);
		} else {
			notAvailable();
		}
	}

	public void updateCapk(CardConfig capk) {
		startCapkLoad(capk);
	}

	public void getEmvReportList() {
		if (sdkMode) {
			deviceController.getEmvReportList();
		} else {
			notAvailable();
		}
	}

	public void getEmvReport(String applicationIndex) {
		if (sdkMode) {
			deviceController.getEmvReport(applicationIndex);
		} else {
			notAvailable();
		}
	}

	public void encryptPin(Hashtable<String, Object> data) {
		startEncryptPin(data);
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		startEncryptData(data);
	}

	public void powerOnIcc() {
		startPowerOnCard();
	}

	public void powerOffIcc() {
		if (sdkMode) {
			deviceController.powerOffIcc();
		} else {
			startPowerOff();
		}
	}

	/**
	 * The length is carried by the APDU itself on the audio jack.
	 */
	public void sendApdu(String apdu, int apduLength) {
		startSendApdu(apdu);
	}

	public void sendApduWithoutLength(String apdu) {
		startSendApdu(apdu);
	}

	public void initSession(String vendorToken) {
		if (sdkMode) {
			deviceController.initSession(vendorToken);
		} else {
			startCheckSession();
		}
	}

	public boolean isSessionInitialized() {
		return sdkMode ? deviceController.isSessionInitialized() : isDeviceReady();
	}

	/**
	 * Drops the command in flight and its answers; in SDK mode the reader ends the session.
	 */
	public void resetSession() {
		if (sdkMode) {
			deviceController.resetSession();
		} else {
			abortOperation();
		}
	}

	/**
	 * Auto-config tunes the tone route, so it runs there; BBDeviceController gives the jack back to
	 * the bridge (route) when the run ends.
	 */
	public void startAutoConfig() {
		route(false);
		startAudioCheck();
	}

	public void cancelAutoConfig() {
		stopAudioCheck();
		route(true);
	}

	/**
	 * Takes settings text as onAutoConfigCompleted reported it; it applies with the next device
	 * answer.
	 */
	public void setAutoConfig(String settings) {
		SdkSettings.pendingText = settings;
	}

	public void resetConfig() {
		clearPendingText();
	}

	public void startNfcDetection(Hashtable<String, Object> data) {
		if (sdkMode) {
			deviceController.startNfcDetection(data);
		} else {
			startNfcDetect();
		}
	}

	public void stopNfcDetection(Hashtable<String, Object> data) {
		if (sdkMode) {
			deviceController.stopNfcDetection(data);
		} else {
			notAvailable();
		}
	}

	public void nfcDataExchange(Hashtable<String, Object> data) {
		if (sdkMode) {
			deviceController.nfcDataExchange(data);
		} else {
			notAvailable();
		}
	}

	public void isDeviceHere() {
		onDeviceHere(isDeviceConnected());
	}

	public void sendCommand(String data) {
		if (sdkMode) {
			deviceController.sendSPoCCommand(data);
		} else {
			startCommand(HexUtil.toBytes(data));
		}
	}

	/**
	 * In SDK mode the reader is told to cancel; on the tone route the command in flight and its
	 * answers are dropped.
	 */
	public void cancel() {
		if (sdkMode) {
			deviceController.sendCancel();
		} else {
			abortOperation();
		}
	}

	public void setDetectEnabled(boolean detect) {
		SdkSettings.detectDevice = detect;
	}

	public boolean isDetectEnabled() {
		return SdkSettings.detectDevice;
	}
}
