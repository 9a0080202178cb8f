/*
 * Stand-in for the terminal vendor's secure key storage (android.device.KeyMaster, a platform API
 * that only the terminal has). The store is one file, keymaster.bin, in the directory named by the
 * system property "keymaster.dir" (default: java.io.tmpdir). Offsets are byte offsets into it;
 * bytes never written read as 0. Calls return 0 on success and -1 on failure.
 */
package android.device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class KeyMaster {

    private static RandomAccessFile store;

    public static synchronized int init() {
        try {
            File dir = new File(System.getProperty("keymaster.dir", System.getProperty("java.io.tmpdir")));
            dir.mkdirs();
            if (store == null) {
                store = new RandomAccessFile(new File(dir, "keymaster.bin"), "rw");
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized int readKey(int offset, byte[] out) {
        if (store == null) {
            return -1;
        }
        try {
            java.util.Arrays.fill(out, (byte) 0);
            store.seek(offset);
            int n = 0;
            while (n < out.length) {
                int r = store.read(out, n, out.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized int writeKey(int offset, byte[] in, int len) {
        if (store == null) {
            return -1;
        }
        try {
            store.seek(offset);
            store.write(in, 0, len);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized int release() {
        if (store == null) {
            return -1;
        }
        try {
            store.close();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            store = null;
        }
    }
}
