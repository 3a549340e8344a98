/*
 * Bridges a Flutter method channel to Bluetooth LE scanning, connecting, sending and GBK text
 * conversion, plus opening location settings and writing a data file. register installs one
 * handler that dispatches each call by method name. A scan call keeps its Result in scanResult,
 * and that Result is answered only through scanError; the devices found go to BleDeviceManager. A
 * connect call passes its Result down connectDevice, discoverService and startListener, where
 * either the first failing step or the notification setup answers it. The notification
 * subscription is held in connectCompositeDisposable, which connectDevice recreates and
 * disconnectDevice disposes and sets to null.
 */
package io.flutter.plugins

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.support.v4.content.ContextCompat
import com.zenlerex.baselibrary.rxbus.RxBus
import com.zenlerex.baselibrary.rxbus.RxEvent
import com.zenlerex.baselibrary.utils.LogUtil
import com.zenlerex.bleaircleaner.event.DeviceEvent
import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import com.zenlerex.bleaircleaner.module.BluetoothModule
import com.zenlerex.bleaircleaner.permission.OnPermissionCallback
import com.zenlerex.bleaircleaner.permission.PermissionHelp
import com.zenlerex.library.bluetooth.BleManager
import com.zenlerex.library.bluetooth.callback.BaseConfigCallback
import com.zenlerex.library.bluetooth.receiver.BluetoothReceiver
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.TimeoutException
import kotlin.jvm.JvmStatic

/**
 * desc: flutter plugin for blueTooth
 */

object BluetoothPlugin {

    /**
     * One module instance serves every Rx stream here (scan, send, connect, discovery,
     * notifications), so all of them go through the same underlying BLE layer.
     */
    private val bluetoothModule = BluetoothModule()
    /**
     * The Dart side must create its MethodChannel with exactly this name, or no calls reach the
     * handler.
     */
    private const val ChannelName = "com.zenlerex.flutterPlugin/BluetoothPlugin"
    /**
     * Holds the characteristic-notification subscription added in startListener; it is null after
     * disconnectDevice until the next connectDevice call replaces it, and addDisposable does
     * nothing while it is null.
     */
    private var connectCompositeDisposable: CompositeDisposable? = CompositeDisposable()

    /**
     * Pending Result of the latest startScanDevice call; scanError answers it once and clears it,
     * so at most one reply is sent per stored scan.
     */
    private var scanResult: MethodChannel.Result? = null

