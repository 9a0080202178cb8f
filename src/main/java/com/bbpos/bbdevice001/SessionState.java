package com.bbpos.bbdevice001;

/**
 * The AID data of the current link, kept in step by DeviceBridge.setAidData() and clearState().
 */
final class SessionState {

    static boolean aidSet = false;
    /** The stored AID data as bytes. */
    static byte[] aidValue = null;
}
