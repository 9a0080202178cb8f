package com.bbpos.bbdevice001;

import android.content.Context;

/**
 * The built-in reader of a WisePOS1, driven through the native pos library: power, set-up and a
 * reading thread whose records go to the HashtableParser. The device path comes from the system
 * property "bbdevice.pos.device" (default /dev/pos).
 */
final class AudioLink {

    private final HashtableParser parser;
    private int fd = -1;
    private Thread reader;

    AudioLink(Context context, HashtableParser parser) {
        this.parser = parser;
    }

    synchronized void open() {
        if (fd < 0) {
            fd = openDevice(System.getProperty("bbdevice.pos.device", "/dev/pos"));
            if (fd < 0) {
                throw new IllegalStateException("pos device not opened");
            }
        }
    }

    void powerOn() {
        control("POWER ON");
    }

    void initDevices() {
        control("INIT");
    }

    void startMonitoring() {
        control("MONITOR");
    }

    void powerOff() {
        control("POWER OFF");
    }

    /**
     * Each line the device sends is a TLV record for the parser. The thread ends when the device
     * is closed.
     */
    synchronized void startReading() {
        if (reader != null) {
            return;
        }
        final int readFd = fd;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                String line;
                while ((line = readLine(readFd)) != null) {
                    parser.onData(line);
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    synchronized void close() {
        if (fd >= 0) {
            closeDevice(fd);
            fd = -1;
            reader = null;
        }
    }

    private void control(String command) {
        if (fd < 0 || writeControl(fd, command) < 0) {
            throw new IllegalStateException("pos device refused " + command);
        }
    }

    /**
     * 1 when the native pos library works.
     */
    native int checkLibrary();

    private static native int openDevice(String path);

    private static native String readLine(int fd);

    private static native int writeControl(int fd, String command);

    private static native void closeDevice(int fd);
}
