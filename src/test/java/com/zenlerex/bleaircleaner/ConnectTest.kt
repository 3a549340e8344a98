/*
 * Connects to a simulated air cleaner through the bluetooth channel and follows what reaches the
 * connect listener. connect starts the app, makes the device the only one BleDeviceManager knows,
 * subscribes and invokes connectDevice, then waits for the reply and three steps. Tests then check
 * step codes, error codes and what a notification, a drop or a requested disconnect leaves behind.
 */
package com.zenlerex.bleaircleaner

import com.zenlerex.bleaircleaner.device.AirCleanerDevice
import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import com.zenlerex.library.bluetooth.BleManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    private lateinit var activity: MainActivity
    private lateinit var device: AirCleanerDevice
    /**
     * Everything the connect listener received, in arrival order.
     */
    private lateinit var steps: Received

    /** Finds the air cleaner as a scan would, listens to the connect channel and connects. */
    private fun connect(uuid: UUID = CHARACTERISTIC): Received {
        activity = startApp()
        device = airCleaner()
        // Cleared first so this device is the only one known.
        BleDeviceManager.clearDevices()
        BleDeviceManager.insertDevice(device.device)
        val target = mapOf("identifier" to ADDRESS, "uuid" to uuid.toString())
        steps = activity.listen(CONNECT, target)
        val reply = activity.invoke(BLUETOOTH, "connectDevice", target)
        // The fourth step may still be on its way; tests that need it wait again.
        idleUntil { reply.values.isNotEmpty() && steps.values.size >= 3 }
        return reply
    }

    /**
     * The shadow of the last gatt the device opened, that is, the one this connect made.
     */
    private fun gatt() = shadowOf(shadowOf(device.device).bluetoothGatts.last())

    @Test
    fun connectDeviceReportsEachStepInOrder() {
        assertEquals(listOf("connect successful"), connect().values)
        idleUntil { steps.values.size == 4 }
        assertEquals(listOf(200005, 200006, 200007, 200008), codes(steps))
    }

    @Test
    fun characteristicThatNoServiceHoldsAnswers400012() {
        // A UUID that no service holds as a characteristic turns the connect into error 400012
        // instead of success.
        assertEquals(listOf("error 400012"), connect(SERVICE).values)
    }

    @Test
    fun sendDataWritesTheBytesToTheDevice() {
        connect()
        val frame = byteArrayOf(0xFF.toByte(), 0x00, 0x05, 0x01, 0x02, 0x06)
        val sent = activity.invoke(BLUETOOTH, "sendData", mapOf("uuid" to CHARACTERISTIC.toString(), "data" to frame))
        idleUntil { sent.values.isNotEmpty() }
        assertEquals(listOf("send data success"), sent.values)
        // Exactly one write reached the device, carrying the frame unchanged.
        assertArrayEquals(frame, device.received.single())

        val empty = activity.invoke(BLUETOOTH, "sendData", mapOf("uuid" to CHARACTERISTIC.toString(), "data" to ByteArray(0)))
        val badUuid = activity.invoke(BLUETOOTH, "sendData", mapOf("uuid" to "filter", "data" to frame))
        // An empty payload and a string that is not a UUID each answer their own error code.
        assertEquals(listOf("error 400020"), empty.values)
        assertEquals(listOf("error 400021"), badUuid.values)
    }

    @Test
    fun notifiedPayloadThenDropReachTheConnectListener() {
        connect()
        idleUntil { steps.values.size == 4 }
        val payload = byteArrayOf(0xFF.toByte(), 0x00, 0x06, 0x02, 0x01, 0x01, 0x06)
        device.notifyPayload(payload)
        // The notification arrives as a fifth step, code 200009, with the raw bytes under content.
        idleUntil { steps.values.size == 5 }
        assertEquals(200009, codes(steps)[4])
        assertArrayEquals(payload, (steps.values[4] as Map<*, *>)["content"] as ByteArray)

        device.drop()
        // A drop nobody asked for reaches the listener as error 100 and leaves the gatt closed.
        idleUntil { steps.values.size == 6 }
        assertEquals("error 100", steps.values[5])
        assertTrue(gatt().isClosed)
    }

    @Test
    fun disconnectDeviceClosesTheConnectionWithoutOfflineEvent() {
        connect()
        idleUntil { steps.values.size == 4 }
        val reply = activity.invoke(BLUETOOTH, "disconnectDevice")
        idleUntil { true }
        assertEquals(listOf("disconnect device success"), reply.values)
        assertTrue(gatt().isClosed)
        // No fifth step: disconnectGatt clears mGatt before disconnecting, so no offline event is
        // posted.
        assertEquals(4, steps.values.size)
    }

    @Test
    fun failedConnectionAnswers400010() {
        activity = startApp()
        // airCleaner() runs for its setup, but the device connected is a second address that
        // nothing answers for.
        val silent = airCleaner().let { BleManager.getInstance().adapter.getRemoteDevice("AA:BB:CC:DD:EE:02") }
        BleDeviceManager.clearDevices()
        BleDeviceManager.insertDevice(silent)
        val reply = activity.invoke(BLUETOOTH, "connectDevice", mapOf("identifier" to silent.address, "uuid" to CHARACTERISTIC.toString()))
        idleUntil { shadowOf(silent).bluetoothGatts.isNotEmpty() }
        // A non-success status with newState 0, the disconnected state, fails the attempt, which
        // the channel answers as error 400010.
        shadowOf(silent).simulateGattConnectionChange(133, 0)
        idleUntil { reply.values.isNotEmpty() }
        assertEquals(listOf("error 400010"), reply.values)
    }
}
