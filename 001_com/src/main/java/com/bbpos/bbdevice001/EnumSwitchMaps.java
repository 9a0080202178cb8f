package com.bbpos.bbdevice001;

import com.bbpos.audiocodec.PosManagedApiCardConfig;
import com.bbpos.audiocodec.ReaderController;

/**
 * <p>
 *     Switch maps for enums.
 * </p>
 *
 */
class EnumSwitchMaps {

    /**
     * Returns null for null input. Otherwise it builds a new object and assigns all seven fields
     * one by one, so a field added to either type needs its own line here.
     */
    protected static BbDeviceTransactionInfo toTransactionInfo(PosManagedApiCardConfig source) {
        if (source == null) {
            return null;
        }
        BbDeviceTransactionInfo ret = new BbDeviceTransactionInfo();
        ret.value1 = source.value1;
        ret.value2 = source.value2;
        ret.value3 = source.value3;
        ret.value4 = source.value4;
        ret.value5 = source.value5;
        ret.value6 = source.value6;
        ret.value7 = source.value7;
        return ret;
    }

    /**
     * Several constants are renamed on the way, such as LENGTH_INCORRECT to INVALID_LENGTH and
     * TLV_INCORRECT to INVALID_TLV_FORMAT, so pair them by meaning rather than by name.
     */
    protected static DeviceBridge.TagStatus toTagStatus(ReaderController.TlvStatus source) {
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
            // A status without a case here yields null, the same as null input, so callers cannot
            // tell the two apart.
            default:
                break;
        }
        return ret;
    }

    /**
     * Each mode maps to the reader constant of the same name, and null input gives null.
     */
    protected static ReaderController.CardEntryMode toCardReadMode(DeviceBridge.CheckCardModeInput source) {
        if (source == null) {
            return null;
        }
        ReaderController.CardEntryMode ret = null;
        switch (source) {
            case INSERT:
                ret = ReaderController.CardEntryMode.INSERT;
                break;
            case TAP:
                ret = ReaderController.CardEntryMode.TAP;
                break;
            case SWIPE:
                ret = ReaderController.CardEntryMode.SWIPE;
                break;
            case SWIPE_OR_INSERT:
                ret = ReaderController.CardEntryMode.SWIPE_OR_INSERT;
                break;
            case SWIPE_OR_TAP:
                ret = ReaderController.CardEntryMode.SWIPE_OR_TAP;
                break;
            case INSERT_OR_TAP:
                ret = ReaderController.CardEntryMode.INSERT_OR_TAP;
                break;
            case SWIPE_OR_INSERT_OR_TAP:
                ret = ReaderController.CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
                break;
            case MANUAL_PAN_ENTRY:
                ret = ReaderController.CardEntryMode.MANUAL_PAN_ENTRY;
                break;
            // A mode without a case returns null, so a constant added to either enum needs a case
            // here.
            default:
                break;
        }
        return ret;
    }

}
