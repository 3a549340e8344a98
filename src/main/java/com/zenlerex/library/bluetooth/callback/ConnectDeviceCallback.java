/*
 * Answered once per connect attempt with the connected gatt or the failure.
 */
package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

/**
 * 连接回调
 */
public interface ConnectDeviceCallback {
    void connectSuccess(BluetoothGatt gatt);

    void connectFail(Throwable t);
}
