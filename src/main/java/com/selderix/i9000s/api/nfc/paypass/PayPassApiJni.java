/*
 * Declares the native PayPass kernel entry points and the listener interfaces through which kernel
 * events reach Java. The library loads once when the class initialises; a load failure is logged
 * and the class still loads, so native calls then fail with UnsatisfiedLinkError when invoked.
 * Listeners sit in two static fields shared by every caller and set through setCheckCardListener
 * and setPayPassListener. The static callBack methods forward each event to whichever listener is
 * currently set, converting byte messages to strings first.
 */
package com.selderix.i9000s.api.nfc.paypass;

import android.util.Log;

import com.selderix.i9000s.api.utils.LogUtils;

import java.io.UnsupportedEncodingException;

/***********************************************************************************
                   NFC  JNI层封装
 ***********************************************************************************/
public class PayPassApiJni {
    /**
     * PayPassApi implements this and forwards each event to its own CheckCardListener.
     */
    public interface JniCheckCardListener {
        void onFindRFCard();
        void onTimeout();
        void onCanceled();
        void onError(int erroCode, String strErrInfo);
    }

    /**
     * PayPass结果监听
     */
    public interface JniPayPassListener {
        /**
         * 提示信息给持卡人,等待用户确认
         * 
         * @param msg
         *            确认显示的消息
         */
        void requestTipsConfirm(String msg);

        /**
         * 请求联机
         * 
         * @param ksn
         * @param nfcField
         */
        void onRequestOnline(byte[] ksn,byte[] nfcField);

        /**
         * 请求输入PIN
         * 
         * @param requesttime
         *            请求类型
         * @param lasttimeFlag
         *            最后一次标志
         * @param amt
         *            金额
         */
        void requestImportPin(int requesttime, int lasttimeFlag, String amt);

        /**
         * 交易最终返回结果
         * 
         * @param result
         */
        void onTransResult(byte result);

        /**
         * 错误信息
         * 
         * @param erroErrorCode
         * @param erroStrErrorInfo
         */
        void onErrorInfor(int erroErrorCode, String erroStrErrorInfo);
    }

    /**
     * Each field holds one listener: a new registration replaces the old one for every caller, and
     * events arriving while a field is null are dropped.
     */
    static JniCheckCardListener mJniCheckCardListener = null;
    static JniPayPassListener mJniPayPassListener=null;
    static{
        // Error is caught rather than Exception because a missing or unloadable library throws
        // UnsatisfiedLinkError, which is not an Exception.
        try{
            System.loadLibrary("PayPassApi");
        }catch (Error e){
            e.printStackTrace();
            Log.e("PayPassSSSS", "加载  PayPassApi lib so 失败="+e.toString());
        }
    }
    public native static void NativeSetConfigInfor(int languageType,byte[] configFilePath,int configFilePathLen) ;
    public native static void NativeCheckCard(int timeout);
    public native static int NativeInitialKernel();
    public native static int NativeUpdateAID(byte[] aid, int aidLen);
    public native static int NativeAIDClear();
    public native static int NativeUpdateAIDList(byte[] aidList, int aidListLen);
    public native static int NativeAIDListClear();
    public native static int NativeUpdateCAPK(byte[] capk, int capkLen);
    public native static int NativeDeleteCAPK(byte[] capk, int capkLen);
    public native static void NativeAbortPayPass();
    /**
     * Fills buffer and returns the value length; PayPassApi treats only lengths 1–255 as a value
     * being present.
     */
    public native static  int NativeGetTagValue(int tag, byte[] buffer);
    public native static  int NativeImportOnlineResp(int onlineRes, byte[] respCode,int respCodeLen,byte[] icc55,int icc55Len );
    public native static  int NativeImportPin(byte[] pin,int pinLen );
    public native static  int NativeSetTermPara(byte[] termPara,int termParaLen);
    public native static  int NativeCAPKClear();
    public native static int NativeClearKernelTransLog(int type, byte[] input, int inputLen);

    public native static void NativeProcessPayPassKernel(int transType, int transCurrCode,int amount, int amountBack,
                                               int accountType,int balanceBeforeGac,int balanceAfterGac,
                                                         int transCategoryCode,int transCurrExp);

    public static void setCheckCardListener(JniCheckCardListener listener) {
        mJniCheckCardListener = listener;
    }

    public static void setPayPassListener(JniPayPassListener listener) {
        mJniPayPassListener = listener;
    }

    /**
     * Decodes the message with the platform default charset, whereas the PayPass callbacks below
     * decode with GBK.
     */
    public static void callBackCheckCardonError(int error, byte[] message){
        if (mJniCheckCardListener != null) {
            String str = new String(message);
            mJniCheckCardListener.onError(error , str);
        }
    }

    public static void callBackCheckCardonTimeOut(){
        if (mJniCheckCardListener != null) {
            mJniCheckCardListener.onTimeout();
        }
    }

    public static void callBackFindPiccCard(){
        Log.d("PayPassSSSS", "callBackFindPiccCard start--");
        if (mJniCheckCardListener != null) {
            Log.d("PayPassSSSS", "mCheckCardListener != null");
            mJniCheckCardListener.onFindRFCard( );
        }
    }
    public static void callBackOnCanceled(){
        Log.d("PayPassSSSS", "callBackOnCanceled start--");
        if (mJniCheckCardListener != null) {
            Log.d("PayPassSSSS", "mCheckCardListener != null");
            mJniCheckCardListener.onCanceled( );
        }
    }

    /**
     * Decodes with GBK. If that charset is unsupported, the exception is printed and the listener
     * still receives a null message.
     */
    public static void callBackOnErrorInfor(int error, byte[] message){
        String str = null;
        if (mJniPayPassListener != null) {
            try {
                str = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.onErrorInfor(error, str);

        }
    }

    public static void callBackRequestTipsConfirm( byte[] message){
        String str = null;
        if (mJniPayPassListener != null) {
            try {
                str = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestTipsConfirm( str );

        }
    }

    /**
     * Keeps only the low 8 bits of the result, so 0x102 becomes 0x02 and 0xFF becomes byte -1.
     */
    public static void callBackOnTransResult( int result ){
        if (mJniPayPassListener != null) {
            byte bResult = (byte)(result & 0xff);
            mJniPayPassListener.onTransResult( bResult );
        }
    }


    public static void callBackOnRequestOnline(byte[] KSN,byte[] nfcField){
        LogUtils.d("callBackOnRequestOnline 设备请求联机");
        if (mJniPayPassListener != null) {
            mJniPayPassListener.onRequestOnline( KSN, nfcField);
        }
    }

    /**
     * Only the amount message is decoded, with the same GBK fallback to null; type and
     * lasttimeFlag pass through unchanged.
     */
    public static void callBackRequestImportPin( int type, int lasttimeFlag, byte[] message ){
        String str = null;
        LogUtils.d("callBackRequestImportPin 设备请求输入pin");
        if (mJniPayPassListener != null) {
            try {
                str = new String(message, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestImportPin( type,  lasttimeFlag,  str );
        }
    }

}
