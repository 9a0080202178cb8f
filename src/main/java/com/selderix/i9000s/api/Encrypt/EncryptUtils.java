/*
 * Gathers static crypto helpers for the terminal. RSA calls go to RsaUtils, and DUKPT setup and
 * key retrieval go to the native DukptJni layer this class extends. getEnMagCardOrEmvData pads
 * card data, fetches the current DUKPT key and KSN, encrypts through CryptoUtil and puts the KSN
 * hex in front of the ciphertext. newPublicKey turns a text key framed by dash marker lines into
 * Base64 with a fixed 24-byte header in front. Native return codes are handed back unchanged.
 */
package com.selderix.i9000s.api.Encrypt;

import android.util.Log;

import com.selderix.i9000s.api.jni.DukptJni;
import com.selderix.i9000s.api.jni.RsaUtils;
import com.selderix.i9000s.api.utils.Base64Utils;
import com.selderix.i9000s.api.utils.Funs;
import com.selderix.i9000s.api.utils.LogUtils;

public class EncryptUtils extends DukptJni {

    private static EncryptUtils mEncryptJni = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static EncryptUtils getInstance() {
        if (mEncryptJni == null) {
            mEncryptJni = new EncryptUtils();
        }
        return mEncryptJni;
    }

    /**
     * Logs the input, then leaves decryption to RsaUtils.RsaPrivDecrypt, which writes into bsOut;
     * its return code is passed back as is.
     */
    public static int RsaDkDecrypt(byte[] bsPosSn,
                                   int iPosSnLen, byte[] bsIn, int iInlen, byte[] bsOut) {

        int iRet = 0;

        LogUtils.dHex("bsIn", bsIn);

        LogUtils.d("iInlen=" + iInlen);
        iRet = RsaUtils.RsaPrivDecrypt(bsIn, iInlen, bsOut);
        return iRet;
    }


    public static int generateKeyFiles() {
        int iRet = 0;
        iRet =   RsaUtils.generate_key_files();
        return iRet;
    }

    public static int getRsaPk(byte[] pubdata) {
        int iRet = 0;
        iRet =   RsaUtils.get_Pubkey_files(pubdata);
        LogUtils.d(" RsaUtils.get_Pubkey_files iRet=" + iRet);
        return iRet;
    }

    public static int getRsaPk1444444444(byte[] pubdata) {
        return 0;
    }

    public static int RsaPkEncrypt(byte[] datainbuf, int inlen, byte[] enoutbuf) {
        int iRet = 0;
        iRet =   RsaUtils.RsaPubEncrypt( datainbuf,  inlen,  enoutbuf) ;
        return iRet;
    }

    /**
     * 单DK初始化
     */
    public static int DuptInitial(int iKeyType, byte[] bsKsn, int iKsnLen, byte[] bsIpek, int iIpekLen) {
        int iRet = 0;

        iRet = DukptInitial(iKeyType, bsKsn, iKsnLen, bsIpek, iIpekLen);
        LogUtils.d("DukptJni.DukptInitial iRet=" + iRet);
        return iRet;
    }

    /**
     * Appends iZeroNum '0' characters, so "12" with 3 gives "12000"; a count of zero or less
     * returns the input unchanged.
     */
    public static String strFillZeroBehind(String strInput, int iZeroNum) {

        for (int i = 0; i < iZeroNum; i++) {
            strInput = strInput + '0';
        }

        return strInput;
    }

    public static String strFFillFBehind(String strInput, int iFNum) {

        for (int i = 0; i < iFNum; i++) {
            strInput = strInput + 'F';
        }

        return strInput;
    }

