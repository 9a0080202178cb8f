/*
 * Holds one PrintResult value and delivers it to the print result callback of the listener that
 * the bridge holds when run() executes, not when the task is built.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.PrintResult;

/**
 * Posts a print result to the listener.
 */
final class NotifyPrintResultTask implements Runnable {

    private DeviceBridge controller;
    private final PrintResult printResult;

    NotifyPrintResultTask(DeviceBridge controller, PrintResult printResult) {
        this.controller = controller;
        this.printResult = printResult;
    }

    @Override
    public final void run() {
        controller.listener.onReturnPrintResult(printResult);
    }
}
