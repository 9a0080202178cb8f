/*
 * Shows a barcode capture dialog that reads codes from either a camera decoder library (cameraId
 * 1) or a hardware scanner driven through ScanManager, whose reads arrive as broadcast intents
 * (cameraId 0). The constructor takes its settings from a Bundle. onCreate registers the broadcast
 * receiver and loads preferences and license state. onStart builds the view and posts R.id.decode
 * to CaptureDialogHandler, which starts the chosen source. Reads from both paths reach the caller
 * through DecodeCallback. dismiss releases the receiver, camera or scanner, pending messages and
 * the sound pool, then sets handler to null.
 */
package com.dallafen.client;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SymbologyData;
import com.quatevia.barcode.SymbologySettingItem;
import com.quatevia.barcode.camera.DecoderLibrary;
import com.selderix.i9000s.api.R;

public class CaptureDialog extends Dialog implements DecoderLibrary.DecoderLibraryCallBack {

	private static final String TAG = "UPOSScanDialogView";
    private Context mContext;
	private View mView;
	private CaptureDialogHandler handler;
	private TextView statusView;
	private LinearLayout captureView;
	private LinearLayout innerScanPreview;
	private ViewfinderView viewfinderView;
    private View cameraPreview;
    private CheckBox lightCheckBox;
    private Button exitScan, switchScan;
	/**
	 * Set back to true in onCreate and set to false only when no license file exists and the CA
	 * store update fails; in camera mode it makes statusView visible.
	 */
	private boolean hasLicense = true;
	DecodeCallback mDecodeCallback;
	boolean shouldPlayBeep;
	/**
	 * Loaded from the "preferences_bulk_mode" preference; when true, scanning restarts after each
	 * read instead of stopping.
	 */
	boolean BULK_MODE;
	private static final long BULK_MODE_SCAN_DELAY_MS = 100L;
	/**
	 * Delay before the camera resumes decoding in bulk mode; 100 ms unless the
	 * "preferences_bulk_mode_delay_ms" preference overrides it.
	 */
	long BULK_MODE_DELAY_MS = BULK_MODE_SCAN_DELAY_MS;
	
	public Context getMainContext(){
		return mContext;
	}

	private String sourceUrl;
	private Result savedResultToShow;
	private boolean copyToClipboard;
	
	private DecoderLibrary mDecodeLibrary;
    private View resultView;
	
	private int                          mScanMode = 1;
	/**
	 * Broadcast action the hardware-scanner receiver is registered for; data_tag is the extra
	 * holding the raw bytes, and data_length is the bundle key under which the SymbologyData path
	 * stores the byte count.
	 */
	private String                       intentAction = "android.intent.ACTION_DECODE_DATA";
	private String                       data_tag = "barcode";
	private String						 data_length = "length";

	private ScanManager mScanManager;
	private boolean hwScanner = false;
	/**
	 * Its only effect is the switch delay: 800 ms when it is 4, otherwise 100 ms.
	 */
	private int scannerType = 0;
	/**
	 * 0 selects the hardware scanner and 1 the camera decoder; the switch button toggles it
	 * between the two.
	 */
	private int cameraId = 0;
	/**
	 * Only tested in the R.id.decode scanner branch: the default 5000 or any value <= 0 arms the
	 * 6000 ms watchdog, while 1 to 5 do not.
	 */
	private int timeOut = 5000;

	/**
	 * Handles each hardware-scanner read: optional beep with a 50 ms pause, then the bytes are
	 * widened, passed through ChineseHandle.chineseBarcode and reported with status 0, or -1 when
	 * the extra is missing.
	 */
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			byte[] barcode = null;
			int temp = -1;
			
