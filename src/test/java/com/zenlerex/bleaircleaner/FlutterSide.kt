package com.zenlerex.bleaircleaner

import android.bluetooth.BluetoothAdapter
import com.zenlerex.bleaircleaner.device.AirCleanerDevice
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.UUID

const val BLUETOOTH = "com.zenlerex.flutterPlugin/BluetoothPlugin"
const val SCAN = "com.zenlerex.flutterListener/ScanBluetoothPlugin"
const val CONNECT = "com.zenlerex.flutterListener/ConnectBluetoothPlugin"
const val ADDRESS = "AA:BB:CC:DD:EE:01"
val SERVICE: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
val CHARACTERISTIC: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.invoke(channel: String, method: String, arguments: Any? = null) =
    Received(method).also { flutterView.invokeMethod(channel, method, arguments, it) }

fun MainActivity.listen(channel: String, arguments: Any? = null) =
    Received(channel).also { flutterView.listen(channel, arguments, it) }

fun airCleaner(): AirCleanerDevice {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    return AirCleanerDevice(adapter, ADDRESS, "AirCleaner", SERVICE, CHARACTERISTIC)
}

fun codes(events: Received) = events.values.map { (it as? Map<*, *>)?.get("code") ?: it }
