/*
 * Runnable that calls onReset on the static EmvSwipeController.listener and holds no state.
 */
package com.bbpos.audiocodec;

final class NotifyResetTask implements Runnable
{

    NotifyResetTask(EmvSwipeController emvswipecontroller)
    {
    }

    public final void run()
    {
        EmvSwipeController.listener.onReset();
    }
}
