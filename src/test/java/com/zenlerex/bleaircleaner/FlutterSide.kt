/*
 * Shared helpers for the Robolectric tests: channel names, the test device's address and UUIDs,
 * starting MainActivity, and playing the Flutter side through its FlutterView messenger with a
 * Received that collects the replies, plus placing the air cleaner near an enabled adapter.
 */
package com.zenlerex.bleaircleaner

import com.zenlerex.bleaircleaner.device.AirCleanerDevice
import com.zenlerex.library.bluetooth.BleManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.UUID

const val BLUETOOTH = "com.zenlerex.flutterPlugin/BluetoothPlugin"
const val SCAN = "com.zenlerex.flutterListener/ScanBluetoothPlugin"
const val CONNECT = "com.zenlerex.flutterListener/ConnectBluetoothPlugin"
const val TOAST = "com.zenlerex.flutterPlugin/toastPlugin"
const val COUNTER = "com.zenlerex.flutterPlugin/counterPlugin"
const val ADDRESS = "AA:BB:CC:DD:EE:01"
val SERVICE: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
val CHARACTERISTIC: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Returns the Received so a test can read the reply, which may arrive only after the looper runs.
 */
fun MainActivity.invoke(channel: String, method: String, arguments: Any? = null) =
    Received(method).also { flutterView.invokeMethod(channel, method, arguments, it) }

fun MainActivity.listen(channel: String, arguments: Any? = null) =
    Received(channel).also { flutterView.listen(channel, arguments, it) }

/**
 * The air cleaner, near an adapter that is on. BleManager keeps the adapter of the JVM's first test;
 * getAdapter hands it this test's.
 */
fun airCleaner(): AirCleanerDevice {
    val adapter = BleManager.getInstance().adapter
    shadowOf(adapter).setEnabled(true)
    return AirCleanerDevice(adapter, ADDRESS, "AirCleaner", SERVICE, CHARACTERISTIC)
}

/**
 * Reduces each event to its "code" entry when it is a map, and otherwise keeps the event itself.
 */
fun codes(events: Received) = events.values.map { (it as? Map<*, *>)?.get("code") ?: it }

fun MainActivity.scanFor(timeOut: Int) =
    invoke(BLUETOOTH, "startScanDevice", mapOf("uuid" to listOf(SERVICE.toString()), "timeOut" to timeOut))

/**
 * The shadow of the scanner that BleManager uses; its activeScans show whether a scan is running.
 */
fun scanner() = shadowOf(BleManager.getInstance().adapter.bluetoothLeScanner)
