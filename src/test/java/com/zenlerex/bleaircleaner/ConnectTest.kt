package com.zenlerex.bleaircleaner

import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @Test
    fun connectDeviceReportsEachStepInOrder() {
        val activity = startApp()
        val device = airCleaner()
        BleDeviceManager.insertDevice(device.device)
        val target = mapOf("identifier" to ADDRESS, "uuid" to CHARACTERISTIC.toString())
        val events = activity.listen(CONNECT, target)

        val reply = activity.invoke(BLUETOOTH, "connectDevice", target)

        idleUntil { reply.values.isNotEmpty() && events.values.size >= 4 }
        assertEquals(listOf("connect successful"), reply.values)
        assertEquals(listOf(200005, 200006, 200007, 200008), codes(events))
    }
}
