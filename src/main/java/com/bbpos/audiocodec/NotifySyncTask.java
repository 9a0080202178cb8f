/*
 * Runnable that calls onSync on the static EmvSwipeController.listener and holds no state.
 */
package com.bbpos.audiocodec;

final class NotifySyncTask implements Runnable
{

    NotifySyncTask(EmvSwipeController emvswipecontroller)
    {
    }

    public final void run()
    {
        EmvSwipeController.listener.onSync();
    }
}
