/*
 * Passes Bluetooth adapter state changes to one replaceable callback; building it registers it on
 * the given context, and a null callback unregisters it.
 */
package com.zenlerex.library.bluetooth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenlerex.library.bluetooth.callback.BaseConfigCallback;

/**
 * 监听蓝牙开关状态：registers itself on the context it is given.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private BaseConfigCallback mBaseConfigCallback;

    /**
     * Each new instance is a separate registration on the context it is given.
     */
    public BluetoothReceiver(Context context, BaseConfigCallback callback) {
        mBaseConfigCallback = callback;
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Replaces the callback; null unregisters the receiver from the context.
     */
    public void setmBaseConfigCallback(Context context, BaseConfigCallback callback) {
        mBaseConfigCallback = callback;
        if (callback == null) {
            // Android throws IllegalArgumentException when the receiver is not registered on this
            // context, such as on a second null.
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mBaseConfigCallback != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A broadcast without the state extra reports BluetoothAdapter.ERROR.
            mBaseConfigCallback.onStateSwitch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
