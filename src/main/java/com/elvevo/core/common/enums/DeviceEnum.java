package com.elvevo.core.common.enums;

/**
 * Devices the core reports on.
 */
public enum DeviceEnum {
    BBPOSDEVICE
}
