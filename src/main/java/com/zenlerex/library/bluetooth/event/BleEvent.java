package com.zenlerex.library.bluetooth.event;

/**
 * Posted as RxBus enum events.
 */
public enum BleEvent {

    /**
     * 设备断开连接，数据为设备地址
     */
    ON_DEVICE_OFFLINE
}
