package com.bbpos.bbdevice;

/**
 * This class declares no members of its own; everything comes from BBDeviceController.
 */
final class BBDeviceControllerStub extends BBDeviceController {
}
