/*
 * Singleton controller built on EmvSwipeController. getInstance creates the one instance on its
 * first call, which needs a non-null Context. Later calls only swap in the new listener, and
 * either way the instance is recorded as EmvSwipeController.currentController. deleteController
 * destroys the instance and clears the singleton, so the next getInstance builds a new one.
 */
package com.bbpos.audiocodec;

import android.content.Context;

import com.bbpos.bbdevice.DebugLog;

public final class PartnerEmvSwipeController extends EmvSwipeController {

    private static PartnerEmvSwipeController instance = null;

    private PartnerEmvSwipeController(Context context, PartnerEmvSwipeControllerListener controllerListener) {
        super(context, controllerListener);
    }

    public static PartnerEmvSwipeController getInstance(Context context, PartnerEmvSwipeControllerListener controllerListener) {
        // A null listener always throws, even when an instance already exists.
        if (controllerListener != null) {
            if (instance == null) {
                if (context != null) {
                    instance = new PartnerEmvSwipeController(context, controllerListener);
                } else {
                    throw new IllegalArgumentException("Context cannot be null");
                }
            } else {
                // On later calls the context argument is ignored and may be null.
                EmvSwipeController.listener = controllerListener;
            }
            EmvSwipeController.currentController = instance;
            return instance;
        }
        throw new IllegalArgumentException("PayfunEmvSwipeControllerListener cannot be null");
    }

    /**
     * After this call, any reference still held to the old instance points at a destroyed
     * controller.
     */
    public final void deleteController() {
        DebugLog.log("[PayfunEmvSwipeController] [deletePayfunEmvSwipeController]");
        destroy();
        instance = null;
    }
}
