/*
 * Holds a TerminalSettingStatus and a result String, taken in that order by the constructor, and
 * when run passes them in the same order to onReturnReadTerminalSettingResult on the controller's
 * static listener.
 */
package com.bbpos.bbdevice;

final class ReturnReadTerminalSettingResultTask implements Runnable
{
    private final String result;
    private final BBDeviceController.TerminalSettingStatus status;

    ReturnReadTerminalSettingResultTask(final BBDeviceController object, final BBDeviceController.TerminalSettingStatus status, final String result) {
        super();
        this.status = status;
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnReadTerminalSettingResult(this.status, this.result);
    }
}
