/*
 * Loads the native RsaMethod library once, when the class is initialised. It exposes native RSA
 * functions for generating key files, exporting the public key, encrypting with the public key and
 * decrypting with the private key, each returning an int.
 */
package com.selderix.i9000s.api.jni;

import com.selderix.i9000s.api.utils.LogUtils;

public class RsaUtils {

    static {
        try {
            System.loadLibrary("RsaMethod");
            LogUtils.d("load RsaMethod lib success ");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("load RsaMethod lib err=" + e.toString());
        }
    }

    public static native int generate_key_files();

    public static native int get_Pubkey_files(byte[] bsPubKey);


    public static native int RsaPubEncrypt(byte[] bsIn, int inLen, byte[] bsOut);


    public static native int RsaPrivDecrypt(byte[] bsIn, int inLen, byte[] bsOut);
}
