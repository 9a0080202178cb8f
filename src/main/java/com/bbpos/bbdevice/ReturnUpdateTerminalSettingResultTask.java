/*
 * Holds one TerminalSettingStatus value and, when run, forwards it unchanged to
 * onReturnUpdateTerminalSettingResult on the listener kept in the controller's static field.
 */
package com.bbpos.bbdevice;

final class ReturnUpdateTerminalSettingResultTask implements Runnable
{
    private final BBDeviceController.TerminalSettingStatus status;

    ReturnUpdateTerminalSettingResultTask(final BBDeviceController object, final BBDeviceController.TerminalSettingStatus status) {
        super();
        this.status = status;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnUpdateTerminalSettingResult(this.status);
    }
}
