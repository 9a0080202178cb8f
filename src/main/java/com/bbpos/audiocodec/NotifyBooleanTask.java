/*
 * Runnable that passes a stored boolean to the static EmvSwipeController.listener.onResult; the
 * controller argument is not kept.
 */
package com.bbpos.audiocodec;

final class NotifyBooleanTask implements Runnable
{
    private final boolean flag;

    NotifyBooleanTask(EmvSwipeController emvswipecontroller, boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onResult(flag);
    }
}
