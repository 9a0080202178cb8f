/*
 * Runnable that calls the listener's onRequestCheckServerConnectivity when it runs.
 */
package com.bbpos.audiocodec;

final class CheckServerConnectivityCallback implements Runnable {
    CheckServerConnectivityCallback(EmvSwipeController controller) {
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onRequestCheckServerConnectivity();
    }
}
