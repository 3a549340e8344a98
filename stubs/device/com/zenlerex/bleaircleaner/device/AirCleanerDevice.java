// Stand-in for the air cleaner itself (a device, not rebuilt): a BLE peripheral played on
// Robolectric's Bluetooth shadows. It has one GATT service whose characteristic (write and notify,
// with its 0x2902 descriptor) carries the app's frames; it answers scans, accepts a connection,
// keeps what the app writes, notifies a payload when asked and can drop the connection.
package com.zenlerex.bleaircleaner.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AirCleanerDevice {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -50;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final UUID serviceUuid;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private final List<byte[]> received = new ArrayList<>();
    private BluetoothGatt gatt;

    public AirCleanerDevice(BluetoothAdapter adapter, String address, String name, UUID serviceUuid, UUID characteristicUuid) {
        this.adapter = adapter;
        this.serviceUuid = serviceUuid;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Answers the running scans: the legacy ones, and those whose filters name the service UUID or
     * that have no filter.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, new byte[0]);
        }
        ParcelUuid uuid = new ParcelUuid(serviceUuid);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            boolean named = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                named |= filter.getServiceUuid() == null || uuid.equals(filter.getServiceUuid());
            }
            if (named) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, RSSI, 0L));
            }
        }
    }

    /**
     * Every packet the app wrote, in order.
     */
    public List<byte[]> getReceived() {
        return received;
    }

    /**
     * Notifies the connected app of a payload on the characteristic.
     */
    public void notifyPayload(byte[] payload) {
        characteristic.setValue(payload);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Drops the connection, as a device going out of range.
     */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Keeps each write before the app's callback hears of it.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received.add(shadowOf(g).getLatestWrittenBytes());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
    }
}
