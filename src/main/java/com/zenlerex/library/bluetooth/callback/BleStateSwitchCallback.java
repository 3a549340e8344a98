/*
 * Reports whether Bluetooth ended up on or off after a switch.
 */
package com.zenlerex.library.bluetooth.callback;

/**
 * 蓝牙开关结果回调
 */
public interface BleStateSwitchCallback {
    void onStateChange(boolean isOn);
}
