/*
 * Holds the array of AIDs read and, when run, hands that same array reference to the listener's
 * read AID result callback.
 */
package com.bbpos.bbdevice001;

/**
 * Posts the AIDs read to the listener.
 */
final class NotifyChoicesTask implements Runnable {

    private DeviceBridge controller;
    private final String[] accountList;

    NotifyChoicesTask(DeviceBridge controller, String[] accountList) {
        this.controller = controller;
        this.accountList = accountList;
    }

    @Override
    public final void run() {
        controller.listener.onReturnReadAidResult(accountList);
    }
}
