package com.zenlerex.library.bluetooth.callback;

/**
 * 蓝牙适配器状态变化回调
 */
public interface BaseConfigCallback {
    /**
     * The adapter's new state, BluetoothAdapter.STATE_ON, STATE_OFF or a turning state.
     */
    void onStateSwitch(int state);
}
