package com.bbpos.bbdevice;

/**
 * Buffered sender of the controller's messages: holds the message last handed to it until the
 * controller clears the buffer before a new command.
 */
final class CommandChannel {

    private final BBDeviceController controller;
    private DataPacket pending;

    CommandChannel(BBDeviceController controller) {
        this.controller = controller;
    }

    /** Drops the buffered message, so no later message counts as its repeat. */
    synchronized void clear() {
        pending = null;
    }

    /** Command code of the buffered message, or 0 when none is buffered. */
    synchronized byte getPendingCode() {
        return pending == null ? 0 : pending.getCommand();
    }

    /** Buffers the message and sends it over the current link; a refused send is DEVICE_BUSY. */
    void enqueue(DataPacket packet) {
        synchronized (this) {
            pending = packet;
        }
        if (!controller.sendCommand(packet)) {
            controller.onError(BBDeviceController.Error.DEVICE_BUSY, "");
        }
    }
}
