/*
 * Groups the callback pairs that BleClientService answers: a read, a whole write chain, a
 * notification setup, and a lasting change listener whose fail method it calls when no gatt is
 * connected.
 */
package com.zenlerex.library.bluetooth.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 特征读写、通知回调
 */
public interface BleCharacteristicCallback {

    interface BleReadCharacteristicCallback {
        void readCharacteristicSuccess(BluetoothGattCharacteristic characteristic);

        void readCharacteristicFail(Throwable t);
    }

    interface BleWriteCharacteristicCallback {
        void writeCharacteristicSuccess();

        void writeCharacteristicFail(Throwable t);
    }

    interface BleNotificationCharacteristicCallback {
        void setCharsNotificationSuccess();

        void setCharsNotificationFail(Throwable t);
    }

    interface BleCharacteristicChangeCallback {
        void onCharacteristicChange(BluetoothGattCharacteristic characteristic);

        void setListenerFail(Throwable t);
    }
}
