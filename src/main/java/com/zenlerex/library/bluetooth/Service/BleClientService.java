/*
 * Keeps one GATT connection and runs each operation on it as a request whose answer comes later
 * through mGattCallback. Every operation stores its caller's callback in a field before starting;
 * the matching gatt callback reads that field, clears it and answers once, while a request that
 * cannot start is failed at once and its field cleared. Writes run as a chain of packets, each
 * sent only after the previous one is confirmed. A drop the app did not ask for closes the gatt
 * and posts ON_DEVICE_OFFLINE with the device address on RxBus, while disconnectGatt closes it
 * silently. Operations need init to have connected, and characteristic lookups need
 * discoverServices to have finished.
 */
package com.zenlerex.library.bluetooth.Service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.zenlerex.baselibrary.rxbus.RxBus;
import com.zenlerex.baselibrary.rxbus.RxEvent;
import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback;
import com.zenlerex.library.bluetooth.callback.BleServicesCallback;
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback;
import com.zenlerex.library.bluetooth.event.BleEvent;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * GATT 客户端：持有当前连接，BleManager 的连接、服务发现、特征读写和通知都交给它
 */
public class BleClientService {

    private static final String TAG = "BleClientService";
    // Client characteristic configuration descriptor, written to switch notification on or off.
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleClientService INSTANCE = new BleClientService();

    /**
     * The current connection, or null; every operation that needs one fails at once when it is
     * null.
     */
    private BluetoothGatt mGatt;
    // Set while a connection is under way, cleared once it is answered.
    private ConnectDeviceCallback mConnectCallback;
    /**
     * One pending callback per kind: calling the same operation again before its answer replaces
     * the callback, and the replaced one is never answered.
     */
    private BleServicesCallback mServicesCallback;
    private BleCharacteristicCallback.BleReadCharacteristicCallback mReadCallback;
    private BleCharacteristicCallback.BleWriteCharacteristicCallback mWriteCallback;
    private BleCharacteristicCallback.BleNotificationCharacteristicCallback mNotificationCallback;
    /**
     * Unlike the others, this listener is not cleared on use or on disconnect, so it receives
     * every changed characteristic until it is replaced.
     */
    private BleCharacteristicCallback.BleCharacteristicChangeCallback mChangeCallback;
    // The packets being written, one after another, and the one now in flight.
    private List<byte[]> mPackets;
    /**
     * Position in mPackets of the packet in flight, advanced on each confirmed write.
     */
    private int mPacketIndex;
    /**
     * The same characteristic object is reused, its value replaced for each packet.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    public static BleClientService getInstance() {
        return INSTANCE;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, String.format("Connection state %d, status %d", newState, status));
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // A connection that no init is waiting for, such as one after disconnectGatt, is
                // ignored here.
                ConnectDeviceCallback callback = mConnectCallback;
                if (callback == null) return;
                mConnectCallback = null;
                // mGatt is set before connectSuccess so the callback can go straight on to
                // discoverServices.
                mGatt = gatt;
                callback.connectSuccess(gatt);
            } else if (mConnectCallback != null) {
                // A failure status, or a drop before the connection was made.
                ConnectDeviceCallback callback = mConnectCallback;
                mConnectCallback = null;
                // The gatt is closed and, if current, cleared before connectFail, so the callback
                // may call init again.
                release(gatt);
                callback.connectFail(new Throwable("Connect fail, status " + status));
            } else if (gatt == mGatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop that the app did not ask for: disconnectGatt lets go of mGatt first.
                release(gatt);
                RxBus.getDefault().post(RxEvent.createEnumEvent(BleEvent.ON_DEVICE_OFFLINE, gatt.getDevice().getAddress()));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Read and cleared before answering, so a callback that starts a new discovery keeps
            // its own pending entry.
            BleServicesCallback callback = mServicesCallback;
            mServicesCallback = null;
            if (callback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onServicesDiscovered(gatt.getServices());
            } else {
                callback.onServicesDiscoverFail(new Throwable("Discover services fail, status " + status));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleCharacteristicCallback.BleReadCharacteristicCallback callback = mReadCallback;
            mReadCallback = null;
            if (callback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.readCharacteristicSuccess(characteristic);
            } else {
                callback.readCharacteristicFail(new Throwable("Read characteristic fail, status " + status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Null when no chain is running, for example once a failure ended it, so stray
            // confirmations are ignored.
            if (mPackets == null) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishWrite(new Throwable("Write characteristic fail, status " + status));
            } else if (++mPacketIndex < mPackets.size()) {
                writePacket();
            } else {
                finishWrite(null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleCharacteristicCallback.BleNotificationCharacteristicCallback callback = mNotificationCallback;
            mNotificationCallback = null;
            if (callback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.setCharsNotificationSuccess();
            } else {
                callback.setCharsNotificationFail(new Throwable("Write descriptor fail, status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification goes to the listener as the characteristic object.
            if (mChangeCallback != null) mChangeCallback.onCharacteristicChange(characteristic);
        }
    };

    /**
     * Connects to the device; the callback is answered once, when it connects or fails.
     */
    public void init(Context context, boolean isAutoConnect, BluetoothDevice device, ConnectDeviceCallback callback) {
        // Any earlier connection is closed and its pending connect callback dropped without an
        // answer.
        disconnectGatt();
        mConnectCallback = callback;
        // On early success mGatt is already this gatt; on early failure it has been closed, so it
        // is kept here only while the attempt is still pending.
        BluetoothGatt gatt = device.connectGatt(context, isAutoConnect, mGattCallback);
        // The device may have answered inside connectGatt already.
        if (mConnectCallback == callback) mGatt = gatt;
    }

