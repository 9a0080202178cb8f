/*
 * When run, calls onNoAudioDeviceDetected on the controller's static listener, passing nothing.
 */
package com.bbpos.bbdevice;

final class NoAudioDeviceDetectedTask implements Runnable
{
    NoAudioDeviceDetectedTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onNoAudioDeviceDetected();
    }
}
