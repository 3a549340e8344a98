/*
 * Checks the app's frame escaping and decoding, the password command frame, the module's posts of
 * parsed notifications on the RxBus, BleDeviceManager's device list and the Paper-backed key
 * store. The bus tests subscribe to the UI flowable first, then drive the code, then run the main
 * looper with idleUntil until the expected posts arrive, and dispose before asserting.
 */
package com.zenlerex.bleaircleaner

import android.bluetooth.BluetoothAdapter
import com.zenlerex.baselibrary.database.PaperDBImpl
import com.zenlerex.baselibrary.rxbus.RxBus
import com.zenlerex.baselibrary.rxbus.RxEvent
import com.zenlerex.bleaircleaner.event.DeviceEvent
import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import com.zenlerex.bleaircleaner.module.BluetoothModule
import com.zenlerex.bleaircleaner.module.DataBean
import com.zenlerex.bleaircleaner.utils.BleDataFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.zenlerex.bleaircleaner.module.DataUtils as ModuleDataUtils
import com.zenlerex.bleaircleaner.utils.DataUtils as UtilsDataUtils

@RunWith(RobolectricTestRunner::class)
class DataTest {

    /**
     * Lets bytes above 0x7F be written unsigned; toByte keeps the low eight bits, so 0xFF becomes
     * -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun framesEscapeAfterTheHeaderAndDecodeBack() {
        val payload = bytes(0x01, 0xFF, 0xFD)
        val frame = bytes(0xFF, 0x00, 0x07, 0x02, 0x01, 0xFD, 0x0F, 0xFD, 0x0D, 0x06)
        val unescaped = bytes(0xFF, 0x00, 0x07, 0x02, 0x01, 0xFF, 0xFD, 0x06)
        // Both DataUtils copies must give the same frame: the four leading bytes pass unchanged,
        // while the payload's FF becomes FD 0F and its FD becomes FD 0D, which makes a ten-byte
        // frame.
        assertArrayEquals(frame, ModuleDataUtils.byteArraysToData(payload, 2))
        assertArrayEquals(frame, UtilsDataUtils.byteArraysToData(payload, 2))
        // Decoding undoes only those escapes, leaving the header and the last byte, so eight bytes
        // come back.
        assertArrayEquals(unescaped, ModuleDataUtils.decodeBytes(frame))
        assertArrayEquals(unescaped, UtilsDataUtils.decodeBytes(frame))
    }

    @Test
    fun passwordIsPaddedToEightDigitsInACommandOneFrame() {
        // The type "validPassword" left-pads "123" with zeros to "00000123" and frames it with
        // command 1; a nine-digit password is framed unchanged, and any other type yields null.
        assertArrayEquals(UtilsDataUtils.byteArraysToData("00000123".toByteArray(), 1), BleDataFactory.convertData("validPassword", "123"))
        assertArrayEquals(UtilsDataUtils.byteArraysToData("123456789".toByteArray(), 1), BleDataFactory.convertData("validPassword", "123456789"))
        assertNull(BleDataFactory.convertData("other", "123"))
    }

    @Test
    fun decodeDataPostsIndexAndData() {
        val beans = ArrayList<DataBean>()
        val subscription = RxBus.getDefault().toFlowableUI(DataBean::class.java).subscribe { beans.add(it) }
        val module = BluetoothModule()
        // Byte 3 becomes the index and the bytes between it and the last byte become the data,
        // here C1 with D1 D2; the three-byte frame posts nothing, and the five-byte frame posts C2
        // with null data.
        module.decodeData(bytes(0xFF, 0x00, 0x06, 0xC1, 0xD1, 0xD2, 0x00))
        module.decodeData(bytes(0xFF, 0x00, 0x04))
        module.decodeData(bytes(0xFF, 0x00, 0x04, 0xC2, 0x00))
        idleUntil { beans.size == 2 }
        subscription.dispose()
        assertEquals(listOf(0xC1.toByte(), 0xC2.toByte()), beans.map { it.index })
        assertArrayEquals(bytes(0xD1, 0xD2), beans[0].data)
        assertNull(beans[1].data)
    }

    @Test
    fun deviceListKeepsEachAddressOnceAndPostsChanges() {
        var changes = 0
        val subscription = RxBus.getDefault().toFlowableUI(RxEvent.EnumEvent::class.java)
            .filter { it.type == DeviceEvent.ON_DEVICE_LIST_CHANGE }.subscribe { changes++ }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        BleDeviceManager.clearDevices()
        BleDeviceManager.insertDevice(adapter.getRemoteDevice(ADDRESS))
        BleDeviceManager.insertDevice(adapter.getRemoteDevice(ADDRESS))
        BleDeviceManager.insertDevice(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"))
        BleDeviceManager.removeDeviceByIdentifier(ADDRESS)
        // Stops only at exactly four change events from these five calls, so any extra posts
        // delivered in the same looper pass would make it time out.
        idleUntil { changes == 4 }
        subscription.dispose()
        assertEquals(listOf("AA:BB:CC:DD:EE:02"), BleDeviceManager.getBleDevices().map { it.address })
        assertNull(BleDeviceManager.getDeviceByIdentifier(ADDRESS))
    }

    @Test
    fun paperStoreKeepsValuesByKey() {
        val db = PaperDBImpl(RuntimeEnvironment.getApplication(), "test")
        db.set("speed", 3)
        db.set("mode", "auto")
        assertEquals(3, db.get<Int>("speed"))
        assertEquals("sleep", db.get("missing", "sleep"))
        // The keys come back in no set order, hence the set comparison.
        assertEquals(setOf("speed", "mode"), db.allKeys().toSet())
        db.remove("speed")
        assertFalse(db.contains("speed"))
        assertTrue(db.contains("mode"))
        db.clear()
        assertTrue(db.allKeys().isEmpty())
    }
}
