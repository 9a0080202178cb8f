/*
 * Holds a success flag, two Strings kept as atr and clock, and an int result code, and when run
 * passes all four, in constructor order, to onReturnPowerOnIccResult on the controller's static
 * listener.
 */
package com.bbpos.bbdevice;

final class ReturnPowerOnIccResultTask implements Runnable
{
    private final String atr;
    private final String clock;
    private final int resultCode;
    private final boolean success;

    ReturnPowerOnIccResultTask(final BBDeviceController object, final boolean b, final String s, final String s2, final int n) {
        super();
        this.success = b;
        this.atr = s;
        this.clock = s2;
        this.resultCode = n;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnPowerOnIccResult(this.success, this.atr, this.clock, this.resultCode);
    }
}