    public void discoverServices(BleServicesCallback callback) {
        // Stored before starting, so an answer that arrives quickly finds it; a refused start
        // clears it and fails at once.
        mServicesCallback = callback;
        if (mGatt == null || !mGatt.discoverServices()) {
            mServicesCallback = null;
            callback.onServicesDiscoverFail(new Throwable("Discover services fail"));
        }
    }

    public boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    /**
     * Writes with or without response both count.
     */
    public boolean isCharacteristicWritable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    /**
     * Indications count as well as notifications.
     */
    public boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleReadCharacteristicCallback callback) {
        mReadCallback = callback;
        if (mGatt == null || !mGatt.readCharacteristic(characteristic)) {
            mReadCallback = null;
            callback.readCharacteristicFail(new Throwable("Read characteristic fail"));
        }
    }

    public void writeCharacteristic(byte[] data, BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleWriteCharacteristicCallback callback) {
        // A single array becomes a chain of one packet.
        writeListDataCharacteristic(Collections.singletonList(data), characteristic, callback);
    }

    /**
     * Writes each packet once the write before it is confirmed; success once after the last, and
     * the first failure ends it.
     */
    public void writeListDataCharacteristic(List<byte[]> data, BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleWriteCharacteristicCallback callback) {
        // A new chain replaces any chain still running, whose callback is then never answered. An
        // empty list throws IndexOutOfBoundsException in writePacket.
        mPackets = data;
        mPacketIndex = 0;
        mWriteCharacteristic = characteristic;
        mWriteCallback = callback;
        writePacket();
    }

    private void writePacket() {
        mWriteCharacteristic.setValue(mPackets.get(mPacketIndex));
        // A refused start ends the chain with failure at once, without waiting for a gatt
        // callback.
        if (mGatt == null || !mGatt.writeCharacteristic(mWriteCharacteristic)) {
            finishWrite(new Throwable("Write characteristic fail"));
        }
    }

    private void finishWrite(Throwable error) {
        BleCharacteristicCallback.BleWriteCharacteristicCallback callback = mWriteCallback;
        // Cleared before answering, so a late confirmation is ignored and the callback may start a
        // new chain.
        mPackets = null;
        mWriteCallback = null;
        if (callback == null) return;
        if (error == null) {
            callback.writeCharacteristicSuccess();
        } else {
            callback.writeCharacteristicFail(error);
        }
    }

    /**
     * Enables the notification on the gatt, then writes the client configuration descriptor; the
     * callback is answered on that write.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, Boolean enable, BleCharacteristicCallback.BleNotificationCharacteristicCallback callback) {
        // A characteristic without the client configuration descriptor fails before the gatt is
        // touched.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // enable is unboxed here, so a null Boolean throws once a gatt and descriptor exist.
        if (mGatt == null || descriptor == null || !mGatt.setCharacteristicNotification(characteristic, enable)) {
            callback.setCharsNotificationFail(new Throwable("Set characteristic notification fail"));
            return;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Stored only after local setup succeeded; onDescriptorWrite answers it.
        mNotificationCallback = callback;
        if (!mGatt.writeDescriptor(descriptor)) {
            mNotificationCallback = null;
            callback.setCharsNotificationFail(new Throwable("Write descriptor fail"));
        }
    }

    public void setCharacteristicChangeListener(BleCharacteristicCallback.BleCharacteristicChangeCallback callback) {
        if (mGatt == null) {
            callback.setListenerFail(new Throwable("No device connected"));
            return;
        }
        mChangeCallback = callback;
    }

    /**
     * The characteristic in any discovered service, or null.
     */
    public BluetoothGattCharacteristic getCharacteristicByUuid(UUID uuid) {
        if (mGatt == null) return null;
        // Before discovery the gatt lists no services, so the result is null.
        for (BluetoothGattService service : mGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) return characteristic;
        }
        return null;
    }

    public BluetoothGattService getServiceByUUID(UUID uuid) {
        // Null both when not connected and when the service is unknown.
        return mGatt == null ? null : mGatt.getService(uuid);
    }

    /**
     * Disconnects and closes the current gatt; no offline event is posted for it.
     */
    public void disconnectGatt() {
        // mGatt is cleared before disconnecting, so the disconnected callback sees a gatt other
        // than mGatt and posts no offline event; clearing mConnectCallback keeps an attempt under
        // way from being answered.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mConnectCallback = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void release(BluetoothGatt gatt) {
        // Only the current gatt is cleared, so closing an older one leaves a newer connection in
        // place.
        if (gatt == mGatt) mGatt = null;
        gatt.close();
    }
}
