package com.bbpos.bbdevice001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the headset jack. A plug with a microphone is taken as the reader: the listener hears
 * of it, and the volume is raised when audio is the transport and ready. Pulling it out ends the
 * audio session.
 */
final class HeadsetReceiver extends BroadcastReceiver {

    private final DeviceBridge controller;
    boolean hasMicrophone = false;
    boolean plugged = false;
    boolean deviceConnected = false;

    HeadsetReceiver(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        plugged = intent.getIntExtra("state", 0) == 1;
        hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
        if (plugged && hasMicrophone) {
            if (!deviceConnected) {
                deviceConnected = true;
                controller.notifyConnectionState();
            }
            if (controller.audioReady && CommandRouter.getTransportType() == DeviceBridge.TransportType.AUDIO) {
                controller.adjustMediaVolume();
            }
        } else if (deviceConnected) {
            deviceConnected = false;
            if (DeviceBridge.audioCodec != null) {
                controller.onAudioUnplugged();
            } else {
                controller.onHeadsetDetached();
            }
        }
    }
}
