package com.bbpos.bbdevice001;

import java.util.List;

/**
 * Posts a list.
 *
 */
final class ListNotifier implements Runnable {

    /*============================================================================================
                                                Fields
     ============================================================================================*/

    private DeviceBridge controller;
    /**
     * The caller's list is held by reference, so changes made to it before run executes are what
     * gets posted.
     */
    private final List items;

    /*============================================================================================
                                                Methods
     ============================================================================================*/

    /**
     * Constructs an instance to post.
     *
     * @param   controller  The module into which to post.
     * @param   items       The list to post.
     *
     */
    ListNotifier(DeviceBridge controller, List items) {
        this.controller = controller;
        this.items = items;
    }

    /**
     * Posts a list.
     *
     */
    @Override
    public final void run() {
        // The listener is read when this runs, not when it is constructed. Both controller and its
        // listener must be non-null by then.
        controller.listener.postList(items);
    }
}
