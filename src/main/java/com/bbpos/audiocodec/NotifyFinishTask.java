/*
 * Runnable that calls onFinish on the static EmvSwipeController.listener and holds no state.
 */
package com.bbpos.audiocodec;

final class NotifyFinishTask implements Runnable
{

    NotifyFinishTask(EmvSwipeController emvswipecontroller)
    {
    }

    public final void run()
    {
        EmvSwipeController.listener.onFinish();
    }
}
