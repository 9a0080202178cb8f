/*
 * Converts between the card-reader SDK's types and this package's DeviceBridge types, in both
 * directions, through three static helpers that keep no state. Each helper returns null when given
 * null, and the enum helpers also return null for any constant they do not list.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audiocodec.CardConfig;
import com.bbpos.bbdevice.BBDeviceController;

/**
 * <p>
 *     Switch maps for enums.
 * </p>
 *
 */
class EnumSwitchMaps {

    /**
     * Builds a new TransactionData by assigning seven fields one by one from the CardConfig. A
     * field added to CardConfig is not carried over unless it is also assigned here.
     */
    protected static TransactionData toTransactionInfo(CardConfig source) {
        if (source == null) {
            return null;
        }
        TransactionData ret = new TransactionData();
        ret.hashValue = source.hashValue;
        ret.keyInfo = source.keyInfo;
        ret.mode = source.mode;
        ret.typeCode = source.typeCode;
        ret.extra = source.extra;
        ret.serialNumber = source.serialNumber;
        ret.code = source.code;
        return ret;
    }

    /**
     * Maps a terminal-setting result to the matching TagStatus. Most names carry over unchanged,
     * but three are renamed: LENGTH_INCORRECT becomes INVALID_LENGTH, TLV_INCORRECT becomes
     * INVALID_TLV_FORMAT, and BOOTLOADER_NOT_SUPPORT becomes BOOTLOADER_NOT_SUPPORTED.
     */
    protected static DeviceBridge.TagStatus toTagStatus(BBDeviceController.TerminalSettingStatus source) {
        if (source == null) {
            return null;
        }
        DeviceBridge.TagStatus ret = null;
        switch (source) {
            case SUCCESS:
                ret = DeviceBridge.TagStatus.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                ret = DeviceBridge.TagStatus.TAG_NOT_FOUND;
                break;
            case LENGTH_INCORRECT:
                ret = DeviceBridge.TagStatus.INVALID_LENGTH;
                break;
            case TLV_INCORRECT:
                ret = DeviceBridge.TagStatus.INVALID_TLV_FORMAT;
                break;
            case BOOTLOADER_NOT_SUPPORT:
                ret = DeviceBridge.TagStatus.BOOTLOADER_NOT_SUPPORTED;
                break;
            case TAG_NOT_ALLOWED_TO_ACCESS:
                ret = DeviceBridge.TagStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                break;
            case USER_DEFINED_DATA_NOT_ENALBLED:
                ret = DeviceBridge.TagStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                break;
            case TAG_NOT_WRITTEN_CORRECTLY:
                ret = DeviceBridge.TagStatus.TAG_NOT_WRITTEN_CORRECTLY;
                break;
            case INVALID_VALUE:
                ret = DeviceBridge.TagStatus.INVALID_VALUE;
                break;
            // Any status not listed above leaves ret null, so the caller gets the same result as
            // for a null input and cannot tell the two cases apart.
            default:
                break;
        }
        return ret;
    }

    /**
     * Works in the opposite direction, from this package's input enum to the SDK's CheckCardMode.
     * Each of the eight listed constants maps to the constant with the same name.
     */
    protected static BBDeviceController.CheckCardMode toCardReadMode(DeviceBridge.CheckCardModeInput source) {
        if (source == null) {
            return null;
        }
        BBDeviceController.CheckCardMode ret = null;
        switch (source) {
            case INSERT:
                ret = BBDeviceController.CheckCardMode.INSERT;
                break;
            case TAP:
                ret = BBDeviceController.CheckCardMode.TAP;
                break;
            case SWIPE:
                ret = BBDeviceController.CheckCardMode.SWIPE;
                break;
            case SWIPE_OR_INSERT:
                ret = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE_OR_TAP:
                ret = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
                break;
            case INSERT_OR_TAP:
                ret = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
                break;
            case SWIPE_OR_INSERT_OR_TAP:
                ret = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                break;
            case MANUAL_PAN_ENTRY:
                ret = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
                break;
            // An unlisted mode also returns null.
            default:
                break;
        }
        return ret;
    }

}
