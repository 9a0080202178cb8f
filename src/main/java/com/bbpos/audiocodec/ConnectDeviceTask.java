package com.bbpos.audiocodec;

import com.bbpos.bbdevice001.DeviceBridge;

import java.util.Hashtable;

/**
 * Runs on the handler thread, which the bridge needs for its own Handler. It puts the controller
 * into SDK mode and starts the bridge's audio link, passing the connect options on; the
 * forwarder becomes ready once the device reports in, which is what connectDevice waits for.
 */
final class ConnectDeviceTask implements Runnable {
    private final DeviceEventForwarder forwarder;
    private final Hashtable connectOptions;

    ConnectDeviceTask(EmvSwipeController owner, DeviceEventForwarder forwarder, Hashtable connectOptions) {
        this.forwarder = forwarder;
        this.connectOptions = connectOptions;
    }

    @Override
    public final void run() {
        DeviceBridge bridge = new DeviceBridge(EmvSwipeController.appContext, forwarder);
        EmvSwipeController.sdkMode = true;
        EmvSwipeController.deviceController = bridge;
        if (connectOptions != null) {
            bridge.startAudioWith(connectOptions);
        } else {
            bridge.startAudio();
        }
    }
}
