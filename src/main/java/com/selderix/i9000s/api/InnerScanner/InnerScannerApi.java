/*
 * Drives barcode scanning either through the device's hardware scan engine (ScanManager) or
 * through a camera CaptureDialog. Results go to one listener as a success flag plus a Hashtable
 * holding "barcode" or "errorMessage". When the pwv.have.scanner property is not "false", the
 * constructor creates the ScanManager, marks scanner types 4, 6 and 8 as hardware, and registers a
 * receiver for the engine's result broadcast. startScan either starts hardware decoding with
 * timeout and restart messages, or posts MSG_SCAN_START so the main-looper handler shows the
 * dialog. Broadcasts and onDecodeComplete deliver results, while timeout, cancel and stopScan all
 * end up in the handler, which stops decoding, resets two engine parameters and dismisses the
 * dialog.
 */
package com.selderix.i9000s.api.InnerScanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.Result;
import com.dallafen.client.CaptureDialog;
import com.selderix.i9000s.api.R;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.device.SystemProperties;
import com.selderix.i9000s.api.utils.LogUtils;

import java.util.Hashtable;

/**
 * 内置扫码头 API
 */

public class InnerScannerApi implements CaptureDialog.DecodeCallback {

    /*************************** 内置后扫相关 *****************************/
    private static final String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";

    /**
     * True while a scan is running; startScan refuses to start again until a decoded result, the
     * timeout, a cancel or stopScan clears it.
     */
    private boolean mWorkLonely = false;
    private String data_tag = "barcode";
    private String data_length = "length";

    public static final String SCAN_TIMEOUT = "android.intent.UMS_SCAN_TIMEOUT";
    public static final String SCAN_RESULT = "android.intent.UMS_SCAN_RESULT";
    public static final String SCAN_STOP = "android.intent.UMS_SCAN_STOP";

    /**
     * Handler codes: MEG_INNER_TIMEOUT restarts hardware decoding every 10 seconds,
     * MSG_SCAN_TIMEOUT ends the scan and reports a timeout, MSG_SCAN_START shows the camera
     * dialog, and MSG_SCAN_STOP stops decoding and closes the dialog.
     */
    private static final int MEG_INNER_TIMEOUT = 1;
    private static final int MSG_SCAN_TIMEOUT = 2;
    private static final int MSG_SCAN_START = 3;
    private static final int MSG_SCAN_STOP = 4;

    /**
     * Built on the context's main looper, so dialog changes and timeouts all run on the UI thread.
     */
    private PortalHandler mHandler;

    String project = "";
    /**
     * Read in the constructor; the value "false", which is also the default when unset, means no
     * ScanManager is created and only the camera dialog path remains.
     */
    private static final String PWV_SCANNER = "pwv.have.scanner";

    private Context mContext;

    private ScanManager mScanManager;

    boolean hwScanner;
    /**
     * Parameter ids written after hardware decoding stops: 1 is written when outKeyType is set,
     * and 0 when beepEnable is set.
     */
    private static int[] id = {
            70000, 6
    };
    /**
     * When true, no scan timeout is scheduled, a broadcast result does not stop decoding, and
     * onDecodeComplete keeps the dialog open.
     */
    boolean blinkMode = false;
    boolean outKeyType;
    boolean beepEnable;
    private CaptureDialog captureDialog;
    /**
     * Static, so all instances share one listener and each constructor call replaces it.
     */
    private static InnerScannerListtener mInnerScannerListtener = null;
    private boolean blSucessFlag = false;
    /**
     * Never assigned in this class, so it stays 0, equal to CameraID.FRONT, and startScan takes
     * the hardware path whenever a hardware scanner is present.
     */
    private int scannerType = 0;
    private int iPayType = 0;

