/*
 * Runnable that, when run, calls onAudioDevicePlugged on the controller's static listener, with no
 * arguments.
 */
package com.bbpos.bbdevice;

final class AudioDevicePluggedTask implements Runnable
{
    AudioDevicePluggedTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onAudioDevicePlugged();
    }
}
