package com.bbpos.bbdevice001;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The built-in serial port, opened raw at the given speed by the native serial_port library.
 */
final class SerialPort {

    private FileDescriptor mFd;
    private final FileInputStream input;
    private final FileOutputStream output;

    SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // The setting "bbdevice.serial.device" points the port at a tty of this machine.
        device = new File(System.getProperty("bbdevice.serial.device", device.getPath()));
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write access to " + device);
        }
        mFd = open(device.getAbsolutePath(), baudrate, flags);
        if (mFd == null) {
            throw new IOException("Cannot open " + device);
        }
        input = new FileInputStream(mFd);
        output = new FileOutputStream(mFd);
    }

    InputStream getInputStream() {
        return input;
    }

    OutputStream getOutputStream() {
        return output;
    }

    /**
     * Closes the descriptor; a reader blocked on the input stream then ends.
     */
    native void close();

    private static native FileDescriptor open(String path, int baudrate, int flags);
}
