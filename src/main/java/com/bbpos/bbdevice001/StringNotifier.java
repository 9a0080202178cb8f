package com.bbpos.bbdevice001;

/**
 * Posts a string.
 *
 */
final class StringNotifier implements Runnable {

    /*============================================================================================
                                                Fields
     ============================================================================================*/

    private DeviceBridge controller;
    /**
     * Strings are immutable, so the posted text is fixed when the instance is constructed.
     */
    private final String message;

    /*============================================================================================
                                                Methods
     ============================================================================================*/

    /**
     * Constructs an instance to post.
     *
     * @param   controller  The module into which to post.
     * @param   message     The string to post.
     *
     */
    StringNotifier(DeviceBridge controller, String message) {
        this.controller = controller;
        this.message = message;
    }

    /**
     * Posts a string.
     *
     */
    @Override
    public final void run() {
        // Whichever listener the controller holds at run time receives the message, and it must be
        // non-null then.
        controller.listener.postMessage(message);
    }
}