    /**
     * Create a new empty InnerScannerApi  instance.
     * @param context  Context used to get the InnerScannerApi service
     */
    public InnerScannerApi(Context context, InnerScannerListtener innerScannerListtener) {

        mContext = context;
        mInnerScannerListtener = innerScannerListtener;

        project = SystemProperties
                .getSystemProperty(PWV_SCANNER, "false");
        // The handler is created before the property check, so start and stop requests can be
        // posted even when no ScanManager exists.
        mHandler = new PortalHandler(mContext.getMainLooper());
        if (!project.equals("false")) {
            if (mScanManager == null) {
                mScanManager = new ScanManager();

                int type = mScanManager.getScannerType();
                if (type == 4 || type == 6 || type == 8) {
                    hwScanner = true;
                }
                IntentFilter filter = new IntentFilter();
                // Asks the engine for two string parameters and uses only the first, as the action
                // its result broadcasts carry; a null or empty value falls back to SCAN_ACTION.
                int[] idbuf = {200000, 200002};
                String[] value_buf = mScanManager.getParameterString(idbuf);
                if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
                    filter.addAction(value_buf[0]);
                    LogUtils.d("  filter.addAction=" + value_buf[0]);
                } else {
                    filter.addAction(SCAN_ACTION);
                    LogUtils.d("   filter.addAction(SCAN_ACTION); =" + SCAN_ACTION);
                }
                context.registerReceiver(mScanReceiver, filter);
                LogUtils.d("  registerReceiver ");
            }
        }
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        // Any action other than SCAN_TIMEOUT is taken as decoded data: both timeout messages are
        // cancelled, the busy flag is cleared and the barcode goes to the listener.
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("  BroadcastReceiver ");

            String action = intent.getAction();
            byte[] data = null;
            int result = -1;
            if (SCAN_TIMEOUT.equals(action)) {
                LogUtils.d("  action !=  SCAN_TIMEOUT");
                result = 2;
            } else {
                LogUtils.d("  action !=  SCAN_TIMEOUT");
                mHandler.removeMessages(MEG_INNER_TIMEOUT);
                mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                mWorkLonely = false;

                byte[] barcode = intent.getByteArrayExtra("barcode");
                int barcodelen = intent.getIntExtra("length", 0);
                result = 0;
                // Clamps the length extra. A missing extra reads as 0 and yields an empty barcode
                // string, while a negative value or one past the array, such as 20 for 12 bytes,
                // becomes the array length.
                if (barcode != null && (barcodelen < 0 || barcodelen > barcode.length)) {
                    barcodelen = barcode.length;
                }
                
                if (mInnerScannerListtener != null && barcode != null) {
                    // Bytes become text with the platform default charset.
                    String barcodeStr = new String(barcode, 0, barcodelen);
                    LogUtils.d("  barcodeStr=" + barcodeStr);

                    Hashtable<String, String> extras = new Hashtable<>();
                    extras.put("barcode", barcodeStr);
                    mInnerScannerListtener.onReturnBarcode(true, extras);
                }
            }

