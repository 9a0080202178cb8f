/*
 * Runs PIN entry on a payment terminal. startPinEntry posts a message to a handler on the main
 * looper. That handler locks the home key and status bar, arms a timeout, and opens one of two
 * inputs: an on-screen PIN dialog, or a thread that reads key codes from /dev/securekey. The key
 * thread stores digits in a shared fixed-size array. On enter, the digits go to a native call that
 * fills an 8-byte encrypted PIN block and a 10-byte KSN. Entered, bypass, cancel and timeout
 * outcomes pass through onInputEvent, which turns a numeric result code into a PinEntryResult for
 * the listener.
 */
package com.selderix.i9000s.api.pinpad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.device.DeviceManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selderix.i9000s.api.Encrypt.CryptoUtil;
import com.selderix.i9000s.api.R;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.device.SystemProperties;
import com.selderix.i9000s.api.jni.DukptJni;
import com.selderix.i9000s.api.utils.Funs;
import com.selderix.i9000s.api.utils.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import selderix.jniABCPEExport.JniABCPE;

public class PinPadApi {
    /**
     * Static, so each new PinPadApi replaces the listener that every instance reports to.
     */
    private static PinPadListener mPinPadListener = null;
    private String showContent = "Pls input your pin !";
    /**
     * Comma-separated list of allowed PIN lengths. checkPinLen matches the digit count against
     * these entries as strings. InterceptKeyThread takes the largest numeric entry (12 here) as
     * its digit cap. The "0" entry lets an empty PIN through as a bypass.
     */
    private String supportPinLen = "0,4,6,8,10,12";

    /**
     * 开启PIN输入
     *
     * @param data   <br>pinEntryTimeout  String  超时秒数的数字字符串
     *               <br>-1   不超时
     */
    public void startPinEntry(Hashtable<String, Object> data) {
        mKeyList = new ArrayList<>();
        String strTimeOut;
        // The value must be a decimal string. A missing key or a non-number makes parseInt throw,
        // and then no entry is started.
        strTimeOut = (String) data.get("pinEntryTimeout");
        int iTimeOut = Integer.parseInt(strTimeOut);

        // The handler reads timeOut, and on the dialog path the whole bundle is handed to
        // PinViewHelper. mode 0 is passed along without being read here.
        Bundle bundle = new Bundle();
        bundle.putInt("timeOut", iTimeOut);
        bundle.putString("supportPinLen", supportPinLen);
        bundle.putInt("mode", 0);


        //show pin dialog
        Message msg = mHandler.obtainMessage(MEG_ONLINEPIN_INPUT);
        msg.obj = bundle;
        mHandler.sendMessage(msg);
    }

    //release pinpad api globle lock
    private void releaseUILock(boolean enable) {
        // false blocks the home key and status bar while entry is open; true gives them back. Each
        // closing path calls this with true.
        deviceM.enableHomeKey(enable);
        deviceM.enableStatusBar(enable);
    }

    /**
     * Static and overwritten by each constructor, so all instances use the context passed in last.
     */
    private static Context mContext;
    private static final String TAG = "PinPadApi";
    private static final int MEG_PIN_INPUT = 1;
    private static final int MEG_ONLINEPIN_INPUT = 2;
    private static final int MEG_ONLINEPIN_TIMEOUT = 3;
    private static final int MSG_ENTERPIN_ERR_LENGTH = 4;
    private static final int MEG_ENTERPIN_ESC_EVENT = 5;
    private static final int MESSAGE_ENTERPIN_EVENT = 6;

    private List<Byte> mKeyList = null;
    private PortalHandler mHandler;
    private Dialog pinDialog;
    /**
     * Set true by the start message and cleared by the enter, cancel, escape and timeout paths.
     */
    private boolean isInputting = false;//是否个正在接收密码
    private DeviceManager deviceM = new DeviceManager();

    public PinPadApi(Context context, PinPadListener pinPadListener) {
        mPinPadListener = pinPadListener;
        mContext = context;
        // Binding the handler to the context's main looper makes every message case run on the UI
        // thread, including dialog creation.
        mHandler = new PortalHandler(mContext.getMainLooper());
        // Read once. The value chosen here decides whether entry uses the secure key device or the
        // on-screen dialog.
        projectDevice = SystemProperties.getSystemProperty("pwv.project", "");
    }

