package com.bbpos.audiocodec;

final class NotifyErrorTask implements Runnable {
    private final BaseSwipeController$Error errorType;
    private final String message;

    NotifyErrorTask(EmvSwipeController emvswipecontroller, BaseSwipeController$Error errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    @Override
    public final void run() {
        // Reads the static listener at run time, so a listener swapped in later receives the
        // error.
        EmvSwipeController.listener.onError(errorType, message);
    }
}
