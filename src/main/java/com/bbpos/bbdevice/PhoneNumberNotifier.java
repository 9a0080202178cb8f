/*
 * Runnable that delivers a phone entry result and the entered number to
 * BBDeviceController.listener.onReturnPhoneNumber; the controller argument is not kept.
 */
package com.bbpos.bbdevice;

final class PhoneNumberNotifier
implements Runnable {
    private final BBDeviceController.PhoneEntryResult phoneResult;
    private final String phoneNumber;

    PhoneNumberNotifier(BBDeviceController controller, BBDeviceController.PhoneEntryResult phoneResult, String phoneNumber) {
        this.phoneResult = phoneResult;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnPhoneNumber(this.phoneResult, this.phoneNumber);
    }
}
