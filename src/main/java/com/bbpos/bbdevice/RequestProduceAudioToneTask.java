/*
 * Holds one ContactlessStatusTone value and, when run, forwards it unchanged to
 * onRequestProduceAudioTone on the listener kept in the controller's static field.
 */
package com.bbpos.bbdevice;

final class RequestProduceAudioToneTask implements Runnable
{
    private final BBDeviceController.ContactlessStatusTone tone;

    RequestProduceAudioToneTask(final BBDeviceController object, final BBDeviceController.ContactlessStatusTone tone) {
        super();
        this.tone = tone;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestProduceAudioTone(this.tone);
    }
}
