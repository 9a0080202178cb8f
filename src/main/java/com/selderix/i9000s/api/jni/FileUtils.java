/*
 * Reads and writes the KeyMaster store at a byte offset. KeyMaster is initialised before each
 * access and released after it, so no KeyMaster session stays open between calls.
 */
package com.selderix.i9000s.api.jni;

import android.device.KeyMaster;

import com.selderix.i9000s.api.utils.LogUtils;

public class FileUtils {

    public int callBackWriteFlash(int offset, byte[] bsInbuf, int len) {
        int ret = -1;
        KeyMaster.init();
        ret = KeyMaster.writeKey(offset, bsInbuf, len);
        LogUtils.d("KeyMaster.writeKey ret=" + ret);
        KeyMaster.release();
        return ret;
    }


    public int callBackReadFlash(int offset, byte[] bsOutBuf, int len) {
        int ret = -1;
        byte[] OutBuf = new byte[len];
        KeyMaster.init();
        ret = KeyMaster.readKey(offset, OutBuf);
        LogUtils.d("KeyMaster.readKey ret=" + ret);
        KeyMaster.release();
        // Copies exactly len bytes whatever readKey returned, so bsOutBuf must hold at least len
        // bytes or arraycopy throws.
        System.arraycopy(OutBuf, 0, bsOutBuf, 0, len);
        return ret;
    }
}
