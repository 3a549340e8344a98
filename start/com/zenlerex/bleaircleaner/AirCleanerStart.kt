package com.zenlerex.bleaircleaner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import com.zenlerex.bleaircleaner.device.AirCleanerDevice
import com.zenlerex.bleaircleaner.utils.BleDataFactory
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The start: `mvn -B test -Pstart` runs the app under Robolectric (AirCleanerApplication from the
 * manifest, then MainActivity), then the README's example plays the Flutter app's part against the
 * air-cleaner stand-in, printing every reply and event as it comes.
 */
@RunWith(RobolectricTestRunner::class)
class AirCleanerStart {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("started ${app.javaClass.simpleName}, getContenxt() = ${AirCleanerApplication.getContenxt()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterView
        println("started ${activity.javaClass.simpleName}")

        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val service = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
        val characteristic = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        val device = AirCleanerDevice(adapter, "AA:BB:CC:DD:EE:01", "AirCleaner", service, characteristic)

        // The Flutter side: listen to the device lists, then scan for the air cleaner's service.
        val lists = Received("scan listener")
        messenger.listen("com.zenlerex.flutterListener/ScanBluetoothPlugin", null, lists)
        val scan = Received("startScanDevice")
        messenger.invokeMethod("com.zenlerex.flutterPlugin/BluetoothPlugin", "startScanDevice",
            mapOf("uuid" to listOf(service.toString()), "timeOut" to 10), scan)
        // The user grants the location permission that the app asks for.
        val request = shadowOf(activity).lastRequestedPermission
        println("permission asked: ${request.requestedPermissions.joinToString()}")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleUntil { shadowOf(adapter.bluetoothLeScanner).activeScans.isNotEmpty() }
        device.advertise()
        idleUntil { lists.values.any { (it as List<*>).isNotEmpty() } }

        // Connect to the device found, then send it a frame.
        val target = mapOf("identifier" to device.device.address, "uuid" to characteristic.toString())
        val steps = Received("connect listener")
        messenger.listen("com.zenlerex.flutterListener/ConnectBluetoothPlugin", target, steps)
        val connect = Received("connectDevice")
        messenger.invokeMethod("com.zenlerex.flutterPlugin/BluetoothPlugin", "connectDevice", target, connect)
        idleUntil { connect.values.isNotEmpty() && steps.values.size >= 4 }
        val send = Received("sendData")
        messenger.invokeMethod("com.zenlerex.flutterPlugin/BluetoothPlugin", "sendData",
            mapOf("uuid" to characteristic.toString(), "data" to BleDataFactory.convertData("validPassword", "123")), send)
        idleUntil { send.values.isNotEmpty() }
        println("device received: ${device.received.joinToString { show(it) }}")

        // The device notifies a payload.
        device.notifyPayload(byteArrayOf(0xFF.toByte(), 0x00, 0x06, 0x02, 0x01, 0x01, 0x06))
        idleUntil { steps.values.size >= 5 }
    }
}

/** The Flutter app's end of a method call or an event channel: keeps and prints what comes back. */
class Received(private val name: String) : MethodChannel.Result, EventChannel.EventSink {
    val values = ArrayList<Any?>()

    private fun add(value: Any?) {
        values.add(value)
        println("$name: ${show(value)}")
    }

    override fun success(result: Any?) = add(result)
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = add("error $errorCode")
    override fun notImplemented() = add("notImplemented")
    override fun endOfStream() = add("end")
}

fun show(value: Any?): String = when (value) {
    is ByteArray -> value.joinToString(" ") { "%02X".format(it) }
    is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
    is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
    else -> value.toString()
}

/** Runs the main looper until the condition holds, while the plugins work on Rx threads. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
