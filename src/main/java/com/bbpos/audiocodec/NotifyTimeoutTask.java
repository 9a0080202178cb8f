/*
 * Runnable that calls onTimeout on the static EmvSwipeController.listener and holds no state.
 */
package com.bbpos.audiocodec;

final class NotifyTimeoutTask implements Runnable
{

    NotifyTimeoutTask(EmvSwipeController emvswipecontroller)
    {
    }

    public final void run()
    {
        EmvSwipeController.listener.onTimeout();
    }
}
