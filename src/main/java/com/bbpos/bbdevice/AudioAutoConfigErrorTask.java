/*
 * Keeps one audio auto-configuration error value and, when run, forwards it unchanged to
 * onAudioAutoConfigError on the listener held in the controller's static field.
 */
package com.bbpos.bbdevice;

final class AudioAutoConfigErrorTask implements Runnable
{
    private final BBDeviceController.AudioAutoConfigError configError;

    AudioAutoConfigErrorTask(final BBDeviceController object, final BBDeviceController.AudioAutoConfigError configError) {
        super();
        this.configError = configError;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onAudioAutoConfigError(this.configError);
    }
}