    /**
     * Lets Java callers invoke BluetoothPlugin.register directly, without going through INSTANCE.
     */
    @JvmStatic
    fun register(context: Context, messenger: BinaryMessenger) {
        val channel = MethodChannel(messenger, ChannelName)

        // Method names with no branch fall into the empty else, so their Result is never answered.
        channel.setMethodCallHandler { call, result ->
            when (call?.method) {
                "openPositioning" -> {
                    // Opens the system location-source settings screen and reports success at
                    // once, without waiting for the user to change anything.
                    context.startActivity(Intent().apply {
                        action = "android.settings.LOCATION_SOURCE_SETTINGS"
                    })
                    result.success(true)
                }
                "connectDevice" -> {
                    // A fresh composite is needed because disconnectDevice disposes the old one
                    // and sets it to null, and a disposed composite would immediately dispose
                    // anything added to it.
                    connectCompositeDisposable = CompositeDisposable()
                    val identifier = call.argument<String>("identifier")!!
                    // The device must be one that BleDeviceManager already holds, which scanDevice
                    // fills; a missing identifier or an unknown device throws here before any
                    // connect work starts.
                    val bluetoothDevice = BleDeviceManager.getDeviceByIdentifier(identifier)!!
                    // The characteristic UUID that startListener later looks up; malformed text
                    // makes UUID.fromString throw IllegalArgumentException.
                    val uuid = UUID.fromString(call.argument<String>("uuid")!!)

                    connectDevice(uuid, bluetoothDevice, result)
                }
                "disconnectDevice" -> {

                    disconnectDevice()
                    // Acknowledged immediately after closing GATT and disposing; the close itself
                    // is not checked.
                    result.success("disconnect device success")
                }
                "startScanDevice" -> {
                    LogUtil.d("start scan device")

                    val uuids = call.argument<List<String>>("uuid")!!
                    // Forwarded unchanged to scanBluetoothDeviceByUuid, so its unit is whatever
                    // that method expects.
                    val timeOut = call.argument<Int>("timeOut")!!

                    // While a scan runs, this call gets the "app is Scanning" error and the pending
                    // scan result stays stored. A scan call is otherwise only answered through
                    // scanError; the devices it finds go to BleDeviceManager.
                    if (BleManager.getInstance().isScaning) {
                        result.error("400001", "app is Scanning", null)
                        return@setMethodCallHandler
                    }
                    // Stored before the permission and Bluetooth steps so that their asynchronous
                    // failures can still answer through scanError.
                    scanResult = result


                    // Runtime permissions began with API 23; older systems go straight to
                    // openBluetooth.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            PermissionHelp.getInstance().requestPermission(context, object : OnPermissionCallback {
                                override fun onSuccess(vararg permissions: String) {
                                    LogUtil.d("requir  permission onSuccess")
                                    // result is passed along for the scan chain, but scan replies
                                    // still go through scanResult.
                                    openBluetooth(context, result, uuids, timeOut)

                                }

                                override fun onFail(vararg permissions: String) {

                                    LogUtil.d("require permission onFail" + permissions.toString())
                                    // BLUETOOTH is checked before fine location; if both are
                                    // granted at this point, neither branch runs and the stored
                                    // scan Result stays unanswered.
                                    if (ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.BLUETOOTH
                                        ) != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        scanError("400002", "require bluetooth permission")
                                    } else if (ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                        ) != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        scanError("400005", "require position permission")
                                    }
                                }

                            }, Manifest.permission.ACCESS_FINE_LOCATION)
                        } else {
                            LogUtil.d("require permission pass")
                            openBluetooth(context, result, uuids, timeOut)
                        }

                    } else {
                        LogUtil.d("system lower than M")
                        openBluetooth(context, result, uuids, timeOut)
                    }
                }
                "stopScanDevice" -> {
                    LogUtil.d("stop scan device")
                    // Stops scanning, then answers the pending scan call with error 400006 before
                    // this stop call is answered with success, so two separate Results get
                    // replies.
                    bluetoothScanFinish()
                    scanError("400006", "scan time out")
                    result.success("stop scan device success")
                }
                "sendData" -> {
                    // Missing arguments (from !!) and malformed UUID strings both land in the
                    // catch and are reported as 400021.
                    try {
                        val uuidString = call.argument<String>("uuid")!!
                        val data = call.argument<ByteArray>("data")!!
                        // An empty payload is rejected with 400020 before any Bluetooth work is
                        // done.
                        if (data.isEmpty()) {
                            result.error("400020", "convert data error", null)
                            return@setMethodCallHandler
                        } else {
                            val uuid = UUID.fromString(uuidString)
                            // sendData answers result asynchronously from its Rx callbacks.
                            sendData(data, uuid, result)
                        }
                    } catch (e: Exception) {
                        result.error("400021", "convert data error: ${e.message}", null)
                    }

                }
                "GBKToString" -> {
                    val data = call.argument<ByteArray>("data")!!
                    result.success(String(data, Charset.forName("GBK")))
                }

                "stringToGbk" -> {
                    val content = call.argument<String>("content")!!
                    // GBK uses one byte per ASCII character and two per Chinese character, so "a中"
                    // becomes three bytes.
                    result.success(content.toByteArray(Charset.forName("GBK")))
                }

                "buildJsonData" -> {
                    val data = call.argument<String>("data")!!

                    // A fixed file name in the external storage root; FileOutputStream opened
                    // without append truncates the file, so each call replaces its content.
                    val file = File(Environment.getExternalStorageDirectory().absolutePath, "clay_pot_data.cpd")
                    FileOutputStream(file).apply {
                        // Kotlin's toByteArray() with no argument encodes UTF-8, unlike the GBK
                        // branches above.
                        write(data.toByteArray())
                        close()
                    }

                    result.success("write data success")
                }

                else -> {
                }
            }

        }
    }

    private val array = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Assigned only when openBluetooth finds the adapter off, hence the isInitialized check before
     * it is used.
     */
    lateinit var bluetoothReceiver: BluetoothReceiver

    /**
     * Scans right away if the adapter is enabled; otherwise it registers a receiver first and then
     * asks BleManager to enable Bluetooth, so the STATE_ON switch that starts the scan is not
     * missed.
     */
    fun openBluetooth(context: Context, result: MethodChannel.Result, uuid: List<String>, timeOut: Int) {
        val bleManager = BleManager.getInstance()
        if (!bleManager.isEnableBlueTooth) {
            bluetoothReceiver = BluetoothReceiver(context, object : BaseConfigCallback {
                // Intermediate states such as STATE_TURNING_ON fail the check, so only the switch
                // to STATE_ON starts a scan.
                override fun onStateSwitch(state: Int) {
                    //蓝牙打开完成后调用扫描设备
                    if (state == BluetoothAdapter.STATE_ON) {
                        scanDevice(context, result, uuid, timeOut)
                        if (this@BluetoothPlugin::bluetoothReceiver.isInitialized)
                            // After the scan starts, the receiver's callback is set to null.
                            bluetoothReceiver.setmBaseConfigCallback(context, null)
                    }
                }
            })
            BleManager.getInstance().enableBlueTooth(null)
        } else {
            scanDevice(context, result, uuid, timeOut)
        }
    }

    /**
     * The check runs only above API 23 (23 itself skips it) and casts context to Activity, which
     * throws ClassCastException for other contexts; a denial stops scanning and answers 400003.
     */
    fun requireLocationPermission(context: Context, result: MethodChannel.Result, uuid: List<String>, timeOut: Int) {
        if (Build.VERSION.SDK_INT > 23) {
            if (PermissionHelp.getInstance()
                    .checkPermission(context as Activity, Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                scanDevice(context, result, uuid, timeOut)
            } else {
                PermissionHelp.getInstance()
                    .requestPermission(context, object : OnPermissionCallback {
                        override fun onSuccess(vararg permissions: String) {
                            scanDevice(context, result, uuid, timeOut)
                        }

                        override fun onFail(vararg permissions: String) {
                            bluetoothScanFinish()
                            scanError("400003", "require location permission")
                        }
                    }, Manifest.permission.ACCESS_FINE_LOCATION)
            }
        } else {
            scanDevice(context, result, uuid, timeOut)
        }
    }

    //扫描错误
    fun scanError(code: String, message: String) {
        // The null check makes repeated calls harmless: after stopScanDevice has answered, a later
        // timeout error from the scan stream sends nothing.
        if (scanResult != null) {
            scanResult?.error(code, message, null)
            scanResult = null
        }
    }

    fun scanDevice(context: Context, result: MethodChannel.Result, uuid: List<String>, timeOut: Int) {
        // The device list is cleared before each scan, so devices found earlier can no longer be
        // looked up by connectDevice.
        BleDeviceManager.clearDevices()

        // Every string is parsed before subscribing, so one malformed UUID throws and no scan
        // starts.
        val uuidArray = Array(uuid.size, { UUID.fromString(uuid[it]) })
        // The scan runs on the io scheduler, and its callbacks are delivered on the main thread,
        // where Flutter requires Results to be answered.
        bluetoothModule.scanBluetoothDeviceByUuid(timeOut, uuidArray)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BluetoothDevice> {
                lateinit var d: Disposable
                override fun onSubscribe(d: Disposable) {
                    this.d = d
                    LogUtil.d("start scanning")

                }

                override fun onNext(bluetoothDevice: BluetoothDevice) {
                    BleDeviceManager.insertDevice(bluetoothDevice)
                }

                override fun onError(e: Throwable) {
                    // A TimeoutException from the scan stream maps to 400006, the same code
                    // stopScanDevice uses; any other error maps to 400007 with its message.
                    if (e is TimeoutException) {
                        scanError("400006", "scan time out")
                    } else {
                        scanError("400007", "scan error${e.message}")
                    }
                    bluetoothScanFinish()
                }

                // Completion stops scanning but does not answer scanResult; it stays stored until
                // scanError or the next startScanDevice replaces it.
                override fun onComplete() {
                    bluetoothScanFinish()
                    d.dispose()
                }
            })
    }

    fun bluetoothScanFinish() {
        // Besides stopping the scan, this clears the isScaning state that startScanDevice checks
        // before refusing a new scan.
        BleManager.getInstance().disableScanDevice()
    }

    /**
     * 发送数据到指定特征
     *
     * @param data
     * @param uuid
     */
    private fun sendData(data: ByteArray, uuid: UUID, result: MethodChannel.Result) {
        //蓝牙模块发送数据
        bluetoothModule.sendDataByUUID(10, data, uuid)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                // The connect chain starts here: the Result is answered with success from onNext
                // or with 400005 from onError.
                lateinit var d: Disposable

                override fun onSubscribe(d: Disposable) {
                    this.d = d
                }

                override fun onNext(s: String) {
                    result.success("send data success")
                }


                override fun onError(e: Throwable) {
                    result.error("400005", "send data error", null)
                }

                override fun onComplete() {
                    d.dispose()
                }
            })
    }

    /**
     * 连接设备
     *
     * @param device
     * @param result
     */
    fun connectDevice(uuid: UUID, device: BluetoothDevice, result: MethodChannel.Result) {
        //蓝牙模块连接设备
        bluetoothModule.connectDevice(30, device, false)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BluetoothGatt> {
                // onSubscribe posts the start-connect event before the connection exists; onNext
                // posts the success event and continues to discoverService with the same Result.
                lateinit var d: Disposable

                override fun onSubscribe(d: Disposable) {
                    this.d = d

                    RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_DEVICE_START_CONNECT))
                }

                override fun onNext(bluetoothGatt: BluetoothGatt) {
                    RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_DEVICE_CONNECT_SUCCESS))
                    // Connected: the connect result is handed down the chain, so this call answers
                    // only on connect error.
                    discoverService(uuid, result)
                }

                override fun onError(e: Throwable) {
                    // A connect failure is the only point where connectDevice itself answers the
                    // Result.
                    result.error("400010", "connect error${e.message}", null)
                }

                override fun onComplete() {
                    d.dispose()
                }
            })
    }

    /**
     * 发现服务
     * 业务逻辑 连接成功后，如果需要做设备通信，就需执行此方法
     * 该设备成功连接状态下，初始化设备，进行设备通信，获取指定特征串
     */
    fun discoverService(uuid: UUID, result: MethodChannel.Result) {
        // onNext only posts the discovery event; startListener runs from onComplete, so a stream
        // that emits but never completes leaves the connect Result unanswered, and an error
        // answers 400011.
        bluetoothModule.discoverServices(30)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<List<BluetoothGattService>> {
                lateinit var d: Disposable

                override fun onSubscribe(d: Disposable) {
                    this.d = d

                }

                override fun onNext(bluetoothGattServices: List<BluetoothGattService>) {
                    //蓝牙服务发现成功
                    RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_DISCOVER_SERVICE_SUCCESS))
                }

                override fun onError(e: Throwable) {
                    result.error("400011", "discover device service fail${e.message}", null)
                }

                override fun onComplete() {
                    startListener(uuid, result)
                    d.dispose()
                }
            })
    }

    /**
     * The characteristic is looked up among the services just discovered; null answers 400012.
     * When notification setup succeeds, "connect successful" is the reply to the original
     * connectDevice call, and a failure answers 400013.
     */
    fun startListener(uuid: UUID, result: MethodChannel.Result) {
        val characteristic = BleManager.getInstance().getCharacteristicByUuid(uuid)

        if (characteristic == null) {
            result.error("400012", "getCharacteristicByUuid fail", null)
            return
        }

        val disposable = bluetoothModule.setUpCharacteristicNotification(characteristic, true)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { result.success("connect successful");RxBus.getDefault().post(RxEvent.createEnumEvent(DeviceEvent.ON_SETUP_CHARACTERISTIC_SUCCESS)) }, Consumer { result.error("400013", "set up characteristic notification fail", null)})
        // Collecting the subscription lets disconnectDevice cancel the notification setup.
        addDisposable(disposable)
        // The listener starts right after subscribing, without waiting for the notification setup
        // to finish.
        bluetoothModule.startCharacteristicListener(arrayOf(uuid))
    }

    /**
     * Closes GATT first and then disposes the notification subscription, leaving the composite
     * null until the next connectDevice call.
     */
    fun disconnectDevice() {
        BleManager.getInstance().closeGattConnect()
        disposeConnectDispoable()
    }

    fun addDisposable(s: Disposable) {
        // The safe call silently drops the disposable when the composite is null, that is, between
        // a disconnectDevice call and the next connectDevice call.
        connectCompositeDisposable?.add(s)
    }

    fun disposeConnectDispoable() {
        // Disposing cancels every collected subscription; setting the field to null makes later
        // addDisposable calls do nothing until connectDevice creates a new composite.
        connectCompositeDisposable?.dispose()
        connectCompositeDisposable = null
    }
}
