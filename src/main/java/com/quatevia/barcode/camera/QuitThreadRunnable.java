package com.quatevia.barcode.camera;

import android.os.HandlerThread;

/**
 * Quits the camera background thread of a DecoderLibrary that has been closed.
 */
public class QuitThreadRunnable implements Runnable {

    private final DecoderLibrary decoderLibrary;
    private final HandlerThread thread;

    public QuitThreadRunnable(DecoderLibrary decoderLibrary, HandlerThread thread) {
        this.decoderLibrary = decoderLibrary;
        this.thread = thread;
    }

    @Override
    public void run() {
        Logger.debug("DL", "quit " + thread.getName() + " of " + decoderLibrary);
        thread.quit();
    }
}
