/*
 * Drives a card reader either over the headphone-jack audio link (the tone route) or, in SDK mode,
 * through a DeviceBridge, and reports outcomes to one EmvListener. Most start methods check the
 * connection state, then (on the tone route) device presence and the busy flag, validate their
 * input and run the work in a task on a new thread. Answers come back through onCommandReceived,
 * dispatchCommand and the onReturn and onRequest methods, which log and post callbacks to the
 * handler. All fields but the connection state are static and shared by every instance: queue,
 * audio controller, pending amounts, chunked data and the tag-request cursor. startAudio must move
 * the state out of NONE before most operations are accepted, and destroy ends the controller so
 * later guarded calls throw.
 */
package com.bbpos.audiocodec;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.audiocodec.OtaSupport.CardCheckStatus;
import com.bbpos.audiocodec.OtaSupport.EmvResult;
import com.bbpos.audiocodec.OtaSupport.KeyLoadType;
import com.bbpos.audiocodec.OtaSupport.NfcExchangeStatus;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.BBDeviceController.EmvOption;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice.BBDeviceController.VASResult;
import com.bbpos.bbdevice.CommandResponse;
import com.bbpos.bbdevice.DataPacket;
import com.bbpos.bbdevice.DebugLog;
import com.bbpos.bbdevice.HexUtil;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.DeviceBridge;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.DisplayText;
import com.bbpos.bbdevice001.DeviceBridge.TransactionTypeInput;
import com.bbpos.bbdevice001.DeviceBridge.TransportType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

public class EmvSwipeController {
	static {
		EmvSwipeController.class.getName();
	}

	/**
	 * The only instance field. It is NONE until startAudio sets AUDIO, and most start methods
	 * refuse with COMM_LINK_UNINITIALIZED while it is NONE; ensureInitialized and a failed audio
	 * start put it back to NONE.
	 */
	private ConnectionMode state = ConnectionMode.NONE;
	static Context appContext;
	static AudioController audioController;
	/**
	 * Static, so the queue made by the newest instance serves every instance; it orders outgoing
	 * packets on the tone route.
	 */
	static CommandQueue commandQueue;
	/**
	 * The bridge used in SDK mode; connectDevice waits for it to be set, and releaseDevice and
	 * destroy clear it.
	 */
	protected static DeviceBridge deviceController;
	/**
	 * Created in the constructor; every listener callback is posted here.
	 */
	static Handler handler;
	/**
	 * Static, so constructing a second controller sends the first one's callbacks to the new
	 * listener.
	 */
	protected static EmvListener listener;
	/**
	 * The controller a subclass made current last (PartnerEmvSwipeController.getInstance sets it).
	 */
	static EmvSwipeController currentController;
	/**
	 * Monitor ensureKsn waits on; onResponseData, the -15 branch of onCommandReceived and a
	 * COMM_ERROR in onError notify it.
	 */
	protected static final Object lock = new Object();
	/**
	 * Decodes incoming packets; dispatchCommand compares its tracked command code with each
	 * packet's.
	 */
	static ResponseHandler responseHandler;
	protected static byte[] cipherModeFragment = {67, 66, 47, 78, 111, 80, 97};
	
	/**
	 * True when commands go through the DeviceBridge; then most methods skip the presence and busy
	 * checks and several forward straight to deviceController.
	 */
	protected static boolean sdkMode = false;
	/**
	 * While set, the next auto-config error restarts auto-config instead of reaching the listener,
	 * and stopAudio and destroy leave the audio held by SdkSettings.
	 */
	protected static boolean autoConfigActive = false;
	protected static boolean standbyEnabled = false;
	/**
	 * Last auto-config percentage on the tone route; startAudioCheck resets it to 0.
	 */
	protected static double progress = 0;
	/**
	 * Music-stream volume read at construction and written back by destroy.
	 */
	private static int savedVolume = 0;
	/**
	 * Set by abortOperation; while true, onCommandReceived and dispatchCommand drop everything.
	 * sendCommand clears it.
	 */
	private static boolean cancelled = false;
	
	/**
	 * Number of applications in the last selection request; -1 means no list has arrived, so
	 * startReadApp rejects every index until one does.
	 */
	private static int appCount = -1;
	/**
	 * Set when the device asked for an amount on the tone route before startTransaction supplied
	 * one; startTransaction then starts the swipe itself.
	 */
	static boolean amountRequested = false;
	/**
	 * Pending transaction values, filled by startTransaction or startStartEmv and packed by
	 * buildAuthData.
	 */
	static String amount = "0";
	static String cashbackAmount = "0";
	static String currencyCode = "";
	static TransactionType transactionType = null;
	/**
	 * Bytes sent in 240-byte chunks; batchIndex selects the chunk and is shared with the
	 * reversalData chunking.
	 */
	static byte[] batchData;
	static int batchIndex = 0;
	/**
	 * Chunked by sendReversalChunk, which runs when an answer naming command 104 finishes in
	 * onCommandReceived.
	 */
	static byte[] reversalData;
	
	/**
	 * Set by a frame with status -16; sendCommand and every received frame clear it first.
	 */
	protected static boolean onlineActive = false;
	protected static boolean pinRequested = false;
	
	/**
	 * The table last given to startUpdateAid; together with extraTags it decides whether extra tag
	 * requests follow the main ones.
	 */
	protected static Hashtable pendingTags;
	/**
	 * Answer bytes ensureKsn waits for; null means none yet, and while it is non-null ensureKsn
	 * sends nothing.
	 */
	protected static byte[] responseData = null;
	/**
	 * Further fields of a table entry coded "15"; null means a single answer goes straight to the
	 * listener through onResponse.
	 */
	protected static String[] extraTags;
	/**
	 * Set while raw data of SDK mode (DataSendTask) waits for the bridge's APDU answer, which goes
	 * to onResponse as on the tone route; an APDU call (startSendApdu) clears it.
	 */
	static boolean rawData = false;
	/**
	 * Table keys in ascending order, parallel to tagNames; answers are stored in resultTable under
	 * these keys.
	 */
	private static int[] tagIndexes;
	/**
	 * One request string per table entry; tagIndex is the next entry to send or, after an answer,
	 * how many have been answered.
	 */
	static String[] tagNames;
	static int tagIndex;
	/**
	 * Compared against extraTags.length in sendNextTagOrFinish to decide whether another extra tag
	 * is sent.
	 */
	static int pendingCount;
	/**
	 * Answers collected for the listener's batch result, keyed by the table's keys.
	 */
	private static Hashtable resultTable;
	
	/**
	 * Jack plug watcher; it is null before the first construction and after destroy, which is what
	 * ensureInitialized tests.
	 */
	private static HeadsetReceiver headsetReceiver;
	static boolean usbConnected = false;
	/**
	 * Chooses which callback type onReturnEmvCardDataResult posts.
	 */
	static boolean alternateMode = false;

	protected static final byte[] magicBytes = new byte[] {(byte) 0xE2, (byte) 0x98, (byte) 0xE2, (byte) '1'};
	
	/**
	 * Resets every static field to its idle value, because the statics survive earlier instances,
	 * wires the new helpers into SdkSettings and replaces any headset receiver an earlier instance
	 * registered.
	 */
	protected EmvSwipeController(Context context, EmvListener emvListener) {
		appContext = context.getApplicationContext();
		listener = emvListener;
		// Helpers left by an earlier instance are still set at this point and get re-applied if
		// routing changed; on a first construction they are null and skipped.
		refreshSettings(false);
				
		DebugLog.init();
		
		// Handler() binds to this thread's Looper, so every listener callback runs on the thread
		// that built the controller; that thread needs a Looper.
		handler = new Handler();
		commandQueue = new CommandQueue(this, context);
		audioController = new AudioController(this);
		responseHandler = new ResponseHandler(this);
		
		responseData = null;
		sdkMode = false;
		autoConfigActive = false;
		progress = 0;
		cancelled = false;
		usbConnected = false;
		
		appCount = -1;
		amountRequested = false;
		// buildAuthData pads an empty amount to all zeros, so "" packs the same as "0".
		amount = "";
		cashbackAmount = "";
		currencyCode = "";
		transactionType = null;
		batchData = null;
		batchIndex = 0;
		
		onlineActive = false;
		pinRequested = false;
		
		pendingTags = null;
		extraTags = null;
		tagIndexes = null;
		tagNames = null;
		tagIndex = 0;
		pendingCount = 0;
		resultTable = null;
		
		alternateMode = false;
		
		SdkSettings.owner = this;
		SdkSettings.commandQueue = commandQueue;
		SdkSettings.audioController = audioController;
		SdkSettings.appContext = context;

		// A receiver left by an earlier instance is unregistered first so only one listens; a
		// failure there, such as it already being unregistered, is ignored.
		if (headsetReceiver != null) {
			try {
				appContext.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
			}
		}
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// Saved before adjustVolume can change the stream, so destroy can restore it.
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		headsetReceiver = new HeadsetReceiver(this, this);
		appContext.registerReceiver(headsetReceiver, intentFilter);
	}
	
	/**
	 * Re-applies the routing settings, passing force to SdkSettings.applyRouting, then pushes them
	 * to the audio controller only if the route mode changed and to the command queue only if the
	 * routed flag changed. The null checks cover a first constructor call, before any helper
	 * exists.
	 */
	private static void refreshSettings(boolean force) {
		int previousRouteMode = SdkSettings.routeMode;
		boolean previousAudioRouted = SdkSettings.audioRouted;
		SdkSettings.applyRouting(force);
		if ((audioController != null) && (previousRouteMode != SdkSettings.routeMode)) {
			audioController.applySettings();
		}
		if ((commandQueue != null) && (previousAudioRouted != SdkSettings.audioRouted)) {
			commandQueue.applySettings();
		}
	}
	
	/**
	 * Throws IllegalStateException once destroy has cleared headsetReceiver, dropping state to
	 * NONE first so later state checks also refuse.
	 */
	private void ensureInitialized() {
		if (headsetReceiver == null) {
			state = ConnectionMode.NONE;
			throw new IllegalStateException("EmvSwipeController has been deleted already");
		}
	}
	
