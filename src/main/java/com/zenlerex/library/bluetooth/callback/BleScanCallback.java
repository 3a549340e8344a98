/*
 * Scan listener: scan start, each device found, and at stop the list of devices found.
 */
package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 扫描回调
 */
public interface BleScanCallback {
    void onScanStart();

    void onScanStop(List<BluetoothDevice> devices);

    void onFindDevice(BluetoothDevice device);
}
