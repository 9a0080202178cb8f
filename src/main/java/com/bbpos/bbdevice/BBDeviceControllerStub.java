package com.bbpos.bbdevice;

/**
 * This class declares only a constructor passing its arguments on; everything comes from
 * BBDeviceController.
 */
final class BBDeviceControllerStub extends BBDeviceController {
    BBDeviceControllerStub(android.content.Context context, BBDeviceControllerListener listener) {
        super(context, listener);
    }
}
