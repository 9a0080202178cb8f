/*
 * Java bindings to the native DukptJni library. The static block loads the library when the class
 * is first initialised and logs either success or the exception. The two native methods set up and
 * fetch DUKPT keys, taking their mode and key type from the nested constant groups.
 */
package com.selderix.i9000s.api.jni;

import com.selderix.i9000s.api.utils.LogUtils;

public class DukptJni {

    static {
        try {
            System.loadLibrary("DukptJni");
            LogUtils.d("load DukptJni lib success ");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("load DukptJni lib err=" + e.toString());
        }
    }

    /**
     * The constants are plain ints, so nothing checks that a caller passes one of these values as
     * mode or iKeyType.
     */
    public interface mMode {
        int mode1 = 1;
        int mode2 = 2;
        int mode3 = 3;
    }

    public interface mKeyType {
        int MSR_KEY = 1;
        int EMV_KEY = 2;
        int PIN_KEY = 3;
        int MAC_KEY = 4;
    }

    /**
     * @param bsKey  BDK
     * @param bsKsn  ksn
     */
    public static native int DukptInitial(int mode, byte[] bsKey, int iKeyLen, byte[] bsKsn, int iKsnLen);

    public static native int DukptGetKey(int mode, int iKeyType, byte[] bsKsn, int iKsnLen, byte[] bsOut,
                                  byte[] bsRetKsn);

    public static int DukptCalPin(int mode, int iKeyType, byte[] bsKsn, int iKsnLen, byte[] bsIn,
                                  int inLen, byte[] bsOut, byte[] bsRetKsn) {

        return 0;
    }
}
