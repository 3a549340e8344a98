/*
 * A process-wide singleton that wraps Android Bluetooth Low Energy: it finds the adapter, switches
 * it on or off, scans for devices, and passes connection, service and characteristic work to the
 * BleClientService singleton. init must run first, because getAdapter reads mContext and the scan
 * and stop methods use mBluetoothAdapter. Power changes come back through onStateSwitch from the
 * BluetoothReceiver that init registers, and go to the callback saved by enableBlueTooth or
 * disableBluetooth. Both scan paths add each new device to the shared devices list, pass it to
 * mScanCallback, and hand the whole list over when the scan stops.
 */
package com.zenlerex.library.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.zenlerex.library.bluetooth.Service.BleClientService;
import com.zenlerex.library.bluetooth.callback.BaseConfigCallback;
import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback;
import com.zenlerex.library.bluetooth.callback.BleScanCallback;
import com.zenlerex.library.bluetooth.callback.BleServicesCallback;
import com.zenlerex.library.bluetooth.callback.BleStateSwitchCallback;
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback;
import com.zenlerex.library.bluetooth.receiver.BluetoothReceiver;
import com.zenlerex.library.bluetooth.util.BleDataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The class implements both interfaces so that it can pass itself as the listener, both to the
 * legacy startLeScan calls (onLeScan) and to the BluetoothReceiver (onStateSwitch).
 */
public class BleManager implements BaseConfigCallback, BluetoothAdapter.LeScanCallback {
    /**
     * 主要用于蓝牙模块的一些基础业务的处理
     * 主要提供：
     * 1. 获取蓝牙适配器，判断是否支持蓝牙，判断是否开启蓝牙功能
     * 2. 扫描附近蓝牙设备
     * 3. 连接蓝牙设备
     * 4. 获取设备服务、特征
     * 5. 监听蓝牙开关状态
     */

    // 单例获取 BleManager.getInstance()
    public static BleManager getInstance() {
        // The holder idiom builds the instance on the first call, and the JVM's class
        // initialization makes that creation thread-safe.
        return BleManagerHolder.BLE_MANAGER;
    }

    private final String TAG = "Bluetooth";
    private final String searchUUid_1 = "0000FF00-0000-1000-8000-00805f9b34fb";
    private final String searchUUId = "00001101-0000-0100-8000-00805f9b34fb";

    private BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
    private BluetoothManager mBluetoothManager;
    private BluetoothLeScanner scanner;
    private ScanCallback bleScanCallback;
    /**
     * This is replaced on every scan call, even while a scan is already running, so results go to
     * whoever called last.
     */
    private BleScanCallback mScanCallback;

    private BleStateSwitchCallback mBleStateSwitchCallback; // 蓝牙开关状态回调
    private Context mContext; // 上下文
    private Handler mHandler; // 主线程的Handler
    /**
     * Holds the devices found in the current scan; it is recreated at each scan start and handed
     * to onScanStop.
     */
    private List<BluetoothDevice> devices;

    /**
     * Stops a second scan from starting while one is running; it is cleared only by the stop
     * methods.
     */
    public boolean isScaning;


    public BleManager() {
    }

    // 初始化
    public BleManager init(Context context) {
        // Only the first non-null context is kept, so the adapter lookup and receiver registration
        // happen once and later contexts are ignored.
        if (mContext == null && context != null) {
            mContext = context;
            // 初始化的时候， 获取蓝牙适配器
            getAdapter();
            // 监听蓝牙开关状态
            new BluetoothReceiver(mContext, this);
        }

        // The handler is bound to the context's main looper, so the work connectDevice posts runs
        // on the main thread; it is set whenever mContext is set.
        if (mHandler == null && mContext != null) {
            // 初始化的时候， 获取Handler处理器，存储主线程的Handler
            mHandler = new Handler(mContext.getMainLooper());
        }

        return this;
    }

