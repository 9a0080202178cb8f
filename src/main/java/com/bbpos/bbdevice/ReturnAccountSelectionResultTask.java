/*
 * Holds an AccountSelectionResult and an int index, taken in that order by the constructor, and
 * when run forwards both in the same order to onReturnAccountSelectionResult on the controller's
 * static listener.
 */
package com.bbpos.bbdevice;

final class ReturnAccountSelectionResultTask implements Runnable
{
    private final int index;
    private final BBDeviceController.AccountSelectionResult result;

    ReturnAccountSelectionResultTask(final BBDeviceController object, final BBDeviceController.AccountSelectionResult result, final int index) {
        super();
        this.result = result;
        this.index = index;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnAccountSelectionResult(this.result, this.index);
    }
}
