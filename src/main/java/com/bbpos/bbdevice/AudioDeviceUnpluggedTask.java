/*
 * Runnable that, when run, calls onAudioDeviceUnplugged on the controller's static listener, with
 * no arguments.
 */
package com.bbpos.bbdevice;

final class AudioDeviceUnpluggedTask implements Runnable
{
    AudioDeviceUnpluggedTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onAudioDeviceUnplugged();
    }
}
