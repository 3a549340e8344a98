/*
 * Pushes the current list of scanned BLE devices to Flutter over an EventChannel. While a listener
 * is active, every ON_DEVICE_LIST_CHANGE event on RxBus sends the whole device list as
 * name/identifier maps. onCancel disposes the one subscription if it exists.
 */
package io.flutter.plugins

import android.app.Activity
import android.bluetooth.BluetoothDevice
import com.zenlerex.baselibrary.rxbus.RxBus
import com.zenlerex.baselibrary.rxbus.RxEvent
import com.zenlerex.baselibrary.utils.LogUtil
import com.zenlerex.bleaircleaner.event.DeviceEvent
import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.PluginRegistry
import io.reactivex.disposables.Disposable

class ScanBluetoothListener(private val activity: Activity) : EventChannel.StreamHandler {
    /**
     * This is internal so that ScanBluetoothListenerDisposeReference can read and write it.
     */
    internal lateinit var dispose: Disposable

    companion object {
        private const val ChannelName = "com.zenlerex.flutterListener/ScanBluetoothPlugin"
        val chanelName: String
            get() = ChannelName
        private lateinit var channel: EventChannel

        fun registerWith(registrar: PluginRegistry.Registrar) {
            val messenger: BinaryMessenger = registrar.messenger()
            channel = EventChannel(messenger, ChannelName)
            channel.setStreamHandler(ScanBluetoothListener(registrar.activity()))
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Each new listen replaces the stored subscription without disposing the previous one.
        dispose = RxBus.getDefault()
            .toFlowableUI(RxEvent.EnumEvent::class.java)
            .map(RxEvent.EnumEvent::type)
            .filter { eventType -> eventType == DeviceEvent.ON_DEVICE_LIST_CHANGE }
            .subscribe {
                // The devices are copied into a new ArrayList before mapping, so the mapping works
                // on a snapshot of the manager's list.
                val data: List<Map<String, String?>> = ArrayList<BluetoothDevice>(BleDeviceManager.getBleDevices())
                    .map {
                        HashMap<String, String?>()
                            .apply {
                                // The values are nullable because BluetoothDevice.name can be
                                // null, for example before a device name is known.
                                put("name", it.name)
                                put("identifier", it.address)
                            }
                    }
                events.success(data)
            }
    }

    override fun onCancel(arguments: Any?) {
        LogUtil.d("on scan device cancel")
        // The guard lets a cancel that comes before any listen, or a second cancel, pass without
        // throwing.
        if (this::dispose.isInitialized && !dispose.isDisposed) {
            dispose.dispose()
        }
    }

}
