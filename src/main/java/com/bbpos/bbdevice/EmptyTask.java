/*
 * Runnable whose run method has an empty body, so running it has no effect.
 */
package com.bbpos.bbdevice;

final class EmptyTask implements Runnable
{
    EmptyTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
    }
}
