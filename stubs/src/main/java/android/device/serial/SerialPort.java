package android.device.serial;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the terminal's built-in serial port (vendor API android.device.serial.SerialPort).
 * It opens, read and write, the device file named by the system property "selderix.serial.path"
 * (default /dev/ttyS1); a pty, a FIFO (which loops written bytes back) or a plain file on this
 * machine can stand for the port. The baud rate is kept for the open port only.
 */
public class SerialPort {
    private RandomAccessFile mPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private int mBaudRate;

    public int open(int baudRate) throws IOException {
        String path = System.getProperty("selderix.serial.path", "/dev/ttyS1");
        mPort = new RandomAccessFile(path, "rw");
        mInputStream = new FileInputStream(mPort.getFD());
        mOutputStream = new FileOutputStream(mPort.getFD());
        mBaudRate = baudRate;
        return 0;
    }

    public int close() {
        if (mPort == null) return -1;
        try {
            mPort.close();
        } catch (IOException e) {
            return -1;
        }
        mPort = null;
        mInputStream = null;
        mOutputStream = null;
        mBaudRate = 0;
        return 0;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }
}
