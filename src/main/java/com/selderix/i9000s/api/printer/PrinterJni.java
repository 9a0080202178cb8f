/*
 * Lazily creates one shared instance that opens the device PrinterManager, resets its page and
 * sets gray level 2, exposing the manager as a public static field for PrinterApi.
 */
package com.selderix.i9000s.api.printer;

import android.device.PrinterManager;

public class PrinterJni {
    public static PrinterManager mPrinter = null;
    private static PrinterJni mPrinterJni = null;

    public PrinterJni() {
        mPrinter = new PrinterManager();
        mPrinter.setupPage(-1, -1);
        mPrinter.open();
        mPrinter.setGrayLevel(2);

    }

    public static PrinterJni getInstance() {
        if (mPrinterJni == null) {
            mPrinterJni = new PrinterJni();
        }
        return mPrinterJni;
    }
}
