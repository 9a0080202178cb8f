/*
 * Holds one PrintResult value and, when run, forwards it unchanged to onReturnPrintResult on the
 * listener kept in the controller's static field.
 */
package com.bbpos.bbdevice;

final class ReturnPrintResultTask implements Runnable
{
    private final BBDeviceController.PrintResult printResult;

    ReturnPrintResultTask(final BBDeviceController object, final BBDeviceController.PrintResult printResult) {
        super();
        this.printResult = printResult;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnPrintResult(this.printResult);
    }
}
