/*
 * Holds one CheckCardMode value and, when run, passes it unchanged to onWaitingForCard on the
 * listener stored in the controller's static field.
 */
package com.bbpos.bbdevice;

final class WaitingForCardTask implements Runnable
{
    private final BBDeviceController.CheckCardMode checkCardMode;

    WaitingForCardTask(final BBDeviceController object, final BBDeviceController.CheckCardMode checkCardMode) {
        super();
        this.checkCardMode = checkCardMode;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onWaitingForCard(this.checkCardMode);
    }
}
