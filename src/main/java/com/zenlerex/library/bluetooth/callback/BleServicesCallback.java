/*
 * Answers a service discovery with the gatt's services or the failure cause.
 */
package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * 服务发现回调
 */
public interface BleServicesCallback {
    void onServicesDiscovered(List<BluetoothGattService> services);

    void onServicesDiscoverFail(Throwable t);
}