    /**
     * Serialises the entry lifecycle. Each closing case clears isInputting, drops the pending
     * timeout, unlocks the UI, stops the key thread and dismisses the dialog before reporting the
     * result.
     */
    private class PortalHandler extends Handler {
        public PortalHandler(Looper looper) {
            super(looper);
        }

        @RequiresApi(api = 16)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEG_ONLINEPIN_INPUT:
                    // A new start first tears down any dialog, pending timeout and key thread left
                    // from an earlier entry, so two entries never run at once.
                    if (pinDialog != null && pinDialog.isShowing())
                        pinDialog.dismiss();
                    mHandler.removeMessages(MEG_ONLINEPIN_TIMEOUT);
                    if (interceptKey != null)
                        interceptKeySwitch(null, false);
                    isInputting = true;
                    releaseUILock(false);
                    // Fresh 12-slot digit store for the key thread. Digits beyond 12 are dropped
                    // by PINChanged.
                    passwordArr = new String[12];

                    Bundle bundle = (Bundle) msg.obj;
                    int timeOut = bundle.getInt("timeOut");

                    // When the project property equals "SQ26B", keys are read from /dev/securekey
                    // and the String overload is used. startPinEntry puts no showContent in the
                    // bundle, so message is null here.
                    if (projectDevice.equals("SQ26B")) {
                        String message = bundle.getString("showContent");
                        // The key device is switched to intercept mode and the reader thread
                        // started before the dialog call.
                        interceptKeySwitch(bundle, true);
                        showPinDialog(message);
                    } else {
                        showPinDialog(bundle);
                    }
                    // -1 disables the timeout; any other value is in seconds, so "30" arms a 30000
                    // ms delay.
                    if (timeOut != -1)
                        mHandler.sendEmptyMessageDelayed(MEG_ONLINEPIN_TIMEOUT, timeOut * 1000);
                    break;
                case MEG_ONLINEPIN_TIMEOUT:
                    isInputting = false;
                    releaseUILock(true);
                    if (interceptKey != null) {
                        interceptKeySwitch(null, false);
                    }
                    if (pinDialog != null && pinDialog.isShowing())
                        pinDialog.dismiss();
                    // The timeout is reported as result -1, which onInputEvent maps to
                    // INCORRECT_PIN.
                    onInputEvent(-1, 0, null);
                    break;
                // Sent by the key thread on escape, a read error or a missing device, each time
                // with arg1 set to 1.
                case MEG_ENTERPIN_ESC_EVENT:
                    isInputting = false;
                    mHandler.removeMessages(MEG_ONLINEPIN_TIMEOUT);
                    releaseUILock(true);
                    interceptKeySwitch(null, false);
                    int result = msg.arg1;
                    // Digits are cleared before the dialog closes, so nothing entered survives a
                    // cancel.
                    clearPassword();
                    if (pinDialog != null && pinDialog.isShowing())
                        pinDialog.dismiss();
                    // Only arg1 1 produces a CANCEL callback; any other value closes entry without
                    // notifying the listener.
                    if (result == 1)
                        onInputEvent(result, 0, null);
                    break;
                // Posted by endInterceptKey. arg1 is the result code, arg2 the digit count, and
                // obj holds either 18 bytes (block plus KSN), the clear digits, or an empty array.
                case MESSAGE_ENTERPIN_EVENT:
                    isInputting = false;
                    mHandler.removeMessages(MEG_ONLINEPIN_TIMEOUT);
                    releaseUILock(true);
                    interceptKeySwitch(null, false);
                    result = msg.arg1;
                    int keyLen = msg.arg2;
                    byte[] keys = (byte[]) msg.obj;
                    if (pinDialog != null && pinDialog.isShowing())
                        pinDialog.dismiss();
                    // The length comes from passwordArr, not from arg2, so it must be read before
                    // clearPassword below resets it to 0. A length of 0 with result 0 becomes
                    // BYPASS.
                    int len = getPINLength();
                    onInputEvent(result, len, keys);
                    // Cleared only after the listener has been called.
                    clearPassword();
                    break;
            }
        }
    }

    void showPinDialog(String message) {


    }

    /**
     * Builds a bottom-anchored system-alert dialog that hosts the PinViewHelper keypad. The
     * helper's callbacks close the entry and report it.
     */
    @RequiresApi(api = 16)
    void showPinDialog(Bundle bundle) {
        boolean onlinePin = true;
        pinDialog = new Dialog(mContext, R.style.PinDialogStyle);
        pinDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        pinDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        final android.view.Window win = pinDialog.getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.getDecorView().setPadding(0, 0, 0, 0);
        win.setWindowAnimations(R.style.pinAnimationstyle);
        pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                LogUtils.d("keyEvent=" + keyEvent);
                LogUtils.d("i=" + i);
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    return true;
                }
            }
        });
        // Back presses and outside touches cannot close the dialog. It ends only through onEnter,
        // onCancel or the timeout.
        pinDialog.setCancelable(false);
        pinDialog.setCanceledOnTouchOutside(false);
        // setOnKeyListener holds a single listener, so this one replaces the one set above. It
        // consumes the first back press (repeat count 0) and passes other keys on.
        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                LogUtils.d("DialogInterface ");
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                    return true;
                }

                return false;
            }
        };
        pinDialog.setOnKeyListener(keylistener);

        // Each override calls super first, then reports through onInputEvent.
        final PinViewHelper passwordView = new PinViewHelper(
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                null,
                bundle) {
            @Override
            public void onEnter(String password) {
                super.onEnter(password);

                int len = password.length();
                // Accepts 0 or 4 to 12 digits. For example, 3 digits posts MSG_ENTERPIN_ERR_LENGTH
                // with arg1 3 and returns before the session is closed.
                if (!checkPinLenEx(len)) {
                    Message msg = Message.obtain(mHandler, MSG_ENTERPIN_ERR_LENGTH);
                    msg.arg1 = len;
                    mHandler.sendMessage(msg);
                    return;
                } else {
                    // A valid length closes the session before encryption, so the dialog is gone
                    // by the time the listener hears the result.
                    isInputting = false;
                    mHandler.removeMessages(MEG_ONLINEPIN_TIMEOUT);
                    releaseUILock(true);
                    pinDialog.dismiss();
                }
                if (!password.equals("")) {

                    byte[] bsEnPinBlock = new byte[8];
                    byte[] bsRetKsn = new byte[10];
                    // bsEnPinBlock (8 bytes) and bsRetKsn (10 bytes) are filled in place. They are
                    // joined as hex and turned back into 18 bytes, the layout that onInputEvent
                    // splits at hex offsets 16 and 36.
                    int ret = enPinBlock(Funs.StrToHexByte(password), bsEnPinBlock, bsRetKsn);
                    if (ret == 0) {
                        String strEnPinBlockAndstrRetKsn = Funs.bytesToHexString(bsEnPinBlock) + Funs.bytesToHexString(bsRetKsn);//8byteensecret+10byteksn
                        onInputEvent(ret, password.length(), Funs.StrToHexByte(strEnPinBlockAndstrRetKsn));
                    } else {
                        onInputEvent(ret, 0, null);
                    }
                } else {
                    // An empty PIN is result 0 with length 0, which onInputEvent reports as
                    // BYPASS.
                    onInputEvent(0, 0, "".getBytes());
                }

            }

            @Override
            public void onCancel() {
                super.onCancel();
                isInputting = false;
                mHandler.removeMessages(MEG_ONLINEPIN_TIMEOUT);
                releaseUILock(true);
                pinDialog.dismiss();
                // Result 1 maps to CANCEL.
                onInputEvent(1, 0, null);
            }

            @Override
            public void onInput(int len, int keyCode, boolean init) {
                super.onInput(len, keyCode, init);
                byte[] key = new byte[]{(byte) keyCode};
                // Result 2 marks a keypress. onInputEvent skips code 2, so these calls reach no
                // listener.
                onInputEvent(2, len, key);
            }
        };

        pinDialog.setContentView(passwordView.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //隐藏状态栏
        if (Build.VERSION.SDK_INT > 18)
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The width stays MATCH_PARENT. The height is set again to WRAP_CONTENT further down, so
        // the window is a full-width panel anchored at the bottom.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT ;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT ;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getHeight();
        lp.x = 0;    //新位置X坐标
        lp.y = 0; //新位置Y坐标
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.format = 1;

        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
        pinDialog.show();

    }

    /**
     * 在字符串后补0
     */
    private String behindFillZero(String strIn, int len) {
        // Right-pads with '0' up to len. If strIn is already len or longer, the loop runs zero
        // times and strIn comes back unchanged, not cut. For example, ("0412", 6) gives "041200".
        String strZero = "";
        int iZeroLen = len - strIn.length();
        for (int i = 0; i < iZeroLen; i++) {
            strZero = strZero + "0";
        }
        return strIn + strZero;
    }

    /**
     * 在字符串头添加0
     */
    private String preFillZero(String strIn, int len) {
        // Left-pads with '0' up to len, for example ("123", 5) gives "00123". A longer input is
        // returned unchanged.
        String strZero = "";
        int iZeroLen = len - strIn.length();
        for (int i = 0; i < iZeroLen; i++) {
            strZero = strZero + "0";
        }
        return strZero + strIn;
    }

    /**
     * 字符串异或运算
     */
    private String xOrString(String pan, String pin) {
        // Both inputs must be hex strings of equal length. Otherwise a stack trace is printed and
        // null returned. For example, "0F" xor "F0" gives the byte 0xFF in Funs' hex format.
        if (pan.length() != pin.length()) {
            new Exception("异或因子长度不一致").printStackTrace();
            return null;
        }
        byte[] bytepan = Funs.StrToHexByte(pan);
        byte[] bytepin = Funs.StrToHexByte(pin);
        byte[] result = new byte[bytepan.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (bytepan[i] ^ bytepin[i]);
        }
        return Funs.bytesToHexString(result);
    }

    /**
     * 密码加密
     *
     * @param bsPin         密码
     * @param bsPan         卡号
     * @param bsKsn         ksn
     * @param iKeyType      密钥类型
     * @param bsEnPinBlock  返回加密后的数据
     * @param bsRetKsn      返回的ksn
     * @return 0 成功，其它为DukptGetKey的错误码
     */
    private int enPinBlock1(byte[] bsPin, byte[] bsPan, byte[] bsKsn, int iKeyType, byte[] bsEnPinBlock, byte[] bsRetKsn) {
        // Assuming bytesToHexString writes two characters per byte, bsPin {0x12,0x34} becomes
        // "1234". Its length 4 becomes the prefix "04", and the padded result is
        // "0412340000000000".
        String strPin = Funs.bytesToHexString(bsPin);
        String strPinLen = String.format("%02x", strPin.length());
        String strPin1 = behindFillZero(strPinLen + strPin, 16);//密码变16位
        String strPan = Funs.bytesToHexString(bsPan);
        // Takes the 12 characters just before the last one and left-pads them to 16. For example,
        // "4000001234567899" gives "000123456789" and then "0000000123456789". A PAN hex shorter
        // than 13 characters makes substring throw.
        String strPan1 = preFillZero(strPan.substring(strPan.length() - 1 - 12, strPan.length() - 1), 16);//取卡号后12位变16位

        byte[] bsPins = Funs.StrToHexByte(xOrString(strPin1, strPan1));//异或运算

        byte[] bsEnPinblock = new byte[bsPins.length];
        byte bsKey[] = new byte[16];
        // 从dukpt获取密钥
        byte[] bsRetKsn1 = new byte[10];
        // A nonzero result is returned as-is, and bsRetKsn and bsEnPinBlock are left untouched.
        int iRet = DukptJni.DukptGetKey(3, iKeyType, bsKsn, bsKsn.length, bsKey, bsRetKsn1);
        if (iRet != 0) {
            return iRet;
        }
        // The caller's bsRetKsn must hold at least 10 bytes.
        System.arraycopy(bsRetKsn1, 0, bsRetKsn, 0, bsRetKsn1.length);

        // The XORed block is encrypted with the derived key and copied into bsEnPinBlock, which
        // must be at least as long as the output.
        String strEnPinBlock = CryptoUtil.UnionEncryptData(Funs.bytesToHexString(bsKey), Funs.bytesToHexString(bsPins));
        byte[] bsEnPinBlock1 = Funs.StrToHexByte(strEnPinBlock);
        System.arraycopy(bsEnPinBlock1, 0, bsEnPinBlock, 0, bsEnPinBlock1.length);
        return 0;
    }

    /**
     * 密码加密
     *
     * @param bsPin         密码
     * @param bsEnPinBlock  返回加密后的数据
     * @param bsRetKsn      返回的ksn
     * @return 0
     */
    private int enPinBlock(byte[] bsPin, byte[] bsEnPinBlock, byte[] bsRetKsn) {
        LogUtils.dHex("bsPin", bsEnPinBlock);
        // The native call fills the caller's 8-byte block and 10-byte KSN buffers in place. The
        // method then returns 0 whatever that call did.
        JniABCPE.CCenPinBlock(bsPin, bsPin.length, bsEnPinBlock, bsRetKsn);
        return 0;
    }

    /**
     * Synchronized because it is called from the main looper and, for keypress code 2, straight
     * from the key thread. Codes: 0 means entered, or bypass when len is 0; 1 cancel; 3 bypass; 2
     * ignored; -1 and every other value INCORRECT_PIN.
     */
    private synchronized void onInputEvent(int result, int len, byte[] keys) {
        if (keys == null) {
            // A null keys becomes a 1-byte array. Only the ENTERED branch reads keys.
            keys = new byte[1];
        }
        if (mPinPadListener != null) {
            Hashtable<String, String> data1 = new Hashtable<String, String>();


            if (result != 2) {
                int ret = result;
                if (result == 0) {
                    if (len == 0) {
                        mPinPadListener.onReturnPinEntryResult(SelderixDeviceController.PinEntryResult.BYPASS, null);
                    } else {
                        //data = epb(8字节) + ksn(10字节)
                        String strEnPinBlockAndstrRetKsn = Funs.bytesToHexString(keys);
                        // Hex characters 0 to 16 are the 8-byte encrypted block and 16 to 36 the
                        // 10-byte KSN. keys must carry at least 18 bytes, or substring throws.
                        String strEnPinBlock = strEnPinBlockAndstrRetKsn.substring(0, 16);
                        String strRetKsn = strEnPinBlockAndstrRetKsn.substring(16, 36);
                        data1.put("KSN", strRetKsn);
                        data1.put("epb", strEnPinBlock);
                        mPinPadListener.onReturnPinEntryResult(SelderixDeviceController.PinEntryResult.ENTERED, data1);
                    }
                } else if (result == 1) {
                    mPinPadListener.onReturnPinEntryResult(SelderixDeviceController.PinEntryResult.CANCEL, null);
                } else if (result == -1) {
                    mPinPadListener.onReturnPinEntryResult(SelderixDeviceController.PinEntryResult.INCORRECT_PIN, null);
                } else if (result == 3) {
                    mPinPadListener.onReturnPinEntryResult(SelderixDeviceController.PinEntryResult.BYPASS, null);
                } else {
                    mPinPadListener.onReturnPinEntryResult(SelderixDeviceController.PinEntryResult.INCORRECT_PIN, null);
                }
            }
        }
    }

    /**
     * The running key-reader thread, or null. Only interceptKeySwitch creates, interrupts or
     * clears it.
     */
    private InterceptKeyThread interceptKey;
    int maxPinLen = 0;


    private String projectDevice = "";
    /**
     * Single-byte flags written to /dev/securekey to turn key interception on (1) or off (0).
     */
    final byte[] HANDLER_ON = new byte[]{1};
    final byte[] HANDLER_OFF = new byte[]{0};

    /**
     * A failure to open or write the device is only printed; on enable the thread is still
     * started. On disable, a thread blocked in read sees the interrupt only after that read
     * returns, because FileInputStream reads do not respond to interrupts.
     */
    private void interceptKeySwitch(Bundle bundle, boolean enable) {
        FileOutputStream mLockStream = null;
        try {
            try {
                mLockStream = new FileOutputStream("/dev/securekey");
                mLockStream.write(enable ? HANDLER_ON : HANDLER_OFF);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (mLockStream != null) {
                    mLockStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (enable) {
            // bundle must be non-null when enable is true, since the thread's constructor reads
            // from it.
            interceptKey = new InterceptKeyThread(bundle);
            interceptKey.start();
        } else {
            if (interceptKey != null)
                interceptKey.interrupt();
            interceptKey = null;
        }
    }

    /**
     * Compares the count as a string against each listed entry. With "0,4,6,8,10,12", 4 and 0 pass
     * but 5 fails.
     */
    private boolean checkPinLen(int len) {
        String[] supportPin = supportPinLen.split(",");
        int pinLen = supportPin.length;
        for (int i = 0; i < pinLen; i++) {
            if (supportPin[i].equals(String.valueOf(len))) {
                return true;
            }
        }
        return false;
    }

    private boolean checkPinLenEx(int len) {
        // && binds tighter than ||, so this is (4..12) or 0. Unlike checkPinLen, it also accepts
        // the odd lengths 5, 7, 9 and 11.
        if (len < 13 && len > 3 || len == 0) {
            return true;
        }
        return false;
    }

    /**
     * Indexed by keyCode - 2, so codes 2 to 10 give "1" to "9" and code 11 gives index 9, "0".
     */
    private String[] PINKey = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    /**
     * 从 /dev/securekey 读取按键并拼接密码
     */
    private class InterceptKeyThread extends Thread {
        /**
         * Bundle keys that are absent come back as 0, null or the given default, so a bundle with
         * only timeOut still builds a thread.
         */
        private int mKeyId, PINKeyNo;
        private byte[] panBlock;
        private int maxLen = 0;
        boolean onlinePin = true;

        public InterceptKeyThread(Bundle bundle) {
            mKeyId = bundle.getInt("mKeyIndex");
            PINKeyNo = bundle.getInt("pinKeyIndex");
            panBlock = bundle.getByteArray("panBlock");
            onlinePin = bundle.getBoolean("onlinePin", true);
            String[] supportPin = supportPinLen.split(",");
            int pinLen = supportPin.length;
            // maxLen becomes the largest numeric entry of supportPinLen. Non-numeric entries fall
            // back to the running value and are ignored. If no entry is above 0, the cap is 6; the
            // current list gives 12.
            int curLen = maxLen;
            for (int i = 0; i < pinLen; i++) {
                try {
                    curLen = Integer.parseInt(supportPin[i]);
                } catch (NumberFormatException e) {
                    curLen = maxLen;
                }
                if (curLen > maxLen)
                    maxLen = curLen;
            }
            if (maxLen == 0)
                maxLen = 6;

        }

        /**
         * Runs on the key thread. It counts the stored digits, checks them against supportPinLen,
         * and posts the outcome to the handler, which closes the entry.
         */
        public void endInterceptKey() {
            int length = 0;
            StringBuilder enterpinResult = new StringBuilder();
            for (int i = 0; i < passwordArr.length; i++) {
                if (passwordArr[i] != null) {
                    enterpinResult.append(passwordArr[i]);
                    length++;
                }
            }
            // A disallowed count posts MSG_ENTERPIN_ERR_LENGTH and returns. The read loop keeps
            // going, so the user can correct the digits and press enter again.
            if (!checkPinLen(length)) {
                Message msg = Message.obtain(mHandler, MSG_ENTERPIN_ERR_LENGTH);
                msg.arg1 = length;
                mHandler.sendMessage(msg);
            } else if (onlinePin) {
                if (!enterpinResult.toString().equals("")) {
                    byte[] bsEnPinBlock = new byte[8];
                    byte[] bsRetKsn = new byte[10];
                    int ret = enPinBlock(Funs.StrToHexByte(enterpinResult.toString()), bsEnPinBlock, bsRetKsn);
                    // 8-byte encrypted block followed by the 10-byte KSN, both from the buffers
                    // enPinBlock filled.
                    byte[] ResponseData = Funs.StrToHexByte(Funs.bytesToHexString(bsEnPinBlock) + Funs.bytesToHexString(bsRetKsn));
                    Message msg = Message.obtain(mHandler, MESSAGE_ENTERPIN_EVENT);
                    msg.arg1 = ret;
                    msg.arg2 = length;
                    msg.obj = ResponseData;
                    mHandler.sendMessage(msg);
                } else {
                    // Reported through the handler so the entry is closed like any other result.
                    Message msg = Message.obtain(mHandler, MESSAGE_ENTERPIN_EVENT);
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    msg.obj = "".getBytes();
                    mHandler.sendMessage(msg);
                }
            } else {
                // With onlinePin false, the clear digits go out as the string's bytes, with arg1 0
                // and arg2 the digit count.
                Message msg = Message.obtain(mHandler, MESSAGE_ENTERPIN_EVENT);
                msg.arg1 = 0;
                msg.arg2 = length;
                if (length > 0)
                    msg.obj = enterpinResult.toString().getBytes();
                else
                    msg.obj = "".getBytes();
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Blocking read loop on /dev/securekey. The first byte of each read is the key code. The
         * loop ends on interrupt, a read error or a missing device, and the last two post an
         * escape with arg1 1.
         */
        @Override
        public void run() {
            Log.i(TAG, "=InterceptKeyThread");
            FileInputStream mFileInputStream = null;
            try {
                mFileInputStream = new FileInputStream("/dev/securekey");
            } catch (FileNotFoundException e2) {
                // 没找到指定的文件
                e2.printStackTrace();
            }
            int size = 0;
            byte[] temp = new byte[16];
            // The interrupt flag is checked before and after each blocking read, so
            // interceptKeySwitch(false) takes effect once the current read returns.
            while (!isInterrupted()) {
                if (mFileInputStream != null) {
                    try {
                        size = mFileInputStream.read(temp);//使用阻塞方式读取字节
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            if (mFileInputStream != null) {
                                mFileInputStream.close();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        Message msg = Message.obtain(mHandler, MEG_ENTERPIN_ESC_EVENT);
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                        break;

                    }
                    if (isInterrupted())
                        break;
                    // A read returning 0 or -1 only logs, and the loop tries again.
                    if (size > 0) {
                        int keyCode = temp[0];
                        if (keyCode == 28) {
                            // enter
                            endInterceptKey();
                        } else if (keyCode == 1) {
                            // esc
                            Message msg = Message.obtain(mHandler, MEG_ENTERPIN_ESC_EVENT);
                            msg.arg1 = 1;
                            mHandler.sendMessage(msg);
                        } else if (keyCode == 14) {
                            // backspace
                            int len = getPINLength();
                            if (len > 0) {
                                PINDelete();
                                len = getPINLength();
                                byte[] key = new byte[]{67};
                                onInputEvent(2, len, key);
                            }
                        } else if (keyCode >= 2 && keyCode <= 11) {
                            // digit keys "1".."9","0"
                            int len = getPINLength();
                            // Digits past maxLen are ignored, so at most maxLen are stored.
                            if (len < maxLen) {
                                PINChanged(PINKey[keyCode - 2]);
                                len++;
                                byte[] key = new byte[]{17};
                                onInputEvent(2, len, key);
                            }
                        }
                    } else {
                        Log.i(TAG, "==================================size > 0==");
                    }
                } else {
                    Log.i(TAG, "====================mFileInputStream == null================");
                    // Without the device no keys can arrive, so entry is ended as a cancel.
                    Message msg = Message.obtain(mHandler, MEG_ENTERPIN_ESC_EVENT);
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                    break;
                }
            }

            // Runs after any exit from the loop, including an interrupt after a read.
            try {
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                    mFileInputStream = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * pinDialog  password Array
     */
    private String[] passwordArr;

    /**
     * Counts filled slots up to the first null. PINChanged fills the lowest empty slot and
     * PINDelete clears the highest filled one, so digits stay contiguous from 0. For example,
     * ["1","2",null,...] gives 2.
     */
    private synchronized int getPINLength() {
        int length = 0;
        for (int i = 0; i < passwordArr.length; i++) {
            if (passwordArr[i] != null) {
                length++;
            } else {
                break;
            }
        }
        return length;
    }

    /**
     * Appends to the first empty slot. With all 12 slots filled, the digit is dropped.
     */
    private synchronized void PINChanged(String newNum) {
        for (int i = 0; i < passwordArr.length; i++) {
            if (passwordArr[i] == null) {
                passwordArr[i] = newNum;
                return;
            }
        }
    }

    /**
     * Removes the most recent digit. With the store empty, nothing changes.
     */
    private synchronized void PINDelete() {
        for (int i = passwordArr.length - 1; i >= 0; i--) {
            if (passwordArr[i] != null) {
                passwordArr[i] = null;
                return;
            }
        }
    }

    /**
     * Nulls every slot. Called after an escape and after a result has been reported.
     */
    public synchronized void clearPassword() {
        for (int i = 0; i < passwordArr.length; i++) {
            passwordArr[i] = null;//clear input
        }
    }
}
