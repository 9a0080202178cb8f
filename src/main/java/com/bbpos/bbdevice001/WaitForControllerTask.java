package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

/**
 * Gets the BBDeviceController on the bridge's thread, with a ListenerBridge that hands its events
 * back to the bridge, and sets it as the controller that takes the bridge's commands.
 */
final class WaitForControllerTask implements Runnable {

    private DeviceBridge controller;

    WaitForControllerTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        DeviceBridge.controller = BBDeviceController.getInstance(controller.getAppContext(), new ListenerBridge(controller));
    }
}
