/*
 * Holds a success flag and a card number String and, when run, forwards both, flag first, to
 * onReturnEmvCardNumber on the listener kept in the controller's static field.
 */
package com.bbpos.bbdevice;

final class ReturnEmvCardNumberTask implements Runnable
{
    private final String cardNumber;
    private final boolean success;

    ReturnEmvCardNumberTask(final BBDeviceController object, final boolean b, final String s) {
        super();
        this.success = b;
        this.cardNumber = s;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEmvCardNumber(this.success, this.cardNumber);
    }
}