    public static String getEnMagCardOrEmvData(String strInput, int iKeyType) {

        String strKsn = null;
        String strEnData = null;

        //不足16倍数补F
        if (strInput.length() % 16 != 0) {
            // Pads with F up to the next multiple of 16: a 20-character input gets 16 - 4 = 12 F's
            // and becomes 32 long, while a length already divisible by 16 is left alone.
            int iZeroNum = 16 - strInput.length() % 16;
            strInput = EncryptUtils.strFFillFBehind(strInput, iZeroNum);
        }

        int iRet = 0;
        byte[] bsMsrKey = new byte[16];
        byte[] bsRetKsn = new byte[10];
        byte[] bsKsn = new byte[10];

        //获取当前磁道key 密文
        iRet = DukptJni.DukptGetKey(3, iKeyType, bsKsn, bsKsn.length, bsMsrKey, bsRetKsn);
        // A negative code means no key was obtained, so null is returned and nothing is encrypted.
        if (iRet < 0) {
            LogUtils.e("GET MAG KEY DukptJni.DukptGetKey = " + iRet);
            return null;
        }

        // ksn 明文
        strKsn = Funs.bytesToHexString(bsRetKsn);
        // Key 密文
        String strMsrKey = Funs.bytesToHexString(bsMsrKey);

        strEnData = CryptoUtil.UnionEncryptData(strMsrKey, strInput);

        // The 10-byte KSN becomes 20 hex characters at the front, so the result can be split at
        // index 20.
        return strKsn + strEnData;
    }


    public static String newPublicKey(byte[] pubdata, int pubLength) {
        byte headbuf[] = {0x30, (byte) 0x82, 0x01, 0x22, 0x30, 0xd, 0x6, 0x9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x1, 0x1, 0x5, 0x0,
                0x3, (byte) 0x82, 0x01, 0xf, 0x0};
        byte pts[] = new byte[1024];
        byte ptr[] = new byte[pubLength];
        int len = 0;
        int i;

        int t1 = 0, t2 = 0, t3 = 0;

        // Sets t1 to the last newline after a dash before the closing marker, t2 to the first
        // newline followed by a dash, and t3 to the newlines seen up to and including t2; the
        // check at the top ends the loop once t2 is set.
        for (i = 0; i < pubLength; i++) {
            if (t2 > 0) break;
            if ((pubdata[i] == '\n') && (pubdata[i - 1] == '-')) {
                t1 = i;
            }
            if ((pubdata[i] == '\n') && (pubdata[i + 1] == '-')) {
                t2 = i;
            }
            if (pubdata[i] == '\n') {

                t3 += 1;
            }
        }
        byte readbuff[] = new byte[t2 - t1 - 1];
        System.arraycopy(pubdata, t1 + 1, readbuff, 0, t2 - t1 - 1);
        // The body has t3 - 2 newlines, so without them it is (t2 - t1 - 1) - (t3 - 2) bytes.
        // Lines of 64, 64 and 40 characters give t3 = 4, a 170-byte readbuff and a 168-byte
        // newbuff.
        byte newbuff[] = new byte[t2 - t1 - t3 + 1];
        // Each full line is 65 bytes with its newline and is copied as 64. In that example two
        // lines are copied, then the last step copies 170 - 130 = 40 bytes to offset 128.
        for (i = 0; i < t3 - 2; i++) {
            System.arraycopy(readbuff, i * 65, newbuff, i * 64, 64);
        }
        System.arraycopy(readbuff, i * 65, newbuff, i * 64, t2 - t1 - 1 - i * 65);
        String strpts = new String(newbuff);
        try {
            pts = Base64Utils.decode(strpts);
            int readlen = pts.length;
            // Trailing zero bytes of the decoded key are dropped before the header goes in front.
            while (pts[readlen - 1] == 0) {
                readlen--;
            }
            byte bufen[] = new byte[readlen + 24];
            System.arraycopy(headbuf, 0, bufen, 0, 24);
            System.arraycopy(pts, 0, bufen, 24, readlen);

            String ptr1 = Base64Utils.encode(pts);
            android.util.Log.d("pts after Base64:", ptr1);

            try {
                String ptr2 = Base64Utils.encode(bufen);
                android.util.Log.d("PublicKey after Base64:", ptr2);
                // Returns Base64 of the 24-byte header followed by the trimmed key; any exception
                // on the way gives null.
                return ptr2;
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }


}
