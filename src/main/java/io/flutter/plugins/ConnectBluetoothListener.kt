/*
 * Streams the BLE connection progress of one device to Flutter over an EventChannel. When Flutter
 * starts listening, onListen reads the device identifier and UUID from the arguments. It then
 * subscribes to RxBus enum events and turns each one into a success map or an error on the sink.
 * onCancel disposes the subscriptions gathered in compositeDisposable, so it relies on onListen
 * having run first.
 */
package io.flutter.plugins

import android.app.Activity
import android.bluetooth.BluetoothDevice
import com.zenlerex.baselibrary.rxbus.RxBus
import com.zenlerex.baselibrary.rxbus.RxEvent
import com.zenlerex.baselibrary.utils.LogUtil
import com.zenlerex.bleaircleaner.bean.FlutterMessage
import com.zenlerex.bleaircleaner.event.DeviceEvent
import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import com.zenlerex.library.bluetooth.BleManager
import com.zenlerex.library.bluetooth.event.BleEvent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.PluginRegistry
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.UUID

class ConnectBluetoothListener(private val activity: Activity) : EventChannel.StreamHandler {
    /**
     * These are all assigned in onListen and are not usable before the first listen call.
     */
    private lateinit var eventSink: EventChannel.EventSink
    private lateinit var identifier: String
    private lateinit var device: BluetoothDevice
    private lateinit var uuid: UUID
    private lateinit var compositeDisposable: CompositeDisposable

    companion object {
        private const val ChannelName = "com.zenlerex.flutterListener/ConnectBluetoothPlugin"
        val chanelName: String
            get() = ChannelName
        /**
         * The channel is shared by the companion, so each registerWith call replaces it with a new
         * channel and a new handler.
         */
        private lateinit var channel: EventChannel

        fun registerWith(registrar: PluginRegistry.Registrar) {
            val messenger: BinaryMessenger = registrar.messenger()
            channel = EventChannel(messenger, ChannelName)
            channel.setStreamHandler(ConnectBluetoothListener(registrar.activity()))
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.eventSink = events
        // The cast throws if Flutter passes null or a non-map argument.
        val param = arguments as Map<*, *>
        // A fresh container is made on each listen, because the one disposed by an earlier
        // onCancel would dispose anything added to it.
        compositeDisposable = CompositeDisposable()
        identifier = param["identifier"].toString()
        println("identifier：$identifier")
        // Throws here if the identifier does not match a device that BleDeviceManager knows.
        device = BleDeviceManager.getDeviceByIdentifier(identifier)!!
        // UUID.fromString throws IllegalArgumentException for a malformed string.
        uuid = UUID.fromString(param["uuid"].toString())
        val disposable = RxBus.getDefault()
            .toFlowableUI(RxEvent.EnumEvent::class.java)
            .subscribe { event ->
                when (event.type) {
                    BleEvent.ON_DEVICE_OFFLINE -> {
                        // Offline events for other devices are ignored; only a matching identifier
                        // reports error code "100" and closes the shared GATT connection.
                        if (event.data == identifier) {
                            eventSink.error("100", "device offline", null)
                            // 关闭蓝牙连接接口
                            BleManager.getInstance()
                                .closeGattConnect()
                        }
                    }
                    DeviceEvent.ON_DEVICE_START_CONNECT -> {
                        // The success codes run from 200005 to 200009 through start connect,
                        // connected, services discovered, notification set up and data received.
                        val message = FlutterMessage(200005, "start connect success")
                        eventSink.success(message.toHashMap())
                    }
                    DeviceEvent.ON_DEVICE_CONNECT_SUCCESS -> {
                        val message = FlutterMessage(200006, "connect device success")
                        eventSink.success(message.toHashMap())
                    }
                    DeviceEvent.ON_DISCOVER_SERVICE_SUCCESS -> {
                        val message = FlutterMessage(200007, "discover device service success")
                        eventSink.success(message.toHashMap())
                    }
                    DeviceEvent.ON_SETUP_CHARACTERISTIC_SUCCESS -> {
                        val message = FlutterMessage(200008, "set up characteristic notification")
                        eventSink.success(message.toHashMap())
                    }
                    DeviceEvent.ON_DEVICE_DATA_CHANGE -> {
                        // For data-change events, the payload is expected to be the raw bytes, and
                        // it is passed to Flutter unchanged.
                        val data = event.data as ByteArray
                        val message = FlutterMessage(200009, data)
                        eventSink.success(message.toHashMap())
                    }
                }
            }
        addDisposable(disposable)
    }

    override fun onCancel(arguments: Any?) {
        LogUtil.d("on connect device cancel")
        // Throws UninitializedPropertyAccessException if onListen never ran on this instance.
        compositeDisposable.dispose()
    }

    /**
     * This must only be called after onListen has created compositeDisposable.
     */
    fun addDisposable(s: Disposable) {
        compositeDisposable.add(s)
    }

}