			if (shouldPlayBeep) {
				playSound();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cancels the pending watchdog so it does not restart the scanner while this read is
			// reported; it is re-armed only in the bulk branch below.
			handler.removeMessages(MEG_INNER_TIMEOUT);
			barcode = intent.getByteArrayExtra(data_tag);
			temp = 0;
			if(mDecodeCallback != null){
				if (barcode != null) {
					int length = barcode.length;
					int[] temp_value = new int[barcode.length];
					for (int i = 0; i < length; i++) {
						// Masking turns each signed byte into 0..255, e.g. byte -56 becomes 200.
						temp_value[i] = ((int) barcode[i]) & 0xff;
					}
					String resultData = ChineseHandle.chineseBarcode(temp_value);
					// The Result carries only the text and its bytes in the platform default
					// charset, with no points or format.
					Result rawResult = new Result(resultData, resultData.getBytes(), null, null);
					mDecodeCallback.onDecodeComplete(0, rawResult);
				} else {
					mDecodeCallback.onDecodeComplete(-1, null);
				}
			}
			
			// in bulk mode the hardware scanner is restarted after each read
			if (mScanManager != null && cameraId == 0 && hwScanner && BULK_MODE) {
				if (mScanManager != null) {
					mScanManager.stopDecode();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Stop, pause 50 ms, start, then re-arm the 6000 ms watchdog so the scanner
					// keeps reading after every hit.
					mScanManager.startDecode();
					handler.sendEmptyMessageDelayed(MEG_INNER_TIMEOUT, 6000);
				}
			}
		}
	};

	/**
	 * Synchronized with initSoundPool and releaseSoundPool so it never plays on a pool being
	 * released; it returns with a warning when the pool is null, meaning beep is off or the dialog
	 * was dismissed.
	 */
	private void playSound() {
		synchronized (this) {
			if (mSoundPool == null) {
				Log.w(TAG, "Not playing sound when pay is disabled");
				return;
			}
			// Plays the loaded sound at full left and right volume, priority 0, no loop, normal
			// rate.
			mSoundPool.play(mSuccessSound, 1.0F, 1.0F, 0, 0, 1.0F);
		}
	}

	/**
	 * Status values used here: 0 with a Result on success, -1 with null when no data arrived,
	 * -2001 with null when the user exits.
	 */
	public interface DecodeCallback{
		void onDecodeComplete(int status, Result rawResult);
	}

	/**
	 * bundle must be non-null; missing keys fall back to cameraId 0, scannerType 0, hwScanner
	 * false and timeOut 5000. A ScanManager is created even when hwScanner is false.
	 */
	public CaptureDialog(Context context,DecodeCallback callback,
			Bundle bundle){
		//set a dialog'a style.
		super(context, R.style.captureDialogStyle);
		mContext = context;
		mDecodeCallback = callback;
	    mScanManager = new ScanManager();
		cameraId = bundle.getInt("cameraId", 0);
		scannerType = bundle.getInt("scannerType", 0);
		hwScanner = bundle.getBoolean("hwScanner",false);
		timeOut = bundle.getInt("timeOut",5000);
	}

	@Override
	public void cancel() {
		Log.w(TAG, "cancel ");
		super.cancel();
	}

	@Override
	public void dismiss() {
		Log.w(TAG, "dismiss cameraId = " + cameraId + hwScanner);
		if (hwScanner) {
			try {
				mContext.unregisterReceiver(mScanReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// Camera mode detaches the preview view and closes the camera; scanner mode cancels the
		// watchdog and stops the scanner.
		if (cameraId == 1) {
			if (null != captureView && null != cameraPreview)
				captureView.removeView(cameraPreview);
			if (handler != null) {
				handler.removeMessages(R.id.restart_preview);
			}

			closeCamera();
		} else {
			if (handler != null) {
				handler.removeMessages(R.id.restart_preview);
				handler.removeMessages(MEG_INNER_TIMEOUT);
			}
			if (mScanManager != null)
				mScanManager.stopDecode();
		}

		if (handler != null)
			handler.removeMessages(R.id.decode);
		releaseSoundPool();
		Log.w(TAG, "dismiss ");
		// Clearing these references makes the later null checks on handler and mDecodeLibrary skip
		// their work once the dialog is gone.
		cameraPreview = null;
		mDecodeLibrary = null;
		handler = null;
		super.dismiss();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// forbit the screen to goto sleep.
		Window window = getWindow();
		// Keeps the screen on for as long as this window is showing.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//create a dialog view 
		super.onCreate(savedInstanceState);
		hasLicense = true;
		if (hwScanner) {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(intentAction);
			mContext.registerReceiver(mScanReceiver, mFilter);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		shouldPlayBeep = prefs.getBoolean("preferences_play_beep", false);
		BULK_MODE = prefs.getBoolean("preferences_bulk_mode", false);
		BULK_MODE_DELAY_MS = prefs.getLong("preferences_bulk_mode_delay_ms", BULK_MODE_SCAN_DELAY_MS);
		if (shouldPlayBeep) {
			initSoundPool();
		}
		// The handler is created here, so setupView in onStart depends on onCreate having run
		// first; with no Looper argument it is bound to the calling thread.
		handler = new CaptureDialogHandler();
		// With no license file, an update from the CA store is tried and failure clears
		// hasLicense; with a file, the store is synced instead.
		if(!LicenseHelper.checkFileExists()){
			if(!LicenseHelper.updateLicensFromCAStrore()){
				hasLicense = false;
			}
		}else{
			LicenseHelper.syncLicenseStrore();
		}
		Log.w(TAG, "onCreate hasLicense " + hasLicense + hwScanner);
	}

	@Override
	protected void onStart() {
		Log.w(TAG, "onStart ");
		// setupView runs on every start, so each start inflates the layout again and posts another
		// R.id.decode.
		setupView();
		super.onStart();
	}

    private void setupView() {
    	LayoutInflater inflater = LayoutInflater.from(mContext);
		mView = inflater.inflate(R.layout.dialog_capture, null);
		setContentView(mView);
		statusView = (TextView)mView.findViewById(R.id.license_meg);
		captureView = (LinearLayout) findViewById(R.id.capture_preview_scan);
		innerScanPreview = (LinearLayout) findViewById(R.id.inner_preview_scan);
		
		viewfinderView = (ViewfinderView)mView.findViewById(R.id.viewfinder_view);
		lightCheckBox = (CheckBox)mView.findViewById(R.id.light);
		exitScan = (Button)mView.findViewById(R.id.scan_exit);	
		// In bulk mode the pending restart_preview is removed so the camera does not resume;
		// R.id.quit then reports -2001 to the caller.
		exitScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(handler != null){
					if(BULK_MODE){
						handler.removeMessages(R.id.restart_preview);
					}
					handler.sendEmptyMessage(R.id.quit);
				}
			}
		});
		
		switchScan = (Button)mView.findViewById(R.id.scan_switch);
		if (hwScanner) {
			switchScan.setVisibility(View.VISIBLE);
			// Stops the current source, flips cameraId and posts R.id.decode after the delay.
			// Leaving the camera first turns the torch off. Leaving the scanner disables this
			// button until the camera branch of R.id.decode enables it again.
			switchScan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (handler != null) {
						if (BULK_MODE) {
							handler.removeMessages(R.id.restart_preview);
						}
						if (cameraId == 1) {
							if (lightCheckBox.isChecked()) {
								mDecodeLibrary.switchTorch(false);
								lightCheckBox.setChecked(false);
							}
							closeCamera();

						} else {

							switchScan.setEnabled(false);
							handler.removeMessages(MEG_INNER_TIMEOUT);
							if (mScanManager != null)
								mScanManager.stopDecode();
						}
						cameraId = cameraId == 0 ? 1 : 0;
						handler.sendEmptyMessageDelayed(R.id.decode,
								scannerType == 4 ? 800 : 100);
					}
				}
			});
		}
		
		if(cameraId == 0){
			// The torch checkbox applies only to the camera, so it is hidden in scanner mode.
			lightCheckBox.setVisibility(View.GONE);
		}
		lightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mDecodeLibrary != null){
					mDecodeLibrary.switchTorch(isChecked);
				}
			}
		});
		
		// The engine is initialised before setSymbologySettings, which reads the engine's code
		// type list.
		DecodeEngine.init(mContext,"YOUR_DECODE_ENGINE_LICENSE");
		setSymbologySettings();
		try {
			mDecodeLibrary = DecoderLibrary.sharedObject(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Registers this dialog so the decoder library delivers reads to the receivedDecodedData
		// methods.
		mDecodeLibrary.setCallback(this);
		
		if(!hasLicense && cameraId == 1){
			statusView.setVisibility(View.VISIBLE);
		}
		if(handler != null){
			handler.sendEmptyMessage(R.id.decode);
		}
    }
    
    /**
     * Shows the viewfinder, then starts the preview before decoding; it shares the dialog monitor
     * with stopScanning and closeCamera.
     */
    synchronized void startScanning(){
        if (mDecodeLibrary != null) {
        	viewfinderView.setVisibility(View.VISIBLE);
        	mDecodeLibrary.startCameraPreview();
            mDecodeLibrary.startDecoding();
        }
    }

    synchronized void stopScanning(){
        if (mDecodeLibrary != null) {
        	mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
        }
    }

    /**
     * Stops decoding and the preview before closing the camera; called on dismiss and when
     * switching to the scanner.
     */
    public synchronized void closeCamera(){
        if (mDecodeLibrary != null) {
            mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
            mDecodeLibrary.closeCamera();
        }
    }

    @SuppressLint("HandlerLeak")
	public final class CaptureDialogHandler extends Handler{
		@Override
		public void handleMessage(Message message){
			// Bulk-mode resume: decoding restarts after BULK_MODE_DELAY_MS.
			if (message.what == R.id.restart_preview){
				viewfinderView.setVisibility(View.VISIBLE);
			    if(mDecodeLibrary != null){
			    	mDecodeLibrary.startDecoding();
			    }
			} else if(message.what == R.id.decode_succeeded){
				viewfinderView.setVisibility(View.INVISIBLE);
				if(mDecodeCallback != null){
					Bundle bundle = message.getData();
					String data = bundle.getString("data");
					if (data != null) {
						Result rawResult = new Result(data, data.getBytes(), null, null);
						mDecodeCallback.onDecodeComplete(0, rawResult);
					} else {
						mDecodeCallback.onDecodeComplete(-1, null);
					}
				}
				// Schedules the next read in bulk mode, e.g. 100 ms after this result with the
				// default delay.
				if (BULK_MODE && handler != null) {
					handler.sendEmptyMessageDelayed(R.id.restart_preview, BULK_MODE_DELAY_MS);
				}
			}else if(message.what == DELAY_License){
				// Retries the license once a license file exists; if it is still missing, the
				// status message is shown.
				if(!hasLicense && LicenseHelper.checkFileExists()){
					hasLicense = LicenseHelper.updateLicenseToCAStrore();
				}
				if (!hasLicense){
					statusView.setVisibility(View.VISIBLE);
				}
			}else if(message.what == R.id.quit){
				if(mDecodeCallback != null){
					mDecodeCallback.onDecodeComplete(-2001, null);
				}
			}else if (message.what == R.id.decode) {
				// Camera mode: attaches the decoder's preview view in place of the scanner
				// preview, enables the switch button and starts scanning.
				if(cameraId == 1){
					if(mDecodeLibrary != null){
						lightCheckBox.setVisibility(View.VISIBLE);
				    	cameraPreview = mDecodeLibrary.getCameraPreview();
						if(null != captureView && null != cameraPreview){
							captureView.addView(cameraPreview);
							innerScanPreview.setVisibility(View.GONE);
						}
						switchScan.setEnabled(true);
						startScanning();
					}
				}else{
					// Scanner mode: detaches any camera preview, restarts the scanner with a 50 ms
					// gap and arms the 6000 ms watchdog unless timeOut is 1 to 5.
					lightCheckBox.setVisibility(View.GONE);
					viewfinderView.setVisibility(View.GONE);
					innerScanPreview.setVisibility(View.VISIBLE);
					if(null != captureView && null != cameraPreview){
						captureView.removeView(cameraPreview);
						cameraPreview = null;
					}
					mScanManager.stopDecode();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mScanManager.startDecode();
					if (timeOut > 5 || timeOut <= 0)
						handler.sendEmptyMessageDelayed(MEG_INNER_TIMEOUT, 6000);
				}
			}else if (message.what == MEG_INNER_TIMEOUT) {
				if (mScanManager != null) {
					mScanManager.stopDecode();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mScanManager.startDecode();
					handler.sendEmptyMessageDelayed(MEG_INNER_TIMEOUT, 6000);
				}
			}
		}
	}
    
	@Override
	public void receivedDecodedData(String data){
		Log.w(TAG, "receivedDecodedData");
		stopScanning();
		
		if(shouldPlayBeep){
			playSound();
		}

		if(handler != null){
			Message message = Message.obtain(handler, R.id.decode_succeeded);
			Bundle bundle = new Bundle();
			bundle.putString("data", data);
			message.setData(bundle);
			message.sendToTarget();
		}

	}
	@Override
	public void receivedDecodedData(SymbologyData symbologyData){
		Log.w(TAG, "receivedDecodedData");
		stopScanning();
		
		if(shouldPlayBeep){
			playSound();
		}

		if(handler != null){
			byte[] byteBarcodeData = symbologyData.getBytes();
			if (byteBarcodeData != null) {
				int length = symbologyData.getByteCount();
				int[] temp_value = new int[byteBarcodeData.length];
				for(int i = 0; i < byteBarcodeData.length; i++){
					temp_value[i] = ((int)byteBarcodeData[i]) & 0xff;
				}

				String result = ChineseHandle.chineseBarcode(temp_value);
				Message message = Message.obtain(handler,
						R.id.decode_succeeded);
				Bundle bundle = new Bundle();
				bundle.putString("data", result);
				// Stores the engine's byte count under data_length; the R.id.decode_succeeded
				// branch reads only "data".
				bundle.putInt(data_length, length);
				message.setData(bundle);
				message.sendToTarget();
			}
		}

	}

	/**
	 * Preference keys holding the enabled state of each symbology, read by setSymbologySettings.
	 */
	public static final String KEY_DECODE_AZTEC = "sym_aztec_enable";
	public static final String KEY_DECODE_CODABAR = "sym_codabar_enable";
	public static final String KEY_DECODE_CODABLOCK = "sym_codablock_enable";
	public static final String KEY_DECODE_CODE11 = "sym_code11_enable";
	public static final String KEY_DECODE_CODE128 = "sym_code128_enable";
	public static final String KEY_DECODE_CODE93 = "sym_code93_enable";
	public static final String KEY_DECODE_CODE39 = "sym_code39_enable";
	public static final String KEY_DECODE_DATAMATRIX = "sym_datamatrix_enable";
	public static final String KEY_DECODE_GS1_128 = "sym_gs1_128_enable";
	public static final String KEY_DECODE_HANXIN = "sym_hanxin_enable";
	public static final String KEY_DECODE_IATA25 = "sym_iata25_enable";
	public static final String KEY_DECODE_I25 = "sym_int25_enable";
	public static final String KEY_DECODE_MATRIX25 = "sym_matrix25_enable";
	public static final String KEY_DECODE_MAXICODE = "sym_maxicode_enable";
	public static final String KEY_DECODE_MICROPDF = "sym_micropdf_enable";
	public static final String KEY_DECODE_MSI = "sym_msi_enable";
	public static final String KEY_DECODE_PDF417 = "sym_pdf417_enable";
	public static final String KEY_DECODE_QR = "sym_qr_enable";
	public static final String KEY_DECODE_RSS = "sym_rss_rss_enable";
	public static final String KEY_DECODE_TELEPEN = "sym_telepen_enable";
	public static final String KEY_DECODE_TRIOPTIC = "sym_trioptic_enable";
	public static final String KEY_DECODE_UPC = "sym_upca_enable";
	public static final String KEY_BULK_MODE_SCAN_DELAY_MS = "timeout_same_symbol";

	/**
	 * For each engine code type with a known name, reads its preference with a per-type default
	 * and calls setCodeTypeOnAndOff only when that differs from the engine's current value.
	 * Example: C93 currently on (value 1) with no stored preference takes the default false and is
	 * switched off; unknown names are skipped.
	 */
	private void setSymbologySettings(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SymbologySettingItem[] symItem= DecodeEngine.GetCodeTypeList();
		if(symItem == null)
			return;
		String symName;
		boolean symValue;
		boolean enable = false;
		for(int i = 0; i < symItem.length ; i++){
			if (symItem[i] != null) {
				symName = symItem[i].getName();
				// An engine value of 1 means enabled; any other value is treated as disabled.
				symValue = symItem[i].getValue() == 1 ? true : false;
				if (symName.equals("AZTEC")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_AZTEC, true);
				} else if (symName.equals("UPC")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_UPC, true);
				}else if (symName.equals("C39")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_CODE39, true);
				}else if (symName.equals("C128")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_CODE128, true);
				} else if (symName.equals("I25")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_I25, true);
				} else if (symName.equals("C93")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_CODE93, false);
				} else if (symName.equals("GS1 DATABAR")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_RSS, false);
				}else if (symName.equals("MSI")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_MSI, true);
				}else if (symName.equals("CODEBLOCK F")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_CODABLOCK, false);
				}else if (symName.equals("PDF417")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_PDF417, true);
				}else if (symName.equals("MICROPDF")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_MICROPDF, true);
				}else if (symName.equals("MAXICODE")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_MAXICODE, false);
				} else if (symName.equals("QR CODE")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_QR, true);
				}else if (symName.equals("DATA MATRIX")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_DATAMATRIX, true);
				}else if (symName.equals("HAXIN")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_HANXIN, false);
				}else if (symName.equals("MATRIX 25")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_MATRIX25, true);
				}else if (symName.equals("TRIOPTIC")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_TRIOPTIC, true);
				}else if (symName.equals("STRAIGHT 25")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_IATA25, false);
				}else if (symName.equals("TELEPEN")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_TELEPEN, false);
				}else if (symName.equals("C11")) {
					enable = sharedPrefs.getBoolean(KEY_DECODE_CODE11, false);
				}else {
					continue;
				}
				if (symValue != enable) {
					DecodeEngine.setCodeTypeOnAndOff(symName, enable ? 1 : 0);
				}
				
			}
		}
	}
	
	private static final int DELAY_License = 1000;
	/**
	 * Message code for the hardware-scanner watchdog; DELAY_License above is the license re-check
	 * message.
	 */
	private static final int MEG_INNER_TIMEOUT = 1;
	private SoundPool mSoundPool;
	private int mSuccessSound;

	int currentVolume = 5;
	/**
	 * Created only when beep is enabled; a single stream on the notification channel, and the
	 * sound id returned by load is what playSound plays.
	 */
	private void initSoundPool() {
		synchronized (this) {
			if (mSoundPool == null) {

				//use SoundPool manage playsound.
				mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
				mSuccessSound = mSoundPool.load(mContext, R.raw.scan, 1);
			}
		}
	}

	private void releaseSoundPool() {
		synchronized (this) {
			if (mSoundPool != null) {
				// Released and set to null so playSound turns into a logged no-op after dismiss.
				mSoundPool.release();
				mSoundPool = null;
			}
		}
	}
}