    // 是否支持蓝牙功能
    public boolean isSupportBle() {
        // Returns false before init has stored a context.
        return mContext != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // 获取蓝牙适配器
    public BluetoothAdapter getAdapter() {
        // Needs a non-null mContext. The BluetoothManager is kept for closeGattConnect, and the
        // adapter may be null on devices without Bluetooth.
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter;
    }

    // 打开蓝牙
    public void enableBlueTooth(BleStateSwitchCallback callback) {
        Log.d(TAG, "Enable Bluetooth");
        // Saved so that onStateSwitch can report the result of the asynchronous enable() later,
        // once the receiver sees STATE_ON.
        mBleStateSwitchCallback = callback;
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            } else {
                // If Bluetooth is already on, the callback is answered at once on the caller's
                // thread.
                mBleStateSwitchCallback.onStateChange(true);
            }
        } else {
            mBleStateSwitchCallback.onStateChange(false);
        }
    }

    // 关闭蓝牙
    public void disableBluetooth(BleStateSwitchCallback callback) {
        Log.d(TAG, "Disable Bluetooth");
        // If the adapter is null, this method stores the callback but never invokes it.
        mBleStateSwitchCallback = callback;
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            } else {
                mBleStateSwitchCallback.onStateChange(false);
            }
        }
    }

    // 是否开启蓝牙
    public boolean isEnableBlueTooth() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    // MARK:---> Bluetooth连接过程
    /**
     * 搜索蓝牙设备
     */
    public void scanDevice(BleScanCallback callback) {
        // A null UUID array selects the unfiltered legacy scan branch.
        scanDeviceByUuids(null, callback);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, String.format("Discovered device %s", device == null ? "null" : device.getAddress()));
        if (devices == null) devices = new ArrayList<>();
        // Devices already in the list are dropped, so each one is reported once per scan, with
        // equality decided by BluetoothDevice.
        if (devices.contains(device)) return;
        devices.add(device);
        // The list is filled even without a listener, so onScanStop still receives every device
        // found.
        if (mScanCallback == null) return;
        mScanCallback.onFindDevice(device);
    }

    // 搜索所有蓝牙设备
    public void scanDeviceByUuids(UUID[] uuids, final BleScanCallback callback) {
        Log.d(TAG, "Start to scan device....");
        // The callback is assigned before the running check, so a repeated call while scanning
        // only redirects the results.
        mScanCallback = callback;
        if (isScaning) return;
        isScaning = true;
        // A fresh list per scan means devices from an earlier scan are reported again.
        devices = new ArrayList<>();

        if (null == uuids) {
            Log.d(TAG, "Scan without service UUID");
            mBluetoothAdapter.startLeScan(this);
            // onScanStart is sent right after the legacy unfiltered scan begins.
            if (mScanCallback != null) mScanCallback.onScanStart();
        } else {
            Log.d(TAG, "Scan with service UUID");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanner = mBluetoothAdapter.getBluetoothLeScanner();
                List<ScanFilter> filters = new ArrayList<>();
                // One filter is built per UUID, and a result is reported when it matches any of
                // them; for example, two UUIDs give two filters, and a device advertising either
                // one is found.
                for (UUID uuid : uuids) {
                    ScanFilter.Builder builder = new ScanFilter.Builder();
                    builder.setServiceUuid(ParcelUuid.fromString(uuid.toString()));
                    filters.add(builder.build());
                }
                ScanSettings.Builder builder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                // 设置蓝牙 Le 扫描滤波器硬件匹配的匹配模式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // ALL_MATCHES reports every matching advertisement, and STICKY mode needs
                    // stronger or repeated sightings before a device is reported; both setters
                    // need API 23.
                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                }
                // 设备支持 Batch Scan 时， 设置不延迟
                if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
                    // A report delay of zero sends each result through onScanResult as it arrives,
                    // instead of in batches.
                    builder.setReportDelay(0);
                }
                // The callback is kept in a field because stopScan must receive the same instance
                // that started the scan.
                bleScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        Log.d(TAG, String.format("Discovered device %s", result.getDevice() == null ? "null" : result.getDevice().getAddress()));
                        if (devices == null) devices = new ArrayList<>();
                        // Uses the same once-per-scan rule as onLeScan, applied to the
                        // ScanResult's device.
                        if (devices.contains(result.getDevice())) return;
                        devices.add(result.getDevice());
                        if (mScanCallback == null) return;
                        Log.d(TAG, String.format("mScanCallback device", result.getDevice().getAddress()));
                        mScanCallback.onFindDevice(result.getDevice());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }
                };

                scanner.startScan(filters, builder.build(), bleScanCallback);
            } else {
                // Before Lollipop, filtered scans use the legacy API, with this class as the
                // listener.
                mBluetoothAdapter.startLeScan(uuids, this);
            }
        }
    }

    // 终止扫描
    public void disableScanDevice() {
        Log.d(TAG, "Stop scan");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 终止扫描之前先校验蓝牙是否开启以及回调是否被初始化
            if (!mBluetoothAdapter.isEnabled()) return;
            // A scan without UUIDs uses the legacy API on every version, so it is stopped here too.
            mBluetoothAdapter.stopLeScan(this);
            // A filtered scan is stopped here. Otherwise, if no scan is flagged as running, the
            // method returns without calling onScanStop. bleScanCallback stays set after the first
            // filtered scan, so later calls always pass this check.
            if (bleScanCallback != null && scanner != null) scanner.stopScan(bleScanCallback);
            else if (!isScaning) return;
            isScaning = false;
            if (mScanCallback == null) return;
            // The caller receives the accumulated list of devices found.
            mScanCallback.onScanStop(devices);
        } else {
            // Before Lollipop, stopping is handled by stopBleScan.
            stopBleScan();
        }
    }

    /**
     * 连接设备
     */
    public void connectDevice(BluetoothDevice device, boolean isAutoConnect, ConnectDeviceCallback callback) {
        // device must be non-null, since its address is read before any check.
        Log.d(TAG, String.format("Connect device %s", device.getAddress()));
        if (mContext == null) {
            // The failure is reported on the caller's thread, before anything is posted.
            callback.connectFail(new Throwable("Context can not be null !!!"));
            return;
        }
        // 在主线程启动 GATT 连接
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BleClientService.getInstance().init(mContext, isAutoConnect, device, callback); // 初始化
            }
        });
    }

    /**
     * 服务发现
     */
    public void discoverServices(BleServicesCallback callback) {
        Log.d(TAG, "Discovering service...");
        BleClientService.getInstance().discoverServices(callback);
    }

    // MARK:---> Characteristic的读写订阅
    /**
     * 读写特征, 通知订阅
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleReadCharacteristicCallback callback) {
        Log.d(TAG, "Reading characteristic...");
        // The read is passed on only if BleClientService reports the characteristic as readable;
        // otherwise the callback fails right away.
        if (BleClientService.getInstance().isCharacteristicReadable(characteristic)) {
            BleClientService.getInstance().readCharacteristic(characteristic, callback);
        } else {
            callback.readCharacteristicFail(new Throwable("Characteristic is not readable"));
        }
    }

    public void writeCharacteristic(byte[] data, final BluetoothGattCharacteristic characteristic, BleCharacteristicCallback.BleWriteCharacteristicCallback callback) {
        // characteristic is dereferenced for logging, so it must be non-null.
        Log.d(TAG, String.format("Writing characteristic %s, with values: [%s]", characteristic.getUuid().toString(), BleDataUtils.bytesToHex(data)));
        if (BleClientService.getInstance().isCharacteristicWritable(characteristic)) {
            BleClientService.getInstance().writeCharacteristic(data, characteristic, callback);
        } else {
            callback.writeCharacteristicFail(new Throwable("Characteristic is not writable"));
        }
    }

    // 通过UUID查找特征来写入特征值
    public void writeCharacteristicByUUID(byte[] data, UUID uuid, BleCharacteristicCallback.BleWriteCharacteristicCallback callback) {
        Log.d(TAG, String.format("Writing characteristic %s, with values: [%s]", uuid.toString(), BleDataUtils.bytesToHex(data)));
        // A UUID with no matching characteristic in BleClientService gives null, which is reported
        // as a write failure.
        BluetoothGattCharacteristic characteristic = BleClientService.getInstance().getCharacteristicByUuid(uuid);
        if (characteristic == null) {
            callback.writeCharacteristicFail(new Throwable("Characteristic can not be null"));
            return;
        }
        if (BleClientService.getInstance().isCharacteristicWritable(characteristic)) {
            BleClientService.getInstance().writeCharacteristic(data, characteristic, callback);
        } else {
            callback.writeCharacteristicFail(new Throwable("Characteristic is not writable"));
        }
    }

    // send multiple packets to the device
    public void writeListDataCharacteristicByUUID(List<byte[]> data, UUID uuid, BleCharacteristicCallback.BleWriteCharacteristicCallback callback) {
        BluetoothGattCharacteristic characteristic = BleClientService.getInstance().getCharacteristicByUuid(uuid);
        if (characteristic == null) {
            callback.writeCharacteristicFail(new Throwable("Characteristic can not be null"));
            return;
        }
        if (BleClientService.getInstance().isCharacteristicWritable(characteristic)) {
            // The whole packet list is passed on in one call, so BleClientService decides how the
            // packets are sent in order.
            BleClientService.getInstance().writeListDataCharacteristic(data, characteristic, callback);
        } else {
            callback.writeCharacteristicFail(new Throwable("Characteristic is not writable"));
        }
    }

    /**
     * Register to something changes for a given characteristic.
     */
    public void setCharsNotification(BluetoothGattCharacteristic characteristic, Boolean enable, BleCharacteristicCallback.BleNotificationCharacteristicCallback callback) {
        // Subscribing or unsubscribing is passed on only if BleClientService reports the
        // characteristic as notifiable.
        if (BleClientService.getInstance().isCharacteristicNotifiable(characteristic)) {
            BleClientService.getInstance().setCharacteristicNotification(characteristic, enable, callback);
        } else {
            callback.setCharsNotificationFail(new Throwable("Characteristic is not notifiable"));
        }
    }


    // 监听Characteristic的变化监听, 当收到响应值的时候会进行数据的回调
    public void setCharacteristicListener(BleCharacteristicCallback.BleCharacteristicChangeCallback callback) {
        BleClientService.getInstance().setCharacteristicChangeListener(callback);
    }

    // 获取服务特征
    public BluetoothGattCharacteristic getCharacteristicByUuid(UUID uuid) {
        return BleClientService.getInstance().getCharacteristicByUuid(uuid);
    }

    // 服务查询
    public BluetoothGattService getServiceByUUID(UUID uuid) {
        return BleClientService.getInstance().getServiceByUUID(uuid);
    }

    public void closeGattConnect() {
        // 释放蓝牙连接
        Log.d(TAG, "Closing device GATT connection...");
        BleClientService.getInstance().disconnectGatt();
        // The GATT_SERVER query is used only to log the devices that still appear connected after
        // the disconnect.
        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        for (BluetoothDevice device : devices) {
            Log.w(TAG, String.format("still connected device: %s", device.getAddress()));
        }
    }

    @Override
    public void onStateSwitch(int state) {
        // Reports are ignored until enableBlueTooth or disableBluetooth stores a callback, and the
        // TURNING_ON and TURNING_OFF states are ignored.
        if (mBleStateSwitchCallback == null) return;
        if (state == BluetoothAdapter.STATE_ON) {
            mBleStateSwitchCallback.onStateChange(true);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            mBleStateSwitchCallback.onStateChange(false);
        }
    }

    private void stopBleScan() {
        Log.d(TAG, "Stoping BLE scan...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner.stopScan(bleScanCallback);
        } else {
            // This stops legacy scans started with this class as the listener, whether they were
            // filtered or unfiltered.
            mBluetoothAdapter.stopLeScan(this);
        }

        // The flag is cleared and onScanStop is called without first checking that a scan was
        // running.
        isScaning = false;

        if (mScanCallback == null) return;
        mScanCallback.onScanStop(devices);
    }

    // 静态内部类，负责单例的实现
    private static class BleManagerHolder {
        /**
         * The lint warning is suppressed because the static singleton keeps a Context reference
         * from init.
         */
        @SuppressLint("StaticFieldLeak")
        private static final BleManager BLE_MANAGER = new BleManager();
    }
}
