/*
 * Adapts the callback-based BleManager singleton to RxJava. Each scan, connect, service discovery,
 * write and notification-setup call is wrapped in Observable.create, so the BLE operation starts
 * only when someone subscribes, and its callbacks become onNext, onComplete or onError. Most
 * wrappers add timeout(time, SECONDS), which fails with TimeoutException when no item arrives in
 * time and disposes the emitter. A device must be connected before services are discovered, and
 * services discovered before characteristics are written. Notification values and decoded frames
 * are posted to RxBus rather than returned. List-transfer state lives in instance fields, so one
 * instance holds one list transfer at a time.
 */
package com.zenlerex.bleaircleaner.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zenlerex.baselibrary.rxbus.RxBus;
import com.zenlerex.baselibrary.rxbus.RxEvent;
import com.zenlerex.bleaircleaner.event.DeviceEvent;
import com.zenlerex.library.bluetooth.BleManager;
import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback;
import com.zenlerex.library.bluetooth.callback.BleScanCallback;
import com.zenlerex.library.bluetooth.callback.BleServicesCallback;
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothModule {

    /**
     * Set by sendListDataByUUID to the emitter of its latest subscription; each new subscription
     * replaces it.
     */
    private ObservableEmitter<String> emitter;

    /**
     * 扫描
     */
    public Observable<BluetoothDevice> scanBluetoothDevice(int time) {
        // Nothing runs until subscription, and each subscriber starts its own scan. The timeout
        // restarts on every found device: with time = 10, a scan that finds devices at 3 s and 8 s
        // and then stays quiet fails at 18 s, unless onScanStop completes it first.
        return Observable.create(new ObservableOnSubscribe<BluetoothDevice>() {
            @Override
            public void subscribe(final ObservableEmitter<BluetoothDevice> e) throws Exception {
                BleManager.getInstance().scanDevice(new BleScanCallback() {
                    @Override
                    public void onScanStart() {

                    }

                    @Override
                    public void onScanStop(List<BluetoothDevice> list) {
                        // The list of found devices is ignored here, because each device was
                        // already delivered through onNext.
                        e.onComplete();
                    }

                    @Override
                    public void onFindDevice(BluetoothDevice bluetoothDevice) {
                        e.onNext(bluetoothDevice);
                    }
                });

            }
        }).timeout(time, TimeUnit.SECONDS);

    }

    /**
     * 扫描
     */
    public Observable<BluetoothDevice> scanBluetoothDeviceByUuid(int time, UUID[] uuid) {
        // time == -1 selects the branch without a timeout, so the scan runs until BleManager
        // reports onScanStop; any other value is taken as seconds.
        if (time != -1) {
            return Observable.create(new ObservableOnSubscribe<BluetoothDevice>() {
                @Override
                public void subscribe(final ObservableEmitter<BluetoothDevice> e) throws Exception {
                    BleManager.getInstance().scanDeviceByUuids(uuid, new BleScanCallback() {
                        @Override
                        public void onScanStart() {

                        }

                        @Override
                        public void onScanStop(List<BluetoothDevice> list) {
                            e.onComplete();
                        }

                        @Override
                        public void onFindDevice(BluetoothDevice bluetoothDevice) {
                            e.onNext(bluetoothDevice);
                        }
                    });

                }
            }).timeout(time, TimeUnit.SECONDS);
        } else {
            return Observable.create(new ObservableOnSubscribe<BluetoothDevice>() {
                @Override
                public void subscribe(final ObservableEmitter<BluetoothDevice> e) throws Exception {
                    BleManager.getInstance().scanDeviceByUuids(uuid, new BleScanCallback() {
                        @Override
                        public void onScanStart() {
                        }

                        @Override
                        public void onScanStop(List<BluetoothDevice> list) {
                            e.onComplete();
                        }

                        @Override
                        public void onFindDevice(BluetoothDevice bluetoothDevice) {
                            e.onNext(bluetoothDevice);
                        }
                    });
                }
            });
        }

    }

    /**
     * 连接设备
     */
    public Observable<BluetoothGatt> connectDevice(int time, final BluetoothDevice bluetoothDevice, final Boolean isAutoConnect) {
        // A successful connection emits exactly one BluetoothGatt and completes; isAutoConnect is
        // passed unchanged to BleManager.
        return Observable.create(new ObservableOnSubscribe<BluetoothGatt>() {
            @Override
            public void subscribe(final ObservableEmitter<BluetoothGatt> e) throws Exception {
                BleManager.getInstance().connectDevice(bluetoothDevice, isAutoConnect, new ConnectDeviceCallback() {
                    @Override
                    public void connectSuccess(BluetoothGatt gatt) {
                        // After a timeout the emitter is disposed. This check stops a late result
                        // from reaching it; a late onError would otherwise go to RxJavaPlugins as
                        // an undeliverable error.
                        if (!e.isDisposed()) {
                            e.onNext(gatt);
                            e.onComplete();
                        }
                    }

                    @Override
                    public void connectFail(Throwable t) {
                        if (!e.isDisposed()) {
                            e.onError(t);
                        }
                    }
                });
            }
        }).timeout(time, TimeUnit.SECONDS);
    }

    /**
     * 发现服务
     */
    public Observable<List<BluetoothGattService>> discoverServices(int time) {
        // Discovery runs on the connection BleManager currently holds, so it needs an established
        // connection; the whole service list arrives as one item.
        return Observable.create(new ObservableOnSubscribe<List<BluetoothGattService>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<BluetoothGattService>> e) throws Exception {
                BleManager.getInstance().discoverServices(new BleServicesCallback() {
                    @Override
                    public void onServicesDiscovered(List<BluetoothGattService> list) {
                        e.onNext(list);
                        e.onComplete();
                    }

                    @Override
                    public void onServicesDiscoverFail(Throwable t) {
                        e.onError(t);
                    }
                });
            }
        }).timeout(time, TimeUnit.SECONDS);
    }

    /**
     * 发送数据
     */
    public Observable<String> sendData(int time, final byte[] bytes, final BluetoothGattCharacteristic characteristic) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                // Success emits the written characteristic's UUID as a string and completes; a
                // failure passes the library's Throwable on as onError.
                BleManager.getInstance().writeCharacteristic(bytes, characteristic, new BleCharacteristicCallback.BleWriteCharacteristicCallback() {
                    @Override
                    public void writeCharacteristicSuccess() {
                        e.onNext(characteristic.getUuid().toString());
                        e.onComplete();
                    }

                    @Override
                    public void writeCharacteristicFail(Throwable t) {
                        e.onError(t);

                    }
                });
            }
        }).timeout(time, TimeUnit.SECONDS);

    }


    /**
     * byte[] 发送数据通过UUID
     */
    public Observable<String> sendDataByUUID(int time, final byte[] bytes, final UUID uuid) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                // Unlike sendData, this leaves BleManager to find the characteristic from the
                // UUID; the emitted value is that UUID's string.
                BleManager.getInstance().writeCharacteristicByUUID(bytes, uuid, new BleCharacteristicCallback.BleWriteCharacteristicCallback() {
                    @Override
                    public void writeCharacteristicSuccess() {
                        e.onNext(uuid.toString());
                        e.onComplete();
                    }

                    @Override
                    public void writeCharacteristicFail(Throwable t) {
                        e.onError(t);

                    }
                });
            }
        }).timeout(time, TimeUnit.SECONDS);

    }

    /**
     * Packets of the current list transfer and the position within them; -1 means no transfer, as
     * set by clearData.
     */
    private List<byte[]> arrayBytes = new ArrayList<>();
    private int arrayIndex = -1;

    /**
     * 保存数据列表并发送第一包
     */
    public Observable<String> sendListDataByUUID(int time, final List<byte[]> bytes, final UUID uuid) {
        // These fields change when the method is called, not on subscription, so two calls before
        // subscribing leave only the second list stored.
        arrayBytes = bytes;
        arrayIndex = 0;
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                // Only packet 0 is written here, and its success callback emits nothing. The
                // emitter, list and index kept in fields carry the state for later packets, while
                // a failed write ends the stream with onError.
                emitter = e;
                // An empty list makes bytes.get(0) throw inside subscribe, and Observable.create
                // delivers that exception to the subscriber as onError.
                BleManager.getInstance().writeCharacteristicByUUID(bytes.get(0), uuid, new BleCharacteristicCallback.BleWriteCharacteristicCallback() {
                    @Override
                    public void writeCharacteristicSuccess() {

                    }

                    @Override
                    public void writeCharacteristicFail(Throwable t) {
                        e.onError(t);
                    }
                });
            }
        }).timeout(time, TimeUnit.SECONDS);

    }

    /**
     * 设置通知
     */
    public Observable<String> setUpCharacteristicNotification(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final boolean enable) {
        // This wrapper has no timeout, so it waits for BleManager's callback with no limit; enable
        // chooses between turning notifications on and off.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                BleManager.getInstance().setCharsNotification(bluetoothGattCharacteristic, enable, new BleCharacteristicCallback.BleNotificationCharacteristicCallback() {
                    @Override
                    public void setCharsNotificationSuccess() {
                        e.onNext(bluetoothGattCharacteristic.getUuid().toString());
                        e.onComplete();
                    }

                    @Override
                    public void setCharsNotificationFail(Throwable t) {
                        e.onError(t);
                    }
                });
            }
        });

    }

    /**
     * 监听通知返回
     */
    public void startCharacteristicListener(final UUID[] uuids) {
        // Registers a listener with BleManager instead of returning an Observable; changed values
        // are broadcast on RxBus as ON_DEVICE_DATA_CHANGE events carrying the raw characteristic
        // bytes.
        BleManager.getInstance().setCharacteristicListener(new BleCharacteristicCallback.BleCharacteristicChangeCallback() {
            @Override
            public void onCharacteristicChange(BluetoothGattCharacteristic characteristic) {
                // Each array entry equal to the changed UUID posts one event. A UUID listed twice
                // posts the same value twice, and a change on an unlisted UUID is dropped.
                for (UUID uuid : uuids) {
                    if (uuid.equals(characteristic.getUuid())) {
                        RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_DEVICE_DATA_CHANGE, characteristic.getValue()));
                    }
                }
            }

            @Override
            public void setListenerFail(Throwable t) {

            }
        });
    }


    private List<Byte> bufferByte = new ArrayList<>();
    private short bufferLength;
    private int dataIndex = -1;
    private List<byte[]> packets;

    private short addBufferLength;

    /**
     * 清空数据
     */
    public void clearData() {
        // Replaces the buffer and list-transfer fields with fresh values and sets arrayIndex back
        // to -1.
        bufferByte = new ArrayList<>();
        bufferLength = 0;
        addBufferLength = 0;
        arrayIndex = -1;
        arrayBytes = new ArrayList<>();
    }

    /**
     * 解析数据：第 3 字节为命令，去掉帧头和末尾校验后为数据
     */
    public void decodeData(byte[] data) {
        // Frames shorter than 4 bytes cannot hold the command byte, so they are dropped without
        // posting anything.
        if (data == null || data.length < 4) {
            return;
        }
        DataBean dataBean = new DataBean();
        dataBean.setIndex(data[3]);
        // A frame of 4 or 5 bytes has no payload between command and checksum, so data is null.
        // For the 7-byte frame FF 00 06 10 A1 A2 CS, index is 0x10 and data is A1 A2, the bytes
        // from index 4 up to length-2.
        if (data.length <= 5) {
            dataBean.setData(null);
        } else {
            dataBean.setData(Arrays.copyOfRange(data, 4, data.length - 1));
        }
        // The result reaches callers only through RxBus; the method returns nothing.
        RxBus.getDefault().post(dataBean);
    }
}
