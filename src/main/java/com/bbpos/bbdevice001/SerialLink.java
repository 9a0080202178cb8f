package com.bbpos.bbdevice001;

/**
 * The serial side of the built-in reader: the library check and the started state of the link.
 */
final class SerialLink {

    private final SerialListener listener;
    private boolean started = false;

    SerialLink(SerialListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the link once per start; a second start without stop does nothing.
     */
    synchronized void start() {
        if (!started) {
            started = true;
            listener.onStarted();
        }
    }

    synchronized void stop() {
        started = false;
    }

    /**
     * 1 when the native serial_port library works.
     */
    native int checkLibrary();
}
