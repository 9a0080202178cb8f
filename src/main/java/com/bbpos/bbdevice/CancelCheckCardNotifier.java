package com.bbpos.bbdevice;

/**
 * Runnable that hands a stored cancel result to
 * BBDeviceController.listener.onReturnCancelCheckCardResult.
 */
final class CancelCheckCardNotifier
implements Runnable {
    private final boolean flag;

    CancelCheckCardNotifier(BBDeviceController controller, boolean flag) {
        this.flag = flag;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnCancelCheckCardResult(this.flag);
    }
}