	/**
	 * Sets the music-stream volume by one of three paths. With useDelayedVolume the work goes to
	 * VolumeAdjustTask 300 ms later; on one device model the stream is muted and a retry task
	 * posted if the read-back is not 0; otherwise it is set to maximum minus volumeOffset, e.g.
	 * maximum 15 and offset 2 give 13, and a retry task is posted if the read-back differs.
	 */
	final void adjustVolume() {
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// This model is muted first, before whichever path below sets the stream again.
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		
		if (SdkSettings.useDelayedVolume) {
			handler.postDelayed(new VolumeAdjustTask(this, audioManager), 300L);
		}
		else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				handler.post(new MuteRetryTask(this, audioManager));
			}
		}
		else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - SdkSettings.volumeOffset, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
					- SdkSettings.volumeOffset) {
				handler.post(new VolumeRetryTask(this, audioManager));
			}
		}
	}
	
	/**
	 * Posts ConnectDeviceTask to the handler and blocks the caller, polling every 10 ms, until
	 * deviceController is non-null and the forwarder reports ready, then pauses 500 ms more. The
	 * task runs on the handler's thread, so calling this on that thread would keep the task from
	 * running. Interrupts are printed and the wait goes on; there is no timeout.
	 */
	protected final void connectDevice(Hashtable connectOptions) {
		// Cleared first so the loop cannot end on a bridge left by an earlier connection.
		deviceController = null;
		DeviceEventForwarder forwarder = new DeviceEventForwarder(this);
		handler.post(new ConnectDeviceTask(this, forwarder, connectOptions));
		
		// wait until the device bridge has been created and reported ready
		while (true) {
			if ( (deviceController != null) && forwarder.ready ) {
				break;
			}
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a fresh command: zeroes the audio retry counter and clears onlineActive and
	 * cancelled, so a send after abortOperation resumes frame handling. Returns false when the
	 * queue refuses the command; callers report DEVICE_BUSY.
	 */
	protected static boolean sendCommand(DataPacket command) {
		audioController.retryCount = 0;
		onlineActive = false;
		cancelled = false;
		return commandQueue.sendCommand(command);
	}
	
	/**
	 * Queues a bare frame for the command with status byte 0; sendFrameAlt differs only in using
	 * status byte 0xF2.
	 */
	protected static void sendFrame(byte command) {
		CommandResponse frame = new CommandResponse(command, (byte) 0);
		commandQueue.sendPacket(frame);
	}
	
	protected static void sendFrameAlt(byte command) {
		CommandResponse frame = new CommandResponse(command, (byte) 0xF2);
		commandQueue.sendPacket(frame);
	}
	
	/**
	 * Acts on a status frame by its status code: -16 marks online activity, -14 asks for a resend,
	 * -15 either completes a pending ensureKsn or reports CMD_NOT_AVAILABLE, -13 reports a
	 * timeout, -12 is ignored, and -11 and -10 report low battery. A finished frame naming command
	 * 122, 126 or 104 continues its flow: waiting for a card, a successful cancel, or the next
	 * reversal chunk.
	 */
	protected final void onCommandReceived(CommandResponse frame) {
		onlineActive = false;
		// After abortOperation every frame is dropped until the next sendCommand.
		if (cancelled) {
			return;
		}
		// While SdkSettings is busy only -12 matters, and it makes the queue resend; every other
		// frame is dropped.
		if (SdkSettings.busy) {
			if (frame.getStatus() == -12) {
				commandQueue.retry();
			}
			return;
		}

		if (frame.getStatus() == -16) {
			onlineActive = true;
			return;
		}
		if (frame.getStatus() == -14) {
			commandQueue.retry();
			return;
		}
		if (frame.getStatus() == -15) {
			// With no answer stored an ensureKsn caller may be waiting: the command is finished,
			// responseData becomes "000000" so ensureKsn returns true, and the lock is notified.
			if (responseData == null) {
				commandQueue.finishCommand(frame);
				responseData = HexUtil.toBytes("000000");
				synchronized (lock) {
					lock.notify();
				}
				return;
			} else {
				// Once an answer is stored, the frame is reported as CMD_NOT_AVAILABLE only when
				// it names the command now in flight; otherwise it is left as is.
				if (commandQueue.getCurrentCommand() == frame.getCommand()) {
					this.onError(Error.CMD_NOT_AVAILABLE, "");
					commandQueue.finishCommand(frame);
					return;
				}
			}
		} else if (frame.getStatus() == -13) {
			this.onError(Error.TIMEOUT, "");
			commandQueue.finishCommand(frame);
			return;
		} else {
			if (frame.getStatus() == -12) {
				return;
			}
			// -11 reports LOW and then routes like a normal finish; -10 below reports
			// CRITICALLY_LOW and stops without routing by command.
			if (frame.getStatus() == -11) {
				this.onBatteryLow(BatteryStatus.LOW);
				commandQueue.finishCommand(frame);
				if (frame.getCommand() == 122) {
					this.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
					return;
				}
				if (frame.getCommand() == 126) {
					this.onReturnCancelCheckCardResult(true);
					return;
				}
				if (frame.getCommand() == 104) {
					this.sendReversalChunk();
					return;
				}
			} else if (frame.getStatus() == -10) {
				this.onBatteryLow(BatteryStatus.CRITICALLY_LOW);
				commandQueue.finishCommand(frame);
				return;
			} else {
				// Any other status finishes the command and routes by command code, e.g. a frame
				// for 126 tells the listener the cancel succeeded.
				commandQueue.finishCommand(frame);
				if (frame.getCommand() == 122) {
					this.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
					return;
				}
				if (frame.getCommand() == 126) {
					this.onReturnCancelCheckCardResult(true);
					return;
				}
				if (frame.getCommand() == 104) {
					this.sendReversalChunk();
				}
			}
		}
	}
	
	/**
	 * Runs SetAmountTask on a new thread after the presence and busy checks. It is called from
	 * onRequestSetAmount or startTransaction, whichever of the device's request and the app's
	 * amount comes second.
	 */
	private void startSwipe() {
		boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
		if (!deviceDetected) {
			this.onNoDeviceDetected();
			return;
		}
		if (SdkSettings.busy) {
			this.onError(Error.DEVICE_BUSY, "");
			return;
		}
		Thread thread = new Thread(new SetAmountTask(this));
		thread.start();
	}
	
	/**
	 * Packs the pending transaction as amount, cashback, currency and one type byte. Each amount
	 * becomes 12 digits: the integer part is left-padded with zeros to 12 minus the currency's
	 * decimal count and the fraction right-padded to that count, so "12.5" with 2 decimals gives
	 * "0000000012" plus "50". INQUIRY writes six zero bytes for each amount instead. A type
	 * outside the listed ones, null included, gives an empty array.
	 */
	protected static byte[] buildAuthData() {
		String amountText = amount;
		String cashbackText = cashbackAmount;
		String currency = currencyCode;
		TransactionType type = transactionType;

		byte[] amountBytes;
		ByteArrayOutputStream ops;
		// Falls back to 2 when the currency code is missing from DataConverter.codeTable.
		int decimalPlaces = 2;
		
		if (DataConverter.codeTable.containsKey(currency)) {
			decimalPlaces = ((Integer) DataConverter.codeTable.get(currency)).intValue();
		}
		
		String intPart = "";
		String decPart = "";
		
		int decIndex = amountText.indexOf(".");
		if (decIndex != -1) {
			intPart = amountText.substring(0, decIndex);
			decPart = amountText.substring(decIndex + 1);
		}
		else {
			intPart = amountText;
		}
		// Callers must limit the fraction to decimalPlaces digits, as the patterns in
		// startTransaction and startStartEmv do; a longer fraction is kept whole and lengthens the
		// string.
		while (intPart.length() < 12 - decimalPlaces) {
			intPart = "0" + intPart;
		}
		while (decPart.length() < decimalPlaces){
			decPart = decPart + "0";
		}
		String amountString = intPart + decPart;
		amountBytes = HexUtil.toBytes(amountString);
		
		intPart = "";
		decPart = "";
		
		decIndex = cashbackText.indexOf(".");
		if (decIndex != -1) {
			intPart = cashbackText.substring(0, decIndex);
			decPart = cashbackText.substring(decIndex + 1);
		}
		else {
			intPart = cashbackText;
		}
		while (intPart.length() < 12 - decimalPlaces) {
			intPart = "0" + intPart;
		}
		while (decPart.length() < decimalPlaces) {
			decPart = decPart + "0";
		}
		amountString = intPart + decPart;
		byte[] cashbackBytes = HexUtil.toBytes(amountString);
		// startTransaction and startStartEmv pad the stored currency to 4 characters and require
		// it to convert to 2 bytes.
		byte[] currencyBytes = HexUtil.toBytes(currency);

		ops = new ByteArrayOutputStream();
		// The branches differ only in the final type byte, except INQUIRY, which also zeroes both
		// amounts.
		if (type == TransactionType.GOODS) {
			ops.write(amountBytes, 0, amountBytes.length);
			ops.write(cashbackBytes, 0, cashbackBytes.length);
			ops.write(currencyBytes, 0, currencyBytes.length);
			int intValue = 4;
			ops.write(intValue);
			
		}
		else if (type == TransactionType.SERVICES) {
			ops.write(amountBytes, 0, amountBytes.length);
			ops.write(cashbackBytes, 0, cashbackBytes.length);
			ops.write(currencyBytes, 0, currencyBytes.length);
			int intValue = 8;
			ops.write(intValue);
			
		}
		else if (type == TransactionType.CASHBACK) {
			ops.write(amountBytes, 0, amountBytes.length);
			ops.write(cashbackBytes, 0, cashbackBytes.length);
			ops.write(currencyBytes, 0, currencyBytes.length);
			int intValue = 2;
			ops.write(intValue);
			
		}
		else if (type == TransactionType.INQUIRY) {
			ops.write(new byte[6], 0, 6);
			ops.write(new byte[6], 0, 6);
			ops.write(currencyBytes, 0, currencyBytes.length);
			int intValue = 6;
			ops.write(intValue);
			
		}
		else if (type == TransactionType.TRANSFER) {
			ops.write(amountBytes, 0, amountBytes.length);
			ops.write(cashbackBytes, 0, cashbackBytes.length);
			ops.write(currencyBytes, 0, currencyBytes.length);
			int intValue = 16;
			ops.write(intValue);
			
		}
		else if (type == TransactionType.PAYMENT) {
			ops.write(amountBytes, 0, amountBytes.length);
			ops.write(cashbackBytes, 0, cashbackBytes.length);
			ops.write(currencyBytes, 0, currencyBytes.length);
			int intValue = 18;
			ops.write(intValue);
			
		}
		else if (type == TransactionType.REFUND) {
			ops.write(amountBytes, 0, amountBytes.length);
			ops.write(cashbackBytes, 0, cashbackBytes.length);
			ops.write(currencyBytes, 0, currencyBytes.length);
			int intValue = 20;
			ops.write(intValue);
			
		}
		return ops.toByteArray();
	}

	/**
	 * Copies the 240-byte chunk of batchData at batchIndex and sends it on a new thread through
	 * BatchChunkTask, passing config along. The last chunk is shorter: 500 bytes give chunks of
	 * 240, 240 and 20, and at batchIndex 3 the length goes negative and nothing is sent.
	 * batchIndex is not advanced here.
	 */
	protected final void sendBatchChunk(Hashtable config) {
		int chunkLen = 0;
		final int bLen;
		if (batchIndex * 240 + 240 > batchData.length) {
			chunkLen = batchData.length - batchIndex * 240;
		} else {
			chunkLen = 240;
		}
		bLen = chunkLen;
		// Zero or negative once every chunk is past, e.g. exactly 480 bytes at batchIndex 2, so
		// the call ends quietly.
		if (chunkLen <= 0) {
			return;
		}

		final byte[] chunk = new byte[chunkLen];
		System.arraycopy(batchData, batchIndex * 240, chunk, 0, chunkLen);
		Thread bThread = new Thread(new BatchChunkTask(this, config, chunk, bLen));
		bThread.start();
	}
	
	/**
	 * Same chunking over reversalData, sharing batchIndex, sent through ReversalChunkTask;
	 * onCommandReceived calls it when an answer naming command 104 finishes.
	 */
	protected final void sendReversalChunk() {
		int chunkLen=0;
		final int bLen;
		if (batchIndex * 240 + 240 > reversalData.length) {
			chunkLen = reversalData.length - batchIndex * 240;
		} else {
			chunkLen = 240;
		}
		bLen = chunkLen;
		if (chunkLen <= 0) {
			return;
		}

		final byte[] chunk = new byte[chunkLen];
		System.arraycopy(reversalData, batchIndex * 240, chunk, 0, chunkLen);
		Thread bThread = new Thread(new ReversalChunkTask(this, chunk, bLen));
		bThread.start();
	}
	
	/**
	 * Starts CommandSendTask for the current tagNames entry; on the tone route it first requires a
	 * live controller, a detected device and an idle SdkSettings.
	 */
	private void sendTagRequest() {
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CommandSendTask(this));
		thread.start();

	}

	/**
	 * After the main entries, extra tags go out one task at a time while a table is pending and
	 * pendingCount is below extraTags.length; otherwise resultTable goes to the listener as the
	 * batch result.
	 */
	private void sendNextTagOrFinish() {
		if (pendingTags != null && extraTags != null && pendingCount < extraTags.length) {
			if (!sdkMode) {
				this.ensureInitialized();

				boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
				if (!deviceDetected) {
					this.onNoDeviceDetected();
					return;
				}
				if (SdkSettings.busy) {
					this.onError(Error.DEVICE_BUSY, "");
					return;
				}
			}
			Thread thread = new Thread(new ExtraTagRequestTask(this));
			thread.start();
		} else {
			this.onReturnViposBatchExchangeApduResult(resultTable);
		}
	}

	/**
	 * Stores one answer under its table key and advances tagIndex, sending the next request while
	 * entries remain. After the last answer, only that answer's 9000 suffix is checked: without it
	 * the table collected so far goes to the listener, with it extra tags follow. With keys 1, 2
	 * and 3, answers fill keys 1, 2 and 3 and the third decides.
	 */
	protected final void onTagResponse(String tlv) {
		resultTable.put(tagIndexes[tagIndex], tlv);
		tagIndex += 1;
		
		if (tagIndex < tagNames.length) {
			sendTagRequest();
		}
		
		if (tagIndex >= tagNames.length) {
			resultTable.put(tagIndexes[tagIndex - 1], tlv);
			boolean success = tlv.endsWith("9000");
			if (!success) {
				this.onReturnViposBatchExchangeApduResult(resultTable);
				return;
			}
			sendNextTagOrFinish();
		}
	}

	/**
	 * The answer to a tag request of SDK mode (CommandSendTask, ExtraTagRequestTask): the values
	 * of the tags asked. A table comes only with the reader's success, which its answer over the
	 * jack tells by the status word 9000, so the values and 9000 go where ResponseHandler hands
	 * that answer.
	 */
	protected final void onFilteredDataReceived(Hashtable table) {
		// Hashtable iteration order is not defined, so with several values the order of the joined
		// text is not fixed.
		String values = "";
		for (Object value : table.values()) {
			values += value;
		}
		if (tagIndex < tagNames.length) {
			onTagResponse(values + "9000");
		} else {
			onResponse(values + "9000");
		}
	}

	/**
	 * Handles a single answer. With extra tags pending it is stored under the key of the last
	 * table entry, because tagIndex has passed the end, checked for 9000 and followed by the next
	 * extra tag or the result; without extra tags it goes to the listener as a plain exchange
	 * result.
	 */
	protected final void onResponse(String tlv) {
		if (extraTags != null) {
			resultTable.put(tagIndexes[tagIndex - 1], tlv);
			boolean success = tlv.endsWith("9000");
			if (!success) {
				this.onReturnViposBatchExchangeApduResult(resultTable);
				return;
			}
			sendNextTagOrFinish();
		} else {
			this.onReturnViposExchangeApduResult(tlv);
		}
	}

	/**
	 * Blocks the calling thread until responseData is filled, sending command 80 with payload
	 * keyId, 0, -6 only when nothing is stored yet. The wait ends on onResponseData, a -15 status
	 * frame or a COMM_ERROR; only the last leaves responseData null, which returns false. A
	 * refused send reports DEVICE_BUSY and returns false at once; an interrupt also ends the wait,
	 * and there is no timeout.
	 */
	protected final boolean ensureKsn() {
		if (responseData == null) {
			byte[] payload = new byte[3];
			payload[0] = SdkSettings.keyId;
			payload[2] = -6;
			DataPacket command = new DataPacket((byte) 80, payload);
			
			boolean sent = false;
			// The lock is held from the send on, so the answer's notify cannot come before the wait.
			synchronized (lock) {
				sent = sendCommand(command);
				if (!sent) {
					this.onError(Error.DEVICE_BUSY, "");
					return false;
				}
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		if (responseData == null) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike most start methods it checks only device presence, not connection state or busy, and
	 * returns whether StartCardCheckTask was started.
	 */
	protected final boolean startCardCheck() {
		boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
		if (!deviceDetected) {
			this.onNoDeviceDetected();
			return false;
		}
		Thread thread = new Thread(new StartCardCheckTask(this));
		thread.start();
		return true;
	}

	/**
	 * Checks device presence only, then sends the raw data through DataSendTask; returns false
	 * when no device is detected.
	 */
	protected final boolean startCommand(byte[] data) {
		boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
		if (!deviceDetected) {
			this.onNoDeviceDetected();
			return false;
		}
		// a raw data answer is no extra tag of an earlier tag request
		extraTags = null;
		Thread thread = new Thread(new DataSendTask(this, data));
		thread.start();
		return true;
	}
	
	/**
	 * Stores the answer before notifying, so ensureKsn sees it non-null when it wakes; routing is
	 * refreshed in between.
	 */
	protected final void onResponseData(byte[] data) {
		responseData = data;
		refreshSettings(false);
		synchronized (lock) {
			lock.notify();
		}
	}
	
	/**
	 * Hands a decoded packet to the ResponseHandler. Nothing happens after abortOperation, and a
	 * packet for command 78 is dropped while another command is in flight. The queue is cleared
	 * before handling when the packet names a different command than the handler tracks or carries
	 * status 0.
	 */
	protected static void dispatchCommand(DataPacket command) {
		if (cancelled) {
			return;
		}

		if ((command.getCommand() == 78) && (commandQueue.getCurrentCommand() != -1)) {
			return;
		}
		
		if ( (responseHandler.getCommandCode() != command.getCommand()) || (command.getStatus() == 0) ) {
			commandQueue.clear();
		}
		
		responseHandler.handle(command);
	}

	/**
	 * Like the other onReturn and onRequest methods below, this logs and posts a callback object
	 * to handler, so the listener runs on the handler's thread rather than on the worker thread
	 * that produced the event, in posting order.
	 */
	protected final void onWaitingForCard(CheckCardMode checkCardMode) {
		DebugLog.log("[EmvSwipe] [onWaitingForCard] checkCardMode : " + checkCardMode);
		handler.post(new WaitingForCardCallback(this, checkCardMode));
	}

	protected final void onOnlineProcessDataDetected() {
		DebugLog.log("[EmvSwipe] [onOnlineProcessDataDetected]");
		handler.post(new OnlineProcessDataDetectedCallback(this));
	}

	protected final void onBatchDataDetected() {
		DebugLog.log("[EmvSwipe] [onBatchDataDetected]");
		handler.post(new BatchDataDetectedCallback(this));
	}

	protected final void onReversalDataDetected() {
		DebugLog.log("[EmvSwipe] [onReversalDataDetected]");
		handler.post(new ReversalDataDetectedCallback(this));
	}

	/**
	 * Reports through onReturnCheckCardDecoded with no decode data.
	 */
	protected final void onReturnCheckCardResult(CardCheckStatus cardStatus) {
		DebugLog.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		this.onReturnCheckCardDecoded(cardStatus, null);
	}

	protected final void onReturnEncryptPinResult(boolean isSuccess, Hashtable data) {
		DebugLog.log("[EmvSwipe] [onReturnEncryptPinResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new EncryptPinResultCallback(this, isSuccess, data));
	}

	protected final void onReturnEncryptDataResult(boolean isSuccess, Hashtable data) {
		DebugLog.log("[EmvSwipe] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new EncryptDataResultCallback(this, isSuccess, data));
	}

	protected final void onReturnCheckCardDecoded(CardCheckStatus card, Hashtable decodeData) {
		DebugLog.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + card + ", decodeData : " + decodeData);
		handler.post(new CheckCardResultCallback(this, card, decodeData));
	}

	protected final void onReturnCancelCheckCardResult(boolean isSuccess) {
		DebugLog.log("[EmvSwipe] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
		handler.post(new CancelCheckCardResultCallback(this, isSuccess));
	}

	/**
	 * Reports through onReturnStartEmvResultKsn with an empty KSN.
	 */
	protected final void onReturnStartEmvResult(EmvResult loadResult) {
		DebugLog.log("[EmvSwipe] [onReturnStartEmvResult] result : " + loadResult);
		this.onReturnStartEmvResultKsn(loadResult, "");
	}

	protected final void onReturnStartEmvResultKsn(EmvResult result, String ksn) {
		DebugLog.log("[EmvSwipe] [onReturnStartEmvResult] result : " + result + ", ksn : " + ksn);
		handler.post(new StartEmvResultCallback(this, result, ksn));
	}

	/**
	 * While SdkSettings is busy the info is not reported: the queue is cleared and
	 * SdkSettings.setInterrupted gets true, where the power, reset and standby events below pass
	 * false.
	 */
	protected final void onReturnDeviceInfo(Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnDeviceInfo] deviceInfoTable : " + table);
		if (SdkSettings.busy) {
			commandQueue.clear();
			SdkSettings.setInterrupted(true);
			return;
		}
		handler.post(new DeviceInfoCallback(this, table));
	}

	protected final void onReturnCAPKList(List list) {
		DebugLog.log("[EmvSwipe] [onReturnCAPKList] capkList : " + list);
		handler.post(new CapkListCallback(this, list));
	}

	protected final void onReturnCAPKDetail(CardConfig config) {
		DebugLog.log("[EmvSwipe] [onReturnCAPKDetail] capk : " + config);
		handler.post(new CapkDetailCallback(this, config));
	}

	protected final void onReturnCAPKLocation(String location) {
		DebugLog.log("[EmvSwipe] [onReturnCAPKLocation] location : " + location);
		handler.post(new CapkLocationCallback(this, location));
	}

	protected final void onReturnUpdateCAPKResult(boolean isSuccess) {
		DebugLog.log("[EmvSwipe] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
		handler.post(new UpdateCapkResultCallback(this, isSuccess));
	}

	protected final void onReturnEmvReportList(Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnEmvReportList] data : " + table);
		handler.post(new EmvReportListCallback(this, table));
	}

	protected final void onReturnEmvReport(String tlv) {
		DebugLog.log("[EmvSwipe] [onReturnEmvReport] tlv : " + tlv);
		handler.post(new EmvReportCallback(this, tlv));
	}

	protected final void onReturnTransactionResult(TransactionResult result, Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnTransactionResult] transResult : " + result + ", data : " + table);
		handler.post(new TransactionResultCallback(this, result, table));
	}

	protected final void onReturnBatchData(String tlv) {
		DebugLog.log("[EmvSwipe] [onReturnBatchData] tlv : " + tlv);
		handler.post(new BatchDataCallback(this, tlv));
	}

	protected final void onReturnTransactionLog(String tlv) {
		DebugLog.log("[EmvSwipe] [onReturnTransactionLog] + tlv : " + tlv);
		handler.post(new TransactionLogCallback(this, tlv));
	}

	protected final void onReturnReversalData(String tlv) {
		DebugLog.log("[EmvSwipe] [onReturnReversalData] tlv : " + tlv);
		handler.post(new ReversalDataCallback(this, tlv));
	}

	protected final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		DebugLog.log("[EmvSwipe] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
		handler.post(new PowerOnIccResultCallback(this, isSuccess, ksn, atr, atrLength));
	}

	protected final void onReturnPowerOffIccResult(boolean isSuccess) {
		DebugLog.log("[EmvSwipe] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		handler.post(new PowerOffIccResultCallback(this, isSuccess));
	}

	protected final void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
		DebugLog.log("[EmvSwipe] [onReturnApduResult] isSuccess : " + isSuccess + ", apdu : " + apdu + ", apduLength : " + apduLength);
		handler.post(new ApduResultCallback(this, isSuccess, apdu, apduLength));
	}

	protected final void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
		DebugLog.log("[EmvSwipe] [onReturnApduResultWithPkcs7Padding] isSuccess : " + isSuccess + ", apdu : " + apdu);
		handler.post(new ApduResultWithPkcs7PaddingCallback(this, isSuccess, apdu));
	}

	protected final void onReturnViposExchangeApduResult(String apdu) {
		DebugLog.log("[EmvSwipe] [onReturnViposExchangeApduResult] apdu : " + apdu);
		handler.post(new ViposExchangeApduResultCallback(this, apdu));
	}

	protected final void onReturnViposBatchExchangeApduResult(Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnViposBatchExchangeApduResult] data : " + table);
		handler.post(new ViposBatchExchangeApduResultCallback(this, table));
	}

	protected final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
		DebugLog.log("[EmvSwipe] [onReturnEmvCardBalance] isSuccess : " + isSuccess + ", tlv : " + tlv);
		handler.post(new EmvCardBalanceCallback(this, isSuccess, tlv));
	}

	protected final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		DebugLog.log("[EmvSwipe] [onReturnEmvCardDataResult] isSuccess : " + isSuccess + ", tlv : " + tlv);
		// alternateMode picks between two callback types carrying the same data.
		if (!alternateMode) {
			handler.post(new EmvCardDataResultCallback(this, isSuccess, tlv));
		}
		else {
			handler.post(new EmvCardDataResultAltCallback(this, isSuccess, tlv));
		}
	}

	/**
	 * The card number is masked in the log only; the listener still receives it whole.
	 */
	protected final void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
		DebugLog.log("[EmvSwipe] [onReturnEmvCardNumber] cardNumber : " + (cardNumber == null ? "null" : "****"));
		handler.post(new EmvCardNumberCallback(this, isSuccess, cardNumber));
	}

	protected final void onReturnEmvLoadLog(String[] list) {
		DebugLog.log("[EmvSwipe] [onReturnEmvLoadLog] loadLogs : " + list);
		handler.post(new EmvLoadLogCallback(this, list));
	}

	protected final void onReturnEmvTransactionLog(String[] list) {
		DebugLog.log("[EmvSwipe] [onReturnEmvTransactionLog] transactionLogs : " + list);
		handler.post(new EmvTransactionLogCallback(this, list));
	}

	/**
	 * These NFC and Felica results, here and in the two methods after the next, are only logged;
	 * nothing reaches the listener.
	 */
	protected static void onReturnPowerOnNfcResult(boolean isSuccess, String response, int responseLength) {
		DebugLog.log("[EmvSwipe] [onReturnPowerOnNfcResult] isSuccess : " + isSuccess + ", response : " + response + ", responseLength : " + responseLength);
	}

	protected static void onReturnPowerOffNfcResult(boolean isSuccess) {
		DebugLog.log("[EmvSwipe] [onReturnPowerOffNfcResult] isSuccess : " + isSuccess);
	}

	protected static void onReturnNfcDataResult(NfcExchangeStatus status, String data, int dataLength) {
		DebugLog.log("[EmvSwipe] [onReturnNfcDataResult] nfcDataExchangeStatus : " + status + ", data : " + data + ", dataLength : " + dataLength);
	}

	protected final void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable data) {
		DebugLog.log("[EmvSwipe] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new NfcDataExchangeResultCallback(this, isSuccess, data));
	}

	protected final void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable data) {
		DebugLog.log("[EmvSwipe] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + result + ", data : " + data);
		handler.post(new NfcDetectCardResultCallback(this, result, data));
	}

	protected static void onReturnFelicaCardDataResult(NfcExchangeStatus status, String result) {
		DebugLog.log("[EmvSwipe] [onReturnFelicaCardDataResult] nfcDataExchangeStatus : " + status + ", result : " + result);
	}

	protected final void onReturnKsn(Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnKsn] ksnTable : " + table);
		handler.post(new KsnCallback(this, table));
	}

	protected final void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
		DebugLog.log("[EmvSwipe] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + status);
		handler.post(new UpdateTerminalSettingResultCallback(this, status));
	}

	protected final void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value) {
		DebugLog.log("[EmvSwipe] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + status + ", value : " + value);
		handler.post(new ReadTerminalSettingResultCallback(this, status, value));
	}

	protected final void onReturnUpdateAIDResult(Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnUpdateAIDResult] data : " + table);
		handler.post(new UpdateAidResultCallback(this, table));
	}

	protected final void onReturnReadAIDResult(Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnReadAIDResult] data : " + table);
		handler.post(new ReadAidResultCallback(this, table));
	}

	protected final void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable table) {
		DebugLog.log("[EmvSwipe] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + table);
		handler.post(new InjectMasterKeyResultCallback(this, isSuccess, table));
	}

	protected final void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data) {
		DebugLog.log("[EmvSwipe] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new KeyExchangeResultCallback(this, isSuccess, data));
	}

	protected final void onReturnIntegrityCheckResult(boolean isSuccess) {
		DebugLog.log("[EmvSwipe] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		handler.post(new IntegrityCheckResultCallback(this, isSuccess));
	}

	/**
	 * Stores the list size so startReadApp can bound the index the app chooses.
	 */
	protected final void onRequestSelectApplication(ArrayList list) {
		DebugLog.log("[EmvSwipe] [onRequestSelectApplication] appList : " + list);
		appCount = list.size();
		handler.post(new SelectApplicationCallback(this, list));
	}

	/**
	 * One side of a handshake with startTransaction: if the amount is already set, the swipe
	 * starts now; otherwise, on the tone route, the request is noted so startTransaction starts
	 * the swipe when the amount arrives, and the listener is asked for it.
	 */
	protected final void onRequestSetAmount() {
		DebugLog.log("[EmvSwipe] [onRequestSetAmount]");
		if (transactionType != null) {
			startSwipe();
		} else {
			if (sdkMode == false) {
				amountRequested = true;
			}
			handler.post(new SetAmountRequestCallback(this));
		}
	}

	protected final void onRequestPinEntry() {
		DebugLog.log("[EmvSwipe] [onRequestPinEntry]");
		handler.post(new PinEntryRequestCallback(this));
	}

	protected final void onRequestVerifyID(String tlv) {
		DebugLog.log("[EmvSwipe] [onRequestVerifyID] tlv : " + tlv);
		handler.post(new VerifyIdRequestCallback(this, tlv));
	}

	protected final void onRequestCheckServerConnectivity() {
		DebugLog.log("[EmvSwipe] [onRequestCheckServerConnectivity]");
		handler.post(new CheckServerConnectivityCallback(this));
	}

	protected final void onRequestOnlineProcess(String tlv) {
		DebugLog.log("[EmvSwipe] [onRequestOnlineProcess] tlv : " + tlv);
		handler.post(new OnlineProcessRequestCallback(this, tlv));
	}

	protected final void onRequestTerminalTime() {
		DebugLog.log("[EmvSwipe] [onRequestTerminalTime]");
		handler.post(new TerminalTimeRequestCallback(this));
	}

	protected final void onRequestDisplayText(DisplayText displayText) {
		DebugLog.log("[EmvSwipe] [onRequestDisplayText] displayText : " + displayText);
		// amount and PIN prompts are not forwarded to the listener
		if ( (displayText != DisplayText.ENTER_AMOUNT) && (displayText != DisplayText.ENTER_PIN) ) {
			handler.post(new DisplayTextCallback(this, displayText));
		}
	}

	protected final void onRequestClearDisplay() {
		DebugLog.log("[EmvSwipe] [onRequestClearDisplay]");
		handler.post(new ClearDisplayCallback(this));
	}

	protected final void onRequestReferProcess(String pan) {
		DebugLog.log("[EmvSwipe] [onRequestReferProcess] pan : " + (pan == null ? "null" : "****"));
		handler.post(new ReferProcessCallback(this, pan));
	}

	protected final void onRequestAdviceProcess(String tlv) {
		DebugLog.log("[EmvSwipe] [onRequestAdviceProcess] resultTable : " + tlv);
		handler.post(new AdviceProcessCallback(this, tlv));
	}

	protected final void onRequestFinalConfirm() {
		DebugLog.log("[EmvSwipe] [onRequestFinalConfirm]");
		handler.post(new FinalConfirmCallback(this));
	}

	/**
	 * Progress is kept only on the tone route; the listener sees every update on both routes.
	 */
	protected final void onAutoConfigProgressUpdate(double percentage) {
		DebugLog.log("[EmvSwipe] [onAutoConfigProgressUpdate] percentage : " + percentage);
		if (sdkMode == false) {
			progress = percentage;
		}
		handler.post(new AutoConfigProgressCallback(this, percentage));
	}

	protected final void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
		DebugLog.log("[EmvSwipe] [onAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
		handler.post(new AutoConfigCompletedCallback(this, isDefaultSettings, autoConfigSettings));
	}

	/**
	 * One automatic retry: the first error while autoConfigActive clears the flag and restarts
	 * auto-config on the bridge, so a second error reaches the listener.
	 */
	protected final void onAutoConfigError(AudioAutoConfigError error) {
		DebugLog.log("[EmvSwipe] [onAutoConfigError] autoConfigError : " + error);
		if (autoConfigActive == true) {
			autoConfigActive = false;
			EmvSwipeController.deviceController.startAutoConfig();
		} else {
			handler.post(new AutoConfigErrorCallback(this, error));
		}
	}

	protected final void onBatteryLow(BatteryStatus batteryStatus) {
		DebugLog.log("[EmvSwipe] [onBatteryLow] batteryStatus : " + batteryStatus);
		handler.post(new BatteryLowCallback(this, batteryStatus));
	}

	protected final void onNoDeviceDetected() {
		DebugLog.log("[EmvSwipe] [onNoDeviceDetected]");
		handler.post(new NoDeviceDetectedCallback(this));
	}

	protected final void onDevicePlugged() {
		DebugLog.log("[EmvSwipe] [onDevicePlugged]");
		handler.post(new DevicePluggedCallback(this));
	}

	/**
	 * With OTA support on, the OTA controller is told through internalFunction1 with true and an
	 * empty message, any failure ignored; then queued commands are dropped before the listener
	 * hears.
	 */
	protected final void onDeviceUnplugged() {
		DebugLog.log("[EmvSwipe] [onDeviceUnplugged]");
		if (OtaSupport.enabled) {
			try {
				BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}
		commandQueue.clear();
		handler.post(new DeviceUnpluggedCallback(this));
	}

	protected final void onDeviceHere(boolean isHere) {
		DebugLog.log("[EmvSwipe] [onDeviceHere] isHere : " + isHere);
		handler.post(new DeviceHereCallback(this, isHere));
	}

	/**
	 * A COMM_ERROR clears the queue and wakes any ensureKsn waiter, which then finds responseData
	 * null and returns false. With OTA support on, several error types are passed to the OTA
	 * controller with a message chosen by type, failures ignored. The listener gets the error in
	 * every case.
	 */
	protected final void onError(Error errorState, String errorMessage) {
		DebugLog.log("[EmvSwipe] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
		if (errorState == Error.COMM_ERROR) {
			commandQueue.clear();
			synchronized (lock) {
				lock.notify();
			}
		}
		if (OtaSupport.enabled) {
			 if ((errorState == Error.COMM_ERROR)
					|| (errorState == Error.CRC_ERROR)
					|| (errorState == Error.DEVICE_BUSY)
					|| (errorState == Error.INPUT_INVALID)
					|| (errorState == Error.UNKNOWN)){
				 try {
					 BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				 } catch (Throwable e) {
				 }
			}
		}
		if ((errorState == Error.CMD_NOT_AVAILABLE) && OtaSupport.enabled) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable e) {
			}
		}
		if ((errorState == Error.TIMEOUT) && OtaSupport.enabled) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable e) {
			}
		}

		handler.post(new ErrorCallback(this, errorState, errorMessage));
	}

	/**
	 * While busy the event only goes to SdkSettings.setInterrupted(false) and is not reported;
	 * onPowerButtonPressed, onDeviceReset and onEnterStandbyMode follow the same rule.
	 */
	protected final void onPowerDown() {
		DebugLog.log("[EmvSwipe] [onPowerDown]");
		if (SdkSettings.busy) {
			SdkSettings.setInterrupted(false);
		} else {
			handler.post(new PowerDownCallback(this));
		}
	}

	protected final void onPowerButtonPressed() {
		DebugLog.log("[EmvSwipe] [onPowerButtonPressed]");
		if (SdkSettings.busy) {
			SdkSettings.setInterrupted(false);
		} else {
			handler.post(new PowerButtonPressedCallback(this));
		}
	}

	protected final void onDeviceReset() {
		DebugLog.log("[EmvSwipe] [onDeviceReset]");
		if (SdkSettings.busy) {
			SdkSettings.setInterrupted(false);
		} else {
			handler.post(new DeviceResetCallback(this));
		}
	}

	protected final void onEnterStandbyMode() {
		DebugLog.log("[EmvSwipe] [onEnterStandbyMode]");
		if (SdkSettings.busy) {
			SdkSettings.setInterrupted(false);
		} else {
			handler.post(new EnterStandbyModeCallback(this));
		}
	}

	protected final void onUsbConnected() {
		DebugLog.log("[EmvSwipe] [onUsbConnected]");
		handler.post(new UsbConnectedCallback(this));
	}

	/**
	 * The OTA controller is told the USB link dropped, with that message, before the listener
	 * hears.
	 */
	protected final void onUsbDisconnected() {
		DebugLog.log("[EmvSwipe] [onUsbDisconnected]");
		if (OtaSupport.enabled) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
			} catch (Throwable e) {
			}
		}
		handler.post(new UsbDisconnectedCallback(this));
	}

	protected final void onSessionInitialized() {
		DebugLog.log("[EmvSwipe] [onSessionInitialized]");
		handler.post(new SessionInitializedCallback(this));
	}

	protected final void onSessionError(SessionError sessionError, String errorMessage) {
		DebugLog.log("[EmvSwipe] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
		handler.post(new SessionErrorCallback(this, sessionError, errorMessage));
	}

	protected final void onReturnVasResult(VASResult result, Hashtable data) {
		DebugLog.log("[EmvSwipe] [onReturnVasResult] result : " + result + ", data : " + data);
		handler.post(new VasResultCallback(this, result, data));
	}

	protected final void onRequestStartEmv() {
		DebugLog.log("[EmvSwipe] [onRequestStartEmv]");
		handler.post(new StartEmvRequestCallback(this));
	}

	protected static void noOp() {
	}

	/**
	 * Shows the guard most start methods below share: COMM_LINK_UNINITIALIZED while state is NONE;
	 * on the tone route a destroyed controller throws, a missing device gives onNoDeviceDetected
	 * and a busy one DEVICE_BUSY, while SDK mode skips these three. Each failure is reported and
	 * the method returns without a thread. The work runs in a task on a new thread, so the method
	 * returns before the device answers.
	 */
	protected final void startOnlineProcess() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new OnlineProcessTask(this));
		thread.start();
	}

	protected final void startBatchProcess() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new BatchProcessTask(this));
		thread.start();
	}

	protected final void startEmvWithData(String data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new EmvWithDataTask(this, data));
		thread.start();
	}

	protected final void startTransactionCheck(Hashtable data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new TransactionCheckTask(this, data));
		thread.start();
	}

	protected final void startCapkLoad(CardConfig config) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CapkLoadTask(this, config));
		thread.start();
	}

	protected final void startCapkDownload() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CapkDownloadTask(this));
		thread.start();
	}

	protected final void startPinEntry(String data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new PinEntryTask(this, data));
		thread.start();
	}

	/**
	 * Validates and stores amount, cashback, currency and type for buildAuthData. In SDK mode the
	 * raw values and the mapped type go in a table to the bridge's setAmount, whose result is
	 * returned. On the tone route empty amounts become "0", the currency is left-padded to 4
	 * characters, e.g. "12" to "0012", and must convert to 2 bytes and appear in codeTable.
	 * Returns true once the values are accepted.
	 */
	protected final boolean startTransaction(String amountText, String cashbackText, String currency, TransactionType type) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return false;
		}
		if (sdkMode) {
			Hashtable data;
			data = new Hashtable();
			data.put("amount", amountText);
			data.put("cashbackAmount", cashbackText);
			data.put("currencyCode", currency);
			TransactionTypeInput typeInput;
			typeInput = DataConverter.toTransactionType(type);
			if (typeInput != null) {
				data.put("transactionType", typeInput);
			} else {
				this.onError(Error.INPUT_INVALID, "");
				return false;
			}

			return EmvSwipeController.deviceController.setAmount(data);
		}
		this.ensureInitialized();
		if ((amountText == null) || (amountText.equals("")) ) {
			amountText = "0";
		}
		if ((cashbackText == null) || (cashbackText.equals("")) ) {
			cashbackText = "0";
		}
		// A comma is accepted as the decimal separator, e.g. "1,50" becomes "1.50".
		String normalizedAmount = amountText.replaceAll(",", ".");
		String normalizedCashback = cashbackText.replaceAll(",", ".");
		
		while (currency.length() < 4) {
			currency = "0" + currency;
		}
		
		try {
			byte[] currencyBytes;
			currencyBytes = HexUtil.toBytes(currency);
			if (currencyBytes.length != 2) {
				this.onError(Error.INPUT_INVALID, "");
				return false;
			}
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
			return false;
		}

		if (type == null) {
			this.onError(Error.INPUT_INVALID, "");
			return false;
		}
		// A currency missing from codeTable is INPUT_INVALID here, while buildAuthData would fall
		// back to 2 decimals.
		if (DataConverter.codeTable.containsKey(currency)) {
			int decimals = ((Integer) DataConverter.codeTable.get(currency)).intValue();
			String pattern;
			if (decimals > 0) {
				// At most 12 digits in all with at most decimals of them after the point; with 2
				// decimals this is 1 to 10 digits, optionally a point and 1 or 2 digits, so
				// "1234.5" passes but "1234.567" and ".5" fail.
				pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
			} else {
				pattern = "\\d{1,12}";
			}
			
			boolean matched = Pattern.matches(pattern, normalizedAmount);
			if (!matched) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return false;
			}
			double amountValue = Double.parseDouble(normalizedAmount);
			matched = Pattern.matches(pattern, normalizedCashback);
			if (!matched) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return false;
			} else {
				double cashbackValue = Double.parseDouble(normalizedCashback);
				// Purchase-like types need a positive amount and no cashback; CASHBACK needs both
				// positive; INQUIRY and any other type pass with any matching values.
				if ((type == TransactionType.GOODS) 
						|| (type == TransactionType.SERVICES) 
						|| (type == TransactionType.TRANSFER) 
						|| (type == TransactionType.PAYMENT) 
						|| (type == TransactionType.REFUND)) {
					if (amountValue > 0) {
						if (cashbackValue > 0) {
							this.onError(Error.CASHBACK_NOT_SUPPORTED, "");
							return false;
						}
					} else {
						this.onError(Error.INPUT_INVALID, "");
						return false;
					}
				} else if (type == TransactionType.CASHBACK) {
					if ( (amountValue <= 0) || (cashbackValue <= 0) ) {
						this.onError(Error.INPUT_INVALID, "");
						return false;
					}
				}
				
				// A zero amount is stored as "0", so "0.00" and "0" pack the same.
				if (amountValue == 0) {
					amount = "0";
				} else {
					amount = normalizedAmount;
				}

				if (cashbackValue == 0) {
					cashbackAmount = "0";
				} else {
					cashbackAmount = normalizedCashback;
				}
				currencyCode = currency;
				transactionType = type;
				
				// The device already asked for the amount, so the swipe starts here rather than
				// from onRequestSetAmount.
				if (amountRequested == true) {
					startSwipe();
				}
				return true;
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
			return false;
		}
		
	}

	/**
	 * On the tone route it clears the pending transaction, amountRequested included, then sends
	 * command 4 with payload -12; the outcome arrives through onCommandReceived. In SDK mode it
	 * only forwards to the bridge.
	 */
	public final void cancelCheckCard() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (sdkMode) {
			EmvSwipeController.deviceController.cancelCheckCard();
			return;
		}
		this.ensureInitialized();

		boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
		if (!deviceDetected) {
			this.onNoDeviceDetected();
			return;
		}
		if (SdkSettings.busy) {
			this.onError(Error.DEVICE_BUSY, "");
			return;
		}
		amountRequested = false;
		amount = "0";
		cashbackAmount = "0";
		currencyCode = "";
		transactionType = null;
		byte[] payload = new byte[1];
		payload[0] = -12;
		DataPacket command = new DataPacket((byte) 4, payload);
		boolean sent = sendCommand(command);
		if (!sent) {
			this.onError(Error.DEVICE_BUSY, "");
		}
	}

	protected final void startReadCardData() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new ReadCardDataTask(this));
		thread.start();
	}

	/**
	 * checkCardMode may be a CheckCardMode or one of the listed strings. The strings here use
	 * SWIPE_INSERT-style names, unlike the SWIPE_OR_INSERT names accepted by startStartEmv. With
	 * the key absent, the mode defaults to swipe or insert.
	 */
	protected final void startCheckCard(Hashtable options) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		
		Object modeValue;
		CheckCardModeInput checkCardModeInput;
		if (options.containsKey("checkCardMode")) {
			modeValue = options.get("checkCardMode");
			if (modeValue instanceof CheckCardMode) {
				checkCardModeInput = DataConverter.toDeviceCardEntryMode((CheckCardMode) modeValue);
				if (checkCardModeInput == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			} else if (modeValue instanceof String) {
				String checkMode = (String) modeValue;
				if (checkMode.equals("SWIPE")) {
					checkCardModeInput = CheckCardModeInput.SWIPE;
				} else if (checkMode.equals("INSERT")) {
					checkCardModeInput = CheckCardModeInput.INSERT;
				} else if (checkMode.equals("TAP")) {
					checkCardModeInput = CheckCardModeInput.TAP;
				} else if (checkMode.equals("SWIPE_INSERT")) {
					checkCardModeInput = CheckCardModeInput.SWIPE_OR_INSERT;
				} else if (checkMode.equals("SWIPE_TAP")) {
					checkCardModeInput = CheckCardModeInput.SWIPE_OR_TAP;
				} else if (checkMode.equals("INSERT_TAP")) {
					checkCardModeInput = CheckCardModeInput.INSERT_OR_TAP;
				} else if (checkMode.equals("SWIPE_INSERT_TAP")) {
					checkCardModeInput = CheckCardModeInput.SWIPE_OR_INSERT_OR_TAP;
				} else if (checkMode.equals("MANUAL_PAN_ENTRY")) {
					checkCardModeInput = CheckCardModeInput.MANUAL_PAN_ENTRY;
				} else {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			checkCardModeInput = CheckCardModeInput.SWIPE_OR_INSERT;
		}
		
		String checkCardTimeout;
		String orderId;
		String randomNumber;
		String encPinKey;
		String encDataKey;
		String encMacKey;
		String amountText;
		
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		
		try {
			// The String casts throw on values of other types, and any throw here is reported as
			// INPUT_INVALID.
			checkCardTimeout = DataConverter.asStringOrNumber(options.get("checkCardTimeout"));
			orderId = DataConverter.asStringOrNumber(options.get("orderID"));
			randomNumber = DataConverter.asStringOrNumber(options.get("randomNumber"));
			encPinKey = (String) options.get("encPinKey");
			encDataKey = (String) options.get("encDataKey");
			encMacKey = (String) options.get("encMacKey");
			amountText = DataConverter.asLooseString(options.get("amount"));
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		// A random number needs a timeout; a missing timeout on its own is also rejected below,
		// because Integer.parseInt throws on null.
		if ( ( randomNumber != null ) && ( checkCardTimeout == null ) ) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		int timeout;
		try {
			timeout = Integer.parseInt(checkCardTimeout);
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "\"checkCardTimeout\" invalid");
			return;
		}
		
		// The timeout must fit in 16 bits, 0 to 65535.
		if ( (timeout < 0) || (timeout > 65535) ) {
			this.onError(Error.INPUT_OUT_OF_RANGE, "\"checkCardTimeout\" out of range");
			return;
		}
		
		Thread thread = new Thread(new CheckCardTask(this, checkCardModeInput, checkCardTimeout, orderId, randomNumber, encPinKey, encDataKey, encMacKey, amountText, timeout));
		thread.start();
	}

	protected final void startNfcDetect() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new NfcDetectTask(this));
		thread.start();
	}

	/**
	 * Requires a PIN of 4 to 12 characters and, when a PAN is given, one of 13 to 19. It then pads
	 * the PAN with '0' to 20 characters and the PIN to 12, so "1234" becomes "123400000000" and a
	 * missing PAN 20 zeros with length 0, and passes the unpadded lengths to EncryptPinTask. A
	 * missing PIN is rejected before the presence checks.
	 */
	protected final void startEncryptPin(Hashtable data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		String pin;
		pin = (String) data.get("pin");
		String pan;
		pan = (String) data.get("pan");

		int hasPin;
		if (pin == null) {
			hasPin = 0;
		} else {
			hasPin = 1;
		}
		
		int hasPan;
		if (pan == null) {
			hasPan = 0;
		} else {
			hasPan = 1;
		}
		
		if (hasPin == 0) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		String paddedPan;
		if ( pan == null ) {
			paddedPan = "";
		} else {
			paddedPan = pan;
		}
		
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		
		int panLength = paddedPan.length();
		int pinLength = pin.length();
		if (hasPan != 0) {
			if ((panLength < 13) || (panLength > 19)) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		}
		
		if ( (pinLength < 4) || (pinLength > 12) ) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		while (paddedPan.length() < 20) {
			paddedPan += "0";
		}
		while (pin.length() < 12) {
			pin += "0";
		}
		
		Thread thread = new Thread(new EncryptPinTask(this, data, paddedPan, pin, panLength, pinLength));
		thread.start();
	}

	/**
	 * Needs hex text whose length is a multiple of 16 characters; it is converted and sent through
	 * sendBatchChunk from chunk 0 without a config table.
	 */
	protected final void startEncryptDataKey(String data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}

		if ( (data.length() % 16) != 0 ) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		batchData = HexUtil.toBytes(data);
		batchIndex = 0;
		sendBatchChunk(null);
	}

	/**
	 * Takes the text under "data", restarts chunking at 0 and sends the first chunk with the whole
	 * options table as config; a missing key is INPUT_INVALID.
	 */
	protected final void startEncryptData(Hashtable options) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		
		boolean hasData = options.containsKey("data");
		String data;
		
		if (hasData) {
			try {
				data = (String) options.get("data");
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		batchData = HexUtil.toBytes(data);
		batchIndex = 0;
		this.sendBatchChunk(options);
	}

	/**
	 * Parses the EMV start options and runs StartEmvTask on a new thread. The amount fields are
	 * read only when amount, cashbackAmount, currencyCode and transactionType are all present,
	 * then checked as in startTransaction; transactionType is cleared first and set only when they
	 * pass. A missing emvOption means START and a missing checkCardMode INSERT; an empty
	 * checkCardMode string passes a null mode.
	 */
	protected final void startStartEmv(Hashtable options) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		final String terminalTime = DataConverter.asString(options.get("terminalTime"));
		final String checkCardTimeout = DataConverter.asStringOrNumber(options.get("checkCardTimeout"));
		final String setAmountTimeout = DataConverter.asStringOrNumber(options.get("setAmountTimeout"));
		final String selectApplicationTimeout = DataConverter.asStringOrNumber(options.get("selectApplicationTimeout"));
		final String finalConfirmTimeout = DataConverter.asStringOrNumber(options.get("finalConfirmTimeout"));
		final String onlineProcessTimeout = DataConverter.asStringOrNumber(options.get("onlineProcessTimeout"));
		final String pinEntryTimeout = DataConverter.asStringOrNumber(options.get("pinEntryTimeout"));
		final String orderId = DataConverter.asStringOrNumber(options.get("orderID"));
		final String randomNumber = DataConverter.asStringOrNumber(options.get("randomNumber"));
		
		try {
			if ( (options.containsKey("amount")) &&
					(options.containsKey("cashbackAmount")) &&
					(options.containsKey("currencyCode")) &&
					(options.containsKey("transactionType")) ) {
				amount = DataConverter.asLooseString(options.get("amount"));
				cashbackAmount = DataConverter.asLooseString(options.get("cashbackAmount"));
				currencyCode = DataConverter.asStringOrNumber(options.get("currencyCode"));
				TransactionType type = DataConverter.asTransactionType(options.get("transactionType"));
				transactionType = null;
				if ( (amount == null) || (amount.equals( "" ))) {
					amount = "0";
				}
				if ( (cashbackAmount == null) || (cashbackAmount.equals( "" ))) {
					cashbackAmount = "0";
				}
				amount = amount.replaceAll(",", ".");
				cashbackAmount = cashbackAmount.replaceAll(",", ".");
				
				while (currencyCode.length() < 4) {
					currencyCode = "0" +  currencyCode;
				}
				
				try {
					byte[] currencyBytes = HexUtil.toBytes(currencyCode);
					if (currencyBytes.length != 2) {
						this.onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				
				if (type == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				if (DataConverter.codeTable.containsKey(currencyCode)) {
					int decimals = ((Integer) DataConverter.codeTable.get(currencyCode)).intValue();
					String pattern;
					if (decimals > 0) {
						pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
					} else {
						pattern = "\\d{1,12}";
					}
					
					boolean matched = Pattern.matches(pattern, amount);
					if (!matched) {
						this.onError(Error.INPUT_INVALID_FORMAT, "");
						return;
					}
					double amountValue = Double.parseDouble(amount);
					matched = Pattern.matches(pattern, cashbackAmount);
					if (!matched) {
						this.onError(Error.INPUT_INVALID_FORMAT, "");
						return;
					} else {
						double cashbackValue = Double.parseDouble(cashbackAmount);
						if ((type == TransactionType.GOODS) 
								|| (type == TransactionType.SERVICES) 
								|| (type == TransactionType.TRANSFER) 
								|| (type == TransactionType.PAYMENT) 
								|| (type == TransactionType.REFUND)) {
							if (amountValue > 0) {
								if (cashbackValue > 0) {
									this.onError(Error.CASHBACK_NOT_SUPPORTED, "");
									return;
								}
							} else {
								this.onError(Error.INPUT_INVALID, "");
								return;
							}
						} else if (type == TransactionType.CASHBACK) {
							if ( (amountValue <= 0) || (cashbackValue <= 0) ) {
								this.onError(Error.INPUT_INVALID, "");
								return;
							}
						}
						transactionType = type;
					}
				} else {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			}
		}
		catch (Exception e) {
			amount = "";
			cashbackAmount = "";
			currencyCode = "";
			transactionType = null;
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		final EmvOption emvOption;
		CheckCardMode checkCardMode;
		final Object enableDisplayText;
		
		if ( options.get("emvOption") == null) {
			emvOption = EmvOption.START;
		} else if (options.get("emvOption") instanceof EmvOption) {
			emvOption = (EmvOption) options.get("emvOption");
		} else if (options.get("emvOption") instanceof String) {
			if ( (options.get("emvOption").equals(""))
					|| (options.get("emvOption").equals("START")) ) {
				emvOption = EmvOption.START;
			} else if (options.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				emvOption = EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		if ( options.get("checkCardMode") == null) {
			checkCardMode = CheckCardMode.INSERT;
		} else if (options.get("checkCardMode") instanceof CheckCardMode) {
			checkCardMode = (CheckCardMode) options.get("checkCardMode");
		} else if (options.get("checkCardMode") instanceof String) {
			if (options.get("checkCardMode").equals("SWIPE")) {
				checkCardMode = CheckCardMode.SWIPE;
			} else if (options.get("checkCardMode").equals("INSERT")) {
				checkCardMode = CheckCardMode.INSERT;
			} else if (options.get("checkCardMode").equals("TAP")) {
				checkCardMode = CheckCardMode.TAP;
			} else if (options.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
			} else if (options.get("checkCardMode").equals("SWIPE_OR_TAP")) {
				checkCardMode = CheckCardMode.SWIPE_OR_TAP;
			} else if (options.get("checkCardMode").equals("INSERT_OR_TAP")) {
				checkCardMode = CheckCardMode.INSERT_OR_TAP;
			} else if (options.get("checkCardMode").equals("SWIPE_OR_INSERT_OR_TAP")) {
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
			} else if (options.get("checkCardMode").equals("MANUAL_PAN_ENTRY")) {
				checkCardMode = CheckCardMode.MANUAL_PAN_ENTRY;
			} else if (options.get("checkCardMode").equals("")) {
				checkCardMode = null;
			} else {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		// Passed to the task as given, with no type check.
		enableDisplayText = options.get("enableDisplayText");
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		// terminalTime, when given, must be 12 characters.
		if ( (terminalTime != null) && (terminalTime.length() != 12) ) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		int checkCardTimeoutValue = -1;
		int setAmountTimeoutValue = -1;
		int selectApplicationTimeoutValue = -1;
		int finalConfirmTimeoutValue = -1;
		int onlineProcessTimeoutValue = -1;
		
		// The six timeouts are all or none: giving any requires all, each 0 to 65535; when none is
		// given the parsed values stay -1.
		if ( (checkCardTimeout != null) 
				|| (setAmountTimeout != null) 
				|| (selectApplicationTimeout != null) 
				|| (onlineProcessTimeout != null) 
				|| (finalConfirmTimeout != null) 
				|| (pinEntryTimeout != null) ) {
			if ( (checkCardTimeout == null) 
					|| (setAmountTimeout == null) 
					|| (selectApplicationTimeout == null) 
					|| (onlineProcessTimeout == null) 
					|| (finalConfirmTimeout == null) 
					|| (pinEntryTimeout == null) ) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
			
			try {
				checkCardTimeoutValue = Integer.parseInt(checkCardTimeout);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			try {
				setAmountTimeoutValue = Integer.parseInt(setAmountTimeout);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			try {
				selectApplicationTimeoutValue = Integer.parseInt(selectApplicationTimeout);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			try {
				finalConfirmTimeoutValue = Integer.parseInt(finalConfirmTimeout);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			try {
				onlineProcessTimeoutValue = Integer.parseInt(onlineProcessTimeout);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			// Range-checked like the others, but only its text reaches the task.
			int pinEntryTimeoutValue;
			try {
				pinEntryTimeoutValue = Integer.parseInt(pinEntryTimeout);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			if ( (checkCardTimeoutValue < 0) || (checkCardTimeoutValue > 65535)
					|| (setAmountTimeoutValue < 0) || (setAmountTimeoutValue > 65535)
					|| (selectApplicationTimeoutValue < 0) || (selectApplicationTimeoutValue > 65535)
					|| (finalConfirmTimeoutValue < 0) || (finalConfirmTimeoutValue > 65535)
					|| (onlineProcessTimeoutValue < 0) || (onlineProcessTimeoutValue > 65535)
					|| (pinEntryTimeoutValue < 0) || ( pinEntryTimeoutValue > 65535)) {
				this.onError(Error.INPUT_OUT_OF_RANGE, "");
				return;
			}
		}
		
		byte[] bytes = null;
		// The 12 characters are read as six decimal pairs, not hex: "123456789012" gives bytes 12,
		// 34, 56, 78, 90 and 12, and a non-numeric pair is INPUT_INVALID_FORMAT.
		if ( terminalTime != null ) {
			try {
				bytes = new byte[(terminalTime.length() / 2)];
				for (int i = 0; i < terminalTime.length() - 1; i += 2) {
					bytes[(i / 2)] = ((byte) Integer.parseInt(terminalTime.substring(i, i + 2)));
				}
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
		}

		Thread thread = new Thread(new StartEmvTask(this, emvOption, checkCardMode, terminalTime, checkCardTimeout, setAmountTimeout,
				selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout, pinEntryTimeout, orderId, randomNumber,
				enableDisplayText, options, bytes, setAmountTimeoutValue, checkCardTimeoutValue, selectApplicationTimeoutValue,
				finalConfirmTimeoutValue, onlineProcessTimeoutValue));
		thread.start();
	}

	/**
	 * The index must be below appCount from the last selection request; before any list appCount
	 * is -1, so every index fails. An out-of-range index is reported and also ends the selection
	 * through stopReadApp.
	 */
	protected final void startReadApp(int index) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		
		if ((index < 0) || (index >= appCount)) {
			this.onError(Error.INPUT_OUT_OF_RANGE, "");
			stopReadApp();
			return;
		}
		Thread thread = new Thread(new ReadAppTask(this, index));
		thread.start();
	}

	protected final void stopReadApp() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new StopReadAppTask(this));
		thread.start();
	}

	/**
	 * The PIN must be 4 to 12 digits; otherwise the error is reported and verification is stopped
	 * through stopVerifyPin.
	 */
	protected final void startVerifyPin(String pin) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		boolean valid = Pattern.matches("\\d{4,12}", pin);
		if (!valid) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			stopVerifyPin();
			return;
		}

		Thread thread = new Thread(new VerifyPinTask(this, pin));
		thread.start();
	}

	protected final void startNfcPower() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new NfcPowerTask(this));
		thread.start();
	}

	protected final void stopVerifyPin() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new StopVerifyPinTask(this));
		thread.start();
	}

	protected final void startEmvDataRead(boolean enabled) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new EmvDataReadTask(this, enabled));
		thread.start();
	}

	protected final void startSetTerminalTime(String data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new SetTerminalTimeTask(this, data));
		thread.start();
	}

	@Deprecated
	protected final void startLoadKeys(KeyLoadType keyLoadType) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new LoadKeysTask(this, keyLoadType));
		thread.start();
	}

	/**
	 * Needs exactly 12 characters, read as six decimal pairs as in startStartEmv; both the text
	 * and the bytes go to SetAmountDataTask.
	 */
	protected final void startSetAmountData(String data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();

			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (data.length() != 12) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		byte[] bytes;
		try {
			bytes = new byte[(data.length() / 2)];
			for (int i = 0; i < data.length() - 1; i += 2) {
				bytes[(i / 2)] = ((byte) Integer.parseInt(data.substring(i, i + 2)));
			}
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		Thread thread = new Thread(new SetAmountDataTask(this, data, bytes));
		thread.start();
	}

	protected final void startAudioMode(boolean enabled) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new AudioModeTask(this, enabled));
		thread.start();
	}

	protected final void startSetKsn(boolean enabled, String data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new SetKsnTask(this, enabled, data));
		thread.start();
	}

	protected final void startCheckSession() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CheckSessionTask(this));
		thread.start();
	}

	protected final void startCheckUsb() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CheckUsbTask(this));
		thread.start();
	}

	protected final void startReadTerminalSetting(String data, int length) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		// length must be 1 to 65535.
		if ( (length <= 0) || (length >= 65536) ) {
			this.onError(Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		
		Thread thread = new Thread(new ReadTerminalSettingTask(this, data, length));
		thread.start();
	}

	protected final void startUpdateTerminalSetting(String data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new UpdateTerminalSettingTask(this, data));
		thread.start();
	}

	/**
	 * Validates a table of entries keyed by Integer, builds one request string per entry in key
	 * order and starts the requests whose answers onTagResponse collects. Each value is a String
	 * array of at least three non-empty fields: a 2-character code, 14 characters and an
	 * even-length part; only an entry coded "15" may have more fields, which become extraTags. It
	 * has no device checks of its own; sendTagRequest does them.
	 */
	protected final void startUpdateAid(Hashtable aidTable) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		
		// The table is stored before validation, so it stays set even if the input is rejected
		// below. Extra tags come only from this table's "15" entry.
		pendingTags = aidTable;
		extraTags = null;
		if ( (aidTable == null) || (aidTable.size() == 0) ) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		ArrayList entries = new ArrayList();
		Object[] keys = aidTable.keySet().toArray();
		// Sorting fixes the request order and must match tagIndexes below; the keys must be
		// Integer for that cast.
		Arrays.sort(keys);
		
		for (int i = 0; i < keys.length; i++) {
			String[] fields = (String[]) aidTable.get(keys[i]);
			if ( (fields == null) || (fields.length < 3) ) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
			
			if ( (fields[0].equalsIgnoreCase("15")) || (fields.length == 3) ) {
				for (int ii = 0; ii < fields.length; ii++) {
					String field = fields[ii];
					if ( (field == null) || (field.length() == 0) ) {
						this.onError(Error.INPUT_INVALID, "");
						return;
					}
				}
				if (fields[0].length() != 2) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				if (fields[1].length() != 14) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				if (fields[2].length() % 2 != 0) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				// A later entry coded "15" replaces the extra tags of an earlier one.
				if (fields[0].equalsIgnoreCase("15")) {
					extraTags = new String[fields.length - 3];
					for (int index = 0; index < (fields.length - 3); index++) {
						if (fields[ (3 + index) ].length() % 2 != 0) {
							this.onError(Error.INPUT_INVALID, "");
							return;
						}
						extraTags[index] = fields[(3 + index)];
					}
				}
				// E.g. fields "01", "00112233445566" and "AABB" give "0100112233445566AABB".
				entries.add(fields[0] + fields[1] + fields[2]);
			} else {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		}
		// Reset only after every entry passed, so a rejected table leaves the cursor of an earlier
		// run in place.
		tagIndex = 0;
		pendingCount = 0;
		tagIndexes = new int[entries.size()];
		
		for (int i = 0; i < keys.length; i++) {
			tagIndexes[i] = ((Integer) keys[i]).intValue();
		}
		tagNames = new String[entries.size()];
		
		for (int i = 0; i < entries.size(); i++) {
			tagNames[i] = ((String) entries.get(i));
		}
		resultTable = new Hashtable();
		sendTagRequest();
	}

	protected final void startReadAid() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new ReadAidTask(this));
		thread.start();
	}

	protected final void startInjectMasterKey() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new InjectMasterKeyTask(this));
		thread.start();
	}

	protected final void startKeyExchange(Hashtable data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new KeyExchangeTask(this, data));
		thread.start();
	}

	protected final void startIntegrityCheck(Hashtable data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new IntegrityCheckTask(this, data));
		thread.start();
	}

	protected final void startCapkUpdate(Hashtable data) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new CapkUpdateTask(this, data));
		thread.start();
	}

	/**
	 * Accepts at most 480 hex characters holding exactly one TLV. A listed tag passes, some after
	 * a value-length check in hex characters, twice the byte count named in the message, so 9F1A
	 * needs 4 characters. Any other tag must lie between 14648320 and 14648447, in hex DF8400 to
	 * DF847F, or the listener gets TAG_NOT_ALLOWED_TO_ACCESS.
	 */
	protected final void startSendTlv(String tlv) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		if (tlv.length() > 480) {
			this.onError(Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		if (tlv.length() % 2 != 0) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		if (!DataConverter.isHexString(tlv)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		Hashtable tlvTable = CardConfig.parseTlvValues(tlv);
		if (tlvTable.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Multiple TLV");
			return;
		}
		// No TLV parsed is reported as a terminal-setting result rather than as an error.
		if (tlvTable.size() == 0) {
			this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
			return;
		}
		Object[] tags = tlvTable.keySet().toArray();
		Arrays.sort(tags);
		
		for (Object tag : tags) {
			String tagName = (String) tag;
			int tagValue = 0;
			try {
				tagValue = Integer.parseInt(tagName, 16);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
			}
			if ( (tagName.equalsIgnoreCase("9F01")) 
					|| (tagName.equalsIgnoreCase("9F1A")) 
					|| (tagName.equalsIgnoreCase("5F2A")) 
					|| (tagName.equalsIgnoreCase("5F36")) 
					|| (tagName.equalsIgnoreCase("9F4E")) 
					|| (tagName.equalsIgnoreCase("9F16")) 
					|| (tagName.equalsIgnoreCase("9F1C")) 
					|| (tagName.equalsIgnoreCase("DF8238")) 
					|| (tagName.equalsIgnoreCase("DF8272")) 
					|| (tagName.equalsIgnoreCase("DF8273")) 
					|| (tagName.equalsIgnoreCase("DF8274")) 
					|| (tagName.equalsIgnoreCase("DF8275")) 
					|| (tagName.equalsIgnoreCase("DF8276")) 
					|| (tagName.equalsIgnoreCase("DF8277")) 
					|| (tagName.equalsIgnoreCase("DF8367")) 
					|| (tagName.equalsIgnoreCase("DF8370")) 
					|| (tagName.equalsIgnoreCase("DF837B")) 
					|| (tagName.equalsIgnoreCase("DFDF02")) 
					|| (tagName.equalsIgnoreCase("DFDF05")) 
					|| (tagName.equalsIgnoreCase("DFDF45")) 
					|| (tagName.equalsIgnoreCase("DFDF46")) ) {
				String value = (String) tlvTable.get(tagName);
				if (tagName.equalsIgnoreCase("9F01")) {
					if (value.length() != 12) {
						this.onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				} else if (tagName.equalsIgnoreCase("9F1A")) {
					if (value.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				} else if (tagName.equalsIgnoreCase("5F2A")) {
					if (value.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				} else if (tagName.equalsIgnoreCase("5F36")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				} else if (tagName.equalsIgnoreCase("9F4E")) {

				} else if (tagName.equalsIgnoreCase("9F16")) {
					if (value.length() != 30) {
						this.onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				} else if (tagName.equalsIgnoreCase("9F1C")) {
					if (value.length() != 16) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				} else if (tagName.equalsIgnoreCase("DF8367")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
						return;
					}
				} else if (tagName.equalsIgnoreCase("DF8370")) {
					if ( (value.length() != 2) && (value.length() != 8) ) {
						this.onError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
						return;
					}
				} else if ( (tagName.equalsIgnoreCase("DF837B")) && (value.length() != 2) ) {
					this.onError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
					return;
				}
			} else {
				boolean outOfRange = (tagValue < 14648320) || (tagValue > 14648447);
				if (outOfRange) {
					this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}
		}
		Thread thread = new Thread(new SendTlvTask(this, tlv));
		thread.start();
	}

	/**
	 * The same rules as startSendTlv for a single tag name, with 9F33 and 9F35 also readable and
	 * no value to check. A tag outside the list and range is reported as TAG_NOT_ALLOWED_TO_ACCESS
	 * through the read result.
	 */
	protected final void startReadTag(String tag) {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		if ( (tag.length() == 0) || (tag.length() % 2 != 0) ) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		if (!DataConverter.isHexString(tag)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		List tags = DataConverter.splitTlvTags(tag);
		if (tags.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Multiple Tags");
			return;
		}
		if (tags.size() == 0) {
			this.onReturnReadTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT, "");
			return;
		}
		
		int tagValue = 0;
		try {
			tagValue = Integer.parseInt(tag, 16);
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
		}
		if ( (tag.equalsIgnoreCase("9F01")) 
				|| (tag.equalsIgnoreCase("9F1A")) 
				|| (tag.equalsIgnoreCase("5F2A")) 
				|| (tag.equalsIgnoreCase("5F36")) 
				|| (tag.equalsIgnoreCase("9F4E")) 
				|| (tag.equalsIgnoreCase("9F16")) 
				|| (tag.equalsIgnoreCase("9F1C")) 
				|| (tag.equalsIgnoreCase("DF8238")) 
				|| (tag.equalsIgnoreCase("DF8272")) 
				|| (tag.equalsIgnoreCase("DF8273")) 
				|| (tag.equalsIgnoreCase("DF8274")) 
				|| (tag.equalsIgnoreCase("DF8275")) 
				|| (tag.equalsIgnoreCase("DF8276")) 
				|| (tag.equalsIgnoreCase("DF8277")) 
				|| (tag.equalsIgnoreCase("9F33")) 
				|| (tag.equalsIgnoreCase("9F35")) 
				|| (tag.equalsIgnoreCase("DF8367")) 
				|| (tag.equalsIgnoreCase("DF8370")) 
				|| (tag.equalsIgnoreCase("DF837B")) 
				|| (tag.equalsIgnoreCase("DFDF02")) 
				|| (tag.equalsIgnoreCase("DFDF05")) 
				|| (tag.equalsIgnoreCase("DFDF45")) 
				|| (tag.equalsIgnoreCase("DFDF46"))
				|| ( (tagValue >= 14648320) && (tagValue <= 14648447)) ) {
			Thread thread = new Thread(new ReadTagTask(this, tag));
			thread.start();
		}
		else {
			this.onReturnReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
			return;
		}
	}

	/**
	 * No connection-state check, only the tone-route guard, before SendApduTask runs.
	 */
	protected final void startSendApdu(String apdu) {
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		rawData = false;
		Thread thread = new Thread(new SendApduTask(this, apdu));
		thread.start();
	}

	protected final void startPowerOnCard() {
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new PowerOnCardTask(this));
		thread.start();
	}

	/**
	 * On the tone route this is jack detection only, with no exchange with the reader.
	 */
	protected final boolean isDeviceConnected() {
		if (sdkMode) {
			return EmvSwipeController.deviceController.isConnected();
		}

		this.ensureInitialized();

		boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
		return deviceDetected;
	}

	/**
	 * In SDK mode it hands straight to the bridge; on the tone route it runs PowerOffTask after
	 * the guard.
	 */
	protected final void startPowerOff() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (sdkMode) {
			EmvSwipeController.deviceController.powerOff();
			return;
		}

		this.ensureInitialized();

		boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
		if (!deviceDetected) {
			this.onNoDeviceDetected();
			return;
		}
		if (SdkSettings.busy) {
			this.onError(Error.DEVICE_BUSY, "");
		} else {
			Thread thread = new Thread(new PowerOffTask(this));
			thread.start();
		}
	}

	/**
	 * Valid only in AUDIO mode. On the tone route it resets the response handler and restarts the
	 * queue, so the check starts from an empty queue before AudioCheckTask runs.
	 */
	protected final void startAudioCheck() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (state != ConnectionMode.AUDIO) {
			this.onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "");
			return;
		}
		progress = 0;
		if (sdkMode) {
			EmvSwipeController.deviceController.startAutoConfig();
			return;
		}

		this.ensureInitialized();

		boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
		if (!deviceDetected) {
			this.onNoDeviceDetected();
			return;
		}
		if (SdkSettings.busy) {
			this.onError(Error.DEVICE_BUSY, "");
			return;
		}
		responseHandler.reset();
		commandQueue.stop();
		commandQueue.start();
		Thread thread = new Thread(new AudioCheckTask(this));
		thread.start();
	}

	/**
	 * On the tone route it acts only while busy: the queue is cleared and SdkSettings releases the
	 * audio.
	 */
	protected final void stopAudioCheck() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (state != ConnectionMode.AUDIO) {
			this.onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "");
			return;
		}
		if (sdkMode) {
			EmvSwipeController.deviceController.stopAutoConfig();
			return;
		}

		this.ensureInitialized();
		if (SdkSettings.busy) {
			commandQueue.clear();
			SdkSettings.releaseAudio();
		}
	}

	/**
	 * No state or presence check; the tone route checks only busy.
	 */
	protected final void startBluetooth(String data) {
		if (sdkMode) {
			EmvSwipeController.deviceController.startBluetooth(data);
			return;
		} else {
			this.ensureInitialized();
		}
		if (SdkSettings.busy) {
			this.onError(Error.DEVICE_BUSY, "");
		} else {
			Thread thread = new Thread(new BluetoothTask(this, data));
			thread.start();
		}
	}

	/**
	 * Clears the pending text on both routes and refreshes routing with force set; the helpers are
	 * still re-applied only when routing values change.
	 */
	protected final void clearPendingText() {
		if (state == ConnectionMode.NONE) {
			this.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (sdkMode) {
			EmvSwipeController.deviceController.clearPendingText();
		} else {
			this.ensureInitialized();
		}
		SdkSettings.pendingText = "";
		refreshSettings(true);
	}

	public final void startUpdateFirmware(String data) {
		if (!sdkMode) {
			this.ensureInitialized();
			boolean deviceDetected = HeadsetReceiver.isDeviceDetected(headsetReceiver);
			if (!deviceDetected) {
				this.onNoDeviceDetected();
				return;
			}
			if (SdkSettings.busy) {
				this.onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
		Thread thread = new Thread(new UpdateFirmwareTask(this, data));
		thread.start();
	}

	/**
	 * Always false with CMD_NOT_AVAILABLE on the tone route; only the bridge can answer.
	 */
	public final boolean isDeviceReady() {
		if (sdkMode) {
			return EmvSwipeController.deviceController.isDeviceReady();
		}
		this.onError(Error.CMD_NOT_AVAILABLE, "");
		return false;
	}

	public final void startReadVersion() {
		if (sdkMode) {
			EmvSwipeController.deviceController.readVersion();
		} else {
			this.onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Fixed version text followed by the bridge's own version.
	 */
	protected static String getSdkVersion() {
		return "2.13.1-beta3 Build : 1140 (BBDevice " + DeviceBridge.getVersion() + ")";
	}

	protected final ConnectionMode getState() {
		return state;
	}

	protected final void resetState() {
		state = ConnectionMode.NONE;
	}

	/**
	 * Valid only in AUDIO mode. With standby enabled, no OTA notice is sent and on the tone route
	 * state stays AUDIO; otherwise state returns to NONE. Audio held by SdkSettings is released
	 * only while no auto-config is running.
	 */
	public final void stopAudio() {
		if (state == ConnectionMode.AUDIO) {
			if (!standbyEnabled) {
				if (OtaSupport.enabled) {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
					} catch (Throwable e) {
					}
				}
			}
			if (sdkMode) {
				EmvSwipeController.deviceController.stopAudio();
				state = ConnectionMode.NONE;
				return;
			}
			this.ensureInitialized();
			commandQueue.stop();
			audioController.stop();
			if ( (SdkSettings.busy) && (autoConfigActive == false) ) {
				SdkSettings.releaseAudio();
			}
			if (!standbyEnabled) {
				state = ConnectionMode.NONE;
			}
		} else {
			this.onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "");
		}
	}

	/**
	 * Moves NONE to AUDIO before starting, so a failure must undo it: the queue is stopped, state
	 * returns to NONE and FAIL_TO_START_AUDIO is reported. In SDK mode it only starts the bridge's
	 * audio.
	 */
	public final void startAudio() {
		if (state == ConnectionMode.NONE) {
			state = ConnectionMode.AUDIO;
			if (sdkMode) {
				EmvSwipeController.deviceController.startAudio();
				return;
			}
			this.ensureInitialized();
			commandQueue.start();
			
			try {
				audioController.start();
			} catch (Exception e) {
				commandQueue.stop();
				state = ConnectionMode.NONE;
				onError(Error.FAIL_TO_START_AUDIO, "");
			}
		} else {
			this.onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "");
		}
	}

	/**
	 * Starts audio like startAudio, then stores data as an answer through onResponseData, waking
	 * any ensureKsn waiter, even when the audio start failed.
	 */
	protected final void startAudioWithData(byte[] data) {
		if (state == ConnectionMode.NONE) {
			state = ConnectionMode.AUDIO;
			this.ensureInitialized();
			commandQueue.start();
			
			try {
				audioController.start();
			} catch (Exception e) {
				commandQueue.stop();
				state = ConnectionMode.NONE;
				onError(Error.FAIL_TO_START_AUDIO, "");
			}
			onResponseData(data);
		} else {
			this.onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "");
		}
	}

	/**
	 * Shuts the bridge down by its transport: audio transport stops audio, USB transport calls
	 * startUsbHost; then the bridge is stopped and cleared, so connectDevice waits for a new one.
	 */
	protected final void releaseDevice() {
		if (deviceController != null) {
			 if (deviceController.getTransportType() == TransportType.AUDIO) {
		            deviceController.stopAudio();
		        } else if (deviceController.getTransportType() == TransportType.USB) {
		            deviceController.startUsbHost();
		        }
			deviceController.stop();
			deviceController = null;
		}
	}

	/**
	 * Marks cancelled, so frames and packets are dropped, and empties the queue; the next
	 * sendCommand clears the flag.
	 */
	protected final void abortOperation() {
		if (sdkMode == false) {
			this.ensureInitialized();
		}
		cancelled = true;
		commandQueue.clear();
	}

	/**
	 * Adjusts volume only on a change to connected while a headset with a microphone is plugged.
	 */
	protected final void setUsbConnected(boolean connected) {
		this.ensureInitialized();
		if (usbConnected != connected) {
			if (connected && headsetReceiver.plugged && headsetReceiver.hasMicrophone) {
				adjustVolume();
			}
		}
		usbConnected = connected;
	}

	protected final boolean isUsbConnected() {
		this.ensureInitialized();
		return usbConnected;
	}

	/**
	 * Ends the controller: in SDK mode stops the bridge, where a failure throws
	 * IllegalStateException, then stops queue and audio, unregisters the receiver and restores the
	 * saved volume. Clearing headsetReceiver makes later tone-route calls throw in
	 * ensureInitialized, a second destroy included.
	 */
	protected final void destroy() {
		if (sdkMode) {
			try {
				EmvSwipeController.deviceController.stop();
				deviceController = null;
			} catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			
			sdkMode = false;
		} else {
			this.ensureInitialized();
		}
		commandQueue.stop();
		audioController.stop();
		try {
			appContext.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		
		headsetReceiver = null;
		if ( (SdkSettings.busy) && (autoConfigActive == false) ) {
			SdkSettings.releaseAudio();
		}
	}

	protected static Hashtable parseTlv(String tlv) {
		return CardConfig.parseTlv(tlv);
	}
}
