package com.bbpos.audiocodec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks the wired headset jack for EmvSwipeController. A plug with a microphone counts as the
 * reader being present: the volume is set for it and the controller hears onDevicePlugged. Any
 * other change counts as unplugged.
 */
final class HeadsetReceiver extends BroadcastReceiver {
	private final EmvSwipeController controller;
	private final EmvSwipeController volumeOwner;
	boolean plugged = false;
	boolean hasMicrophone = false;

	HeadsetReceiver(EmvSwipeController controller, EmvSwipeController volumeOwner) {
		this.controller = controller;
		this.volumeOwner = volumeOwner;
	}

	/**
	 * A destroyed controller has no receiver, so nothing is detected then.
	 */
	static boolean isDeviceDetected(HeadsetReceiver receiver) {
		return receiver != null && receiver.plugged && receiver.hasMicrophone;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			return;
		}
		boolean wasDetected = isDeviceDetected(this);
		// A missing extra reads as 0, that is unplugged or without a microphone.
		plugged = intent.getIntExtra("state", 0) != 0;
		hasMicrophone = intent.getIntExtra("microphone", 0) != 0;
		boolean detected = isDeviceDetected(this);
		if (!SdkSettings.detectDevice) {
			return;
		}
		if (detected && !wasDetected) {
			volumeOwner.adjustVolume();
			controller.onDevicePlugged();
		} else if (!detected && wasDetected) {
			controller.onDeviceUnplugged();
		}
	}
}
