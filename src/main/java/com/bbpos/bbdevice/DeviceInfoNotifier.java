/*
 * Runnable that hands a stored device info table to
 * BBDeviceController.listener.onReturnDeviceInfo.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class DeviceInfoNotifier
implements Runnable {
    private final Hashtable deviceInfo;

    DeviceInfoNotifier(BBDeviceController controller, Hashtable deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnDeviceInfo(this.deviceInfo);
    }
}
