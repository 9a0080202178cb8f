/*
 * Holds the success flag and message from an audio auto-configuration run and, when run, hands
 * both unchanged to onAudioAutoConfigCompleted on the controller's static listener.
 */
package com.bbpos.bbdevice;

final class AudioAutoConfigCompletedTask implements Runnable
{
    private final String message;
    private final boolean success;

    AudioAutoConfigCompletedTask(final BBDeviceController object, final boolean b, final String s) {
        super();
        this.success = b;
        this.message = s;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onAudioAutoConfigCompleted(this.success, this.message);
    }
}
