package com.zenlerex.bleaircleaner

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import com.zenlerex.bleaircleaner.device.AirCleanerDevice
import com.zenlerex.bleaircleaner.module.BluetoothModule
import com.zenlerex.library.bluetooth.BleManager
import com.zenlerex.library.bluetooth.callback.BleCharacteristicCallback
import com.zenlerex.library.bluetooth.callback.BleScanCallback
import com.zenlerex.library.bluetooth.callback.BleServicesCallback
import com.zenlerex.library.bluetooth.callback.ConnectDeviceCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.bluetooth.BluetoothGattService

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    private val manager = BleManager.getInstance()
    /**
     * A fresh list for each test, because JUnit creates a new instance per test method.
     */
    private val answers = ArrayList<String>()

    /** Connects through BleManager and discovers the services, as the app's module does. */
    private fun connected(): AirCleanerDevice {
        val device = airCleaner()
        manager.connectDevice(device.device, false, object : ConnectDeviceCallback {
            override fun connectSuccess(gatt: BluetoothGatt) { answers.add("connected") }
            override fun connectFail(t: Throwable) { answers.add("connect failed") }
        })
        // Waits for the connect answer before discovering, so discovery runs on the connection
        // just made.
        idleUntil { answers.isNotEmpty() }
        manager.discoverServices(object : BleServicesCallback {
            override fun onServicesDiscovered(services: List<BluetoothGattService>) { answers.add("${services.size} service") }
            override fun onServicesDiscoverFail(t: Throwable) { answers.add("discover failed") }
        })
        return device
    }

    @Test
    fun packetListIsWrittenInOrderThenAnsweredOnce() {
        val device = connected()
        val packets = listOf(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3))
        manager.writeListDataCharacteristicByUUID(packets, CHARACTERISTIC, object : BleCharacteristicCallback.BleWriteCharacteristicCallback {
            override fun writeCharacteristicSuccess() { answers.add("written") }
            override fun writeCharacteristicFail(t: Throwable) { answers.add("write failed") }
        })
        // No looper run follows the write, so discovery and all three writes have already answered
        // by now; "written" appears once for the whole list, not once per packet.
        assertEquals(listOf("connected", "1 service", "written"), answers)
        assertEquals(listOf(1, 2, 3), device.received.map { it.single().toInt() })

        // The module keeps the list and writes only its first packet.
        BluetoothModule().sendListDataByUUID(10, listOf(byteArrayOf(4), byteArrayOf(5)), CHARACTERISTIC).subscribe({}, {})
        // The last write the device saw is 4, so 5 was never written after it.
        assertEquals(4, device.received.last().single().toInt())
    }

    @Test
    fun scanWithoutUuidFindsEachDeviceOnceThroughTheLegacyScan() {
        val device = airCleaner()
        manager.scanDevice(object : BleScanCallback {
            override fun onScanStart() { answers.add("started") }
            override fun onScanStop(devices: List<BluetoothDevice>) { answers.add("stopped ${devices.map { it.address }}") }
            override fun onFindDevice(found: BluetoothDevice) { answers.add(found.address) }
        })
        device.advertise()
        device.advertise()
        // Two advertisements report the address only once, because the scan keeps each device
        // once.
        assertEquals(listOf("started", ADDRESS), answers)

        manager.disableScanDevice()
        // Stopping reports every device found and removes the legacy callback from the adapter.
        assertEquals("stopped [$ADDRESS]", answers.last())
        assertEquals(emptySet<Any>(), shadowOf(manager.adapter).leScanCallbacks)
        assertFalse(manager.isScaning)
    }
}