            // After each broadcast, a hardware scanner is stopped and the two parameters are
            // reset, unless blinkMode keeps it running.
            if (mScanManager != null && hwScanner) {

                if (!blinkMode) {
                    mScanManager.stopDecode();

                    if (outKeyType) {
                        int[] buf = {1};
                        mScanManager.setParameterInts(id, buf);
                    }
                    if (beepEnable) {
                        int[] buf = {0};
                        mScanManager.setParameterInts(id, buf);

                    }
                } else {
                    if (mScanManager != null) {
                    }
                }

            }
        }
    };

    private class PortalHandler extends Handler {
        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Restart loop: stop, wait 50 ms on the main thread, start again and reschedule in
                // 10 seconds; it runs until a result, the timeout or stopScan removes the message.
                case MEG_INNER_TIMEOUT: {
                    LogUtils.d("MEG_INNER_TIMEOUT");
                    if (mScanManager != null) {
                        mScanManager.stopDecode();
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mScanManager.startDecode();
                        mHandler.sendEmptyMessageDelayed(MEG_INNER_TIMEOUT, (long) (10 * 1000));
                    }
                }
                break;
                case MSG_SCAN_START: {

                    LogUtils.d("MSG_SCAN_START -- ");
                    if (captureDialog != null && captureDialog.isShowing()) {
                        captureDialog.dismiss();
                    }
                    showScanDialog();
                    // arg1 is the timeout in seconds; zero, a negative value or blinkMode leaves
                    // the dialog without a timeout.
                    int timeout = msg.arg1;
                    mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    if (timeout > 0 && !blinkMode) {
                        mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, timeout * 1000);
                    }
                }
                break;
                case MSG_SCAN_TIMEOUT: {
                    LogUtils.d("MEG_INNER_TIMEOUT");
                    // Ends the restart loop first so decoding is not restarted after the stop
                    // below; the listener then gets false with errorMessage "timeOut...".
                    mHandler.removeMessages(MEG_INNER_TIMEOUT);
                    mWorkLonely = false;
                    if (mScanManager != null && hwScanner) {
                        mScanManager.stopDecode();

                        if (outKeyType) {
                            int[] buf = {1};
                            mScanManager.setParameterInts(id, buf);
                        }
                        if (beepEnable) {
                            int[] buf = {0};
                            mScanManager.setParameterInts(id, buf);
                        }
                    }

                    if (captureDialog != null && captureDialog.isShowing()) {
                        captureDialog.dismiss();
                    }



                    if (mInnerScannerListtener != null) {

                        Hashtable<String, String> extras = new Hashtable<>();
                        extras.put("errorMessage", "timeOut...");
                        mInnerScannerListtener.onReturnBarcode(false, extras);
                    }
                }
                break;
                case MSG_SCAN_STOP: {
                    LogUtils.d("MSG_SCAN_STOP");
                    // Without a listener this message does nothing, and the listener itself is not
                    // called here.
                    if (mInnerScannerListtener != null) {
                        if (mScanManager != null && hwScanner) {
                            mScanManager.stopDecode();

                            LogUtils.d("outKeyType=" + outKeyType);
                            LogUtils.d("beepEnable=" + beepEnable);

                            if (outKeyType) {
                                int[] buf = {1};
                                mScanManager.setParameterInts(id, buf);
                            }
                            if (beepEnable) {
                                int[] buf = {0};
                                mScanManager.setParameterInts(id, buf);
                            }
                        }

                        if (captureDialog != null && captureDialog.isShowing()) {
                            captureDialog.dismiss();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    public interface CameraID {
        /**
         * FRONT (0) is the value startScan compares scannerType against.
         */
        int FRONT = 0;
        int BACK = 1;
    }

    /**
     * 扫码窗口
     */
    void showScanDialog() {


        // Builds a fresh CaptureDialog with camera id 1, scannerType and hwScanner, and passes
        // this object as callback so results come back through onDecodeComplete.
        LogUtils.d("showScanDialog");

        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", 1);
        bundle.putInt("scannerType", scannerType);
        bundle.putBoolean("hwScanner", hwScanner);
        captureDialog = new CaptureDialog(mContext, this, bundle);
        // set dialog message to fullscreen
        android.view.Window win = captureDialog.getWindow();

        // A system alert window lets the dialog appear from a non-Activity context.
        win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        win.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams
                .FLAG_ALT_FOCUSABLE_IM);
        // Clearing dim and blur keeps the screen behind from being darkened.
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        win.setGravity(Gravity.BOTTOM);

        // set Contentview
        win.getDecorView().setPadding(0, 0, 0, 0);
        win.setWindowAnimations(R.style.pinAnimationstyle);

        captureDialog.setCanceledOnTouchOutside(false);
        captureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // A cancel, such as the back key, clears the busy flag, drops the pending timeout and
            // posts MSG_SCAN_STOP so hardware decoding stops too.
            @Override
            public void onCancel(DialogInterface dialog) {
                mWorkLonely = false;
                captureDialog.dismiss();
                mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                mHandler.sendEmptyMessage(MSG_SCAN_STOP);
            }
        });
        captureDialog.show();
        // SYSTEM_UI_FLAG_IMMERSIVE exists from API 19 on, hence the version check.
        if (Build.VERSION.SDK_INT > 18) {
            win.getDecorView().setSystemUiVisibility(

                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // 设置位置和大小
        WindowManager.LayoutParams lp = win.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();//高度
        lp.x = 0; // 新位置X坐标
        lp.y = height; // 新位置Y坐标
        win.setAttributes(lp);
    }

    private static String strBarResult = "";

    /**
     * Clears the busy flag and timeout and closes the dialog unless blinkMode is set. A non-null
     * result is reported as a barcode and sets blSucessFlag; a null one is reported as false with
     * errorMessage "init scan module err".
     */
    @Override
    public void onDecodeComplete(final int result, Result rawResult) {

        mWorkLonely = false;
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        if (captureDialog != null && captureDialog.isShowing() && !blinkMode) {
            captureDialog.dismiss();
        }
        if (mInnerScannerListtener != null) {

            Hashtable<String, String> extras = new Hashtable<>();

            if (rawResult != null) {

                extras.put("barcode", rawResult.getText());
                mInnerScannerListtener.onReturnBarcode(true, extras);

                blSucessFlag = true;

            } else {

                extras.put("errorMessage", "init scan module err");
                mInnerScannerListtener.onReturnBarcode(false, extras);
            }
        }
    }

    /**
     * 关闭扫码
     */
    public void stopScan() {
        // Stops hardware decoding and its restart loop directly and cancels the timeout, leaving
        // dialog closing and parameter reset to MSG_SCAN_STOP on the main looper.
        LogUtils.d("stopScan " + scannerType + hwScanner);
        mWorkLonely = false;
        if (hwScanner) {
            if (mScanManager != null) {
                LogUtils.d("hwScanner && mScanManager ");
                mScanManager.stopDecode();
                mHandler.removeMessages(MEG_INNER_TIMEOUT);
            }
        }
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        mHandler.sendEmptyMessage(MSG_SCAN_STOP);
    }

    /**
     * 启动扫码
     */
    private void startScan(Bundle data) {

        // The timeout is in seconds and reads as 0 when missing. The scanner type is checked
        // before the busy check, so hwScanner can turn true even on a call that returns early.
        long timeout = data.getLong("timeout");
        int type = mScanManager != null ? mScanManager.getScannerType() : 0;
        if (type == 4 || type == 6 || type == 8) {
            hwScanner = true;
        }

        if (captureDialog != null && captureDialog.isShowing() || mWorkLonely) {
            LogUtils.d("startScan working");
            return;
        }

        blSucessFlag = false;
        mWorkLonely = true;

        LogUtils.d("startScan scannerType = " + scannerType);
        LogUtils.d("startScan hwScanner =" + hwScanner);
        LogUtils.d("startScan mScanManager =" + mScanManager);
        LogUtils.d("startScan CameraID.FRONT =" + CameraID.FRONT);

        // Hardware path: stop, wait 100 ms, then start decoding. With timeout 60, a timeout fires
        // at 60 s and decoding restarts every 10 s; with 3, only the 3-second timeout is set; with
        // 0, only the restart loop runs.
        if (mScanManager != null && scannerType == CameraID.FRONT && hwScanner) {
            mScanManager.stopDecode();
            LogUtils.d("startScan  mScanManager.stopDecode ");
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mScanManager.startDecode();
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
            if (timeout > 0 && !blinkMode) {
                mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, timeout * 1000);
            }
            if (timeout > 5 || timeout <= 0) {
                mHandler.sendEmptyMessageDelayed(MEG_INNER_TIMEOUT, 10 * 1000);
            }
        } else {

            // Camera path: the handler shows the dialog, with the timeout truncated to int in
            // arg1.
            Message msg = mHandler.obtainMessage(MSG_SCAN_START);
            msg.arg1 = (int) timeout;
            LogUtils.d("startScan obtainMessage(MSG_SCAN_START)");
            mHandler.sendMessage(msg);
        }
    }

    /**
     * startBarcodeReader
     */
    public void startBarcodeReader(SelderixDeviceController.CameraType cameraType) {



        // Only CameraType.FRONT starts a scan, always with a 60-second timeout; other types do
        // nothing.
        Bundle bundle = new Bundle();
        bundle.putLong("timeout", 60);
        if (cameraType == SelderixDeviceController.CameraType.FRONT) {
            startScan(bundle);
        }
    }

    /**
     * stopBarcodeReader
     */
    public void stopBarcodeReader(SelderixDeviceController.CameraType cameraType) {
        // Only CameraType.FRONT stops the scan; other types are ignored.
        if (cameraType == SelderixDeviceController.CameraType.FRONT) {
            stopScan();
        }
    }
}
