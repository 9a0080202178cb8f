/*
 * Runnable that does nothing when run; its controller argument is not kept.
 */
package com.bbpos.bbdevice;

final class NoopTask
implements Runnable {
    NoopTask(BBDeviceController argController) {
    }

    @Override
    public final void run() {
    }
}
