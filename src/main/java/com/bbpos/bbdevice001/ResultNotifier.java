package com.bbpos.bbdevice001;

/**
 * Posts an ErrorCode and a string of info.
 *
 */
final class ResultNotifier implements Runnable {

    /*============================================================================================
                                                Fields
     ============================================================================================*/

    private DeviceBridge controller;
    private final DeviceBridge.ErrorCode event;
    private final String message;

    /*============================================================================================
                                                Methods
     ============================================================================================*/

    /**
     * Constructs an instance to post.
     *
     * @param   controller  The module into which to post.
     * @param   event       The ErrorCode to post.
     * @param   message     The string to post.
     *
     */
    ResultNotifier(DeviceBridge controller, DeviceBridge.ErrorCode event, String message) {
        this.controller = controller;
        // The error code and message are fixed here and posted together in a single call.
        this.event = event;
        this.message = message;
    }

    /**
     * Posts an ErrorCode and string.
     *
     */
    @Override
    public final void run() {
        // The listener is looked up only when this runs, so both controller and its listener must
        // be non-null at that point.
        controller.listener.postError(event, message);
    }
}
