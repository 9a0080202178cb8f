/*
 * Declares the entry points of the PayWavApi native library, which is loaded when the class
 * initialises. It also holds the two static listeners that the public callBack methods forward
 * kernel events to. Each callBack method converts its arguments (message bytes to a String, the
 * int result to a byte) and does nothing while its listener is null. Because the listeners are
 * static, one registration serves the whole process, and a new registration replaces the previous
 * one.
 */
package com.selderix.i9000s.api.nfc.paywav;

import com.selderix.i9000s.api.utils.LogUtils;

import java.io.UnsupportedEncodingException;

/**
 * PayWave Jni开放扩展接口，不建议直接使用
 * @hide
 */
public class PayWavApiJni {


    /**
     * Static, so it is shared by every PayWavApi instance; it is set by setCheckCardListener and
     * never cleared here.
     */
    static JniCheckCardListener mJniCheckCardListener;

    static JniPayWavListener mJniPayWavListener;

    static {
        // A load failure is caught and logged, so class initialisation still succeeds and the
        // first native call throws UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("PayWavApi");
        } catch (Error e) {
            e.printStackTrace();
            LogUtils.d("加载 PayWavApi so 失败=" + e.toString());
        }
    }

    public static native void NativeSetConfigInfor(int languageType, byte[] configFilePath, int configFilePathLen);

    public static native void NativeCheckCard(int timeout);

    public static native int NativeInitialKernel();

    public static native int NativeUpdateAID(byte[] aid, int aidLen);

    public static native int NativeAIDClear();

    public static native int NativeUpdateAIDList(byte[] aid, int aidLen);

    public static native int NativeAIDListClear();

    public static native int NativeUpdateCAPK(byte[] capk, int capkLen);

    public static native int NativeDeleteCAPK(byte[] capk, int capkLen);

    public static native void NativeAbortPayWav();

    /**
     * PayWavApi reads the value from the array after the call and accepts only return lengths from
     * 1 to 255.
     */
    public static native int NativeGetTagValue(int tag, byte[] value);

    public static native int NativeImportOnlineResp(int onlineRes, byte[] respCode, int respCodeLen, byte[] icc55, int icc55Len);

    public static native int NativeImportPin(byte[] pin, int pinLen);

    public static native int NativeSetTermPara(byte[] termPara, int termParaLen);

    public static native int NativeCAPKClear(); //清空CAPK List；

    public static native int NativeClearKernelTransLog(int type, byte[] data, int dataLen);

    public static native void NativeProcessPayWavKernel(int transType, int transCurrCode, int amount, int amountBack, int accountType, int balanceBeforeGac, int balanceAfterGac, int transCategoryCode, int transCurrExp);


    /********以下为核心回调函数*******************/
    public interface JniCheckCardListener {

        void onFindRFCard();

        void onTimeout();

        void onCanceled();

        void onError(int erroCode, String strErrInfo);
    }

    public interface JniPayWavListener {

        void requestTipsConfirm(String msg);

        void onRequestOnline(byte[] nfcField);

        void requestImportPin(int type, int lasttimeFlag, String amt);

        void onTransResult(byte result);

        void onErrorInfor(int erroCode, String strErrInfo);
    }

    public static void setCheckCardListener(JniCheckCardListener listener) {
        mJniCheckCardListener = listener;
    }

    public static void setPayWavListener(JniPayWavListener listener) {
        mJniPayWavListener = listener;
    }

    public static void callBackCheckCardonError(int error, byte[] message) {

        if (null != mJniCheckCardListener) {
            // The message is decoded with the platform default charset, unlike the transaction
            // callbacks, which use GBK; a null message throws NullPointerException.
            String str = new String(message);
            mJniCheckCardListener.onError(error, str);
        }
    }

    public static void callBackCheckCardonTimeOut() {
        if (null != mJniCheckCardListener) {
            mJniCheckCardListener.onTimeout();
        }
    }

    public static void callBackFindPiccCard() {
        LogUtils.d("callBackFindPiccCard start--");
        if (null != mJniCheckCardListener) {
            LogUtils.d("mCheckCardListener != null");
            mJniCheckCardListener.onFindRFCard();
        }
    }


    public static void callBackOnCanceled() {
        LogUtils.d("callBackOnCanceled start--");
        if (null != mJniCheckCardListener) {
            LogUtils.d("mCheckCardListener != null");
            mJniCheckCardListener.onCanceled();
        }
    }

    public static void callBackOnErrorInfor(int error, byte[] message) {
        if (null != mJniPayWavListener) {
            String str = null;
            try {
                // If GBK is unsupported, the exception is printed and the listener still runs with
                // a null string.
                str = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayWavListener.onErrorInfor(error, str);
        }
    }

    public static void callBackRequestTipsConfirm(byte[] message) {
        if (null != mJniPayWavListener) {
            String str = null;
            try {
                str = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayWavListener.requestTipsConfirm(str);
        }
    }


    public static void callBackOnTransResult(int result) {
        if (null != mJniPayWavListener) {
            // Only the low 8 bits are kept, so 0x101 becomes 0x01.
            byte bResult = (byte) (result & 0xff);
            mJniPayWavListener.onTransResult(bResult);
        }
    }

    public static void callBackOnRequestOnline(byte[] nfcField) {
        LogUtils.d("callBackOnRequestOnline 设备请求联机");
        if (null != mJniPayWavListener) {
            // The array is forwarded as received, without a copy.
            mJniPayWavListener.onRequestOnline(nfcField);
        }
    }

    public static void callBackRequestImportPin(int type, int lasttimeFlag, byte[] message) {
        LogUtils.d("callBackRequestImportPin 设备请求输入pin");
        if (null != mJniPayWavListener) {
            String str = null;
            try {
                str = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayWavListener.requestImportPin(type, lasttimeFlag, str);
        }
    }
}
