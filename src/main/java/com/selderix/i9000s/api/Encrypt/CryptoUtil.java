package com.selderix.i9000s.api.Encrypt;

import com.selderix.i9000s.api.utils.Funs;
import com.selderix.i9000s.api.utils.LogUtils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and double-length 3DES in ECB mode on hex text. A 16-hex key is single DES; a 32-hex key
 * K1K2 is 3DES with K1K2K1. The data must be whole 8-byte blocks. Failures give "".
 */
public class CryptoUtil {

    public static String UnionEncryptData(String key, String data) {
        return crypt(Cipher.ENCRYPT_MODE, key, data);
    }

    public static String UnionDecryptData(String key, String data) {
        return crypt(Cipher.DECRYPT_MODE, key, data);
    }

    private static String crypt(int mode, String key, String data) {
        try {
            byte[] bsKey = Funs.StrToHexByte(key);
            Cipher cipher;
            if (bsKey.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(bsKey, "DES"));
            } else {
                byte[] k3 = Arrays.copyOf(bsKey, 24);
                System.arraycopy(bsKey, 0, k3, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k3, "DESede"));
            }
            return Funs.bytesToHexString(cipher.doFinal(Funs.StrToHexByte(data)));
        } catch (Exception e) {
            LogUtils.e("CryptoUtil err=" + e);
            return "";
        }
    }
}
