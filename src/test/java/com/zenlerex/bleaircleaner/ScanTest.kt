/*
 * Runs scans through the Flutter channel with location already granted: found devices reaching the
 * scan listener, a second scan being refused, the filtered path forced on Lollipop, the timeout,
 * and a scan held until the adapter reports it is on. Every scan started is either stopped or
 * times out, so none stays active.
 */
package com.zenlerex.bleaircleaner

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import com.zenlerex.library.bluetooth.BleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @Before
    fun grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
    }

    @Test
    fun foundDevicesReachTheScanListenerUntilStopped() {
        val activity = startApp()
        val device = airCleaner()
        val lists = activity.listen(SCAN)
        val scan = activity.scanFor(10)
        // Advertising reaches only scans already registered, so the test waits for the scan to
        // become active first.
        idleUntil { scanner().activeScans.isNotEmpty() }
        device.advertise()
        device.advertise()
        idleUntil { lists.values.size == 2 }
        // The listener first gets an empty list, then one list with the device; the second
        // advertisement adds no third list.
        assertEquals(listOf(emptyList(), listOf(mapOf("name" to "AirCleaner", "identifier" to ADDRESS))), lists.values)

        assertEquals(listOf("stop scan device success"), activity.invoke(BLUETOOTH, "stopScanDevice").values)
        // Stopping by hand still ends the pending scan call with 400006.
        assertEquals(listOf("error 400006"), scan.values)
        assertTrue(scanner().activeScans.isEmpty())

        activity.flutterView.cancel(SCAN, null)
        BleDeviceManager.clearDevices()
        // A single looper pass with no wait: after the listener is cancelled, clearing the devices
        // must send it nothing.
        idleUntil { true }
        assertEquals(2, lists.values.size)
    }

    @Test
    fun secondScanWhileScanningAnswers400001() {
        val activity = startApp()
        airCleaner()
        val first = activity.scanFor(10)
        idleUntil { scanner().activeScans.isNotEmpty() }
        assertEquals(listOf("error 400001"), activity.scanFor(10).values)
        activity.invoke(BLUETOOTH, "stopScanDevice")
        assertEquals(listOf("error 400006"), first.values)
    }

    @Test
    fun filteredScanRunsOnLollipop() {
        val activity = startApp()
        airCleaner()
        val sdk = Build.VERSION.SDK_INT
        // Forces the SDK level to 22 for this call; the finally block restores it even if the
        // assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        try {
            val scan = activity.scanFor(10)
            // Stops on either outcome, so an error answer fails the assertion instead of timing
            // out.
            idleUntil { scanner().activeScans.isNotEmpty() || scan.values.isNotEmpty() }
            assertEquals(emptyList<Any>(), scan.values)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        activity.invoke(BLUETOOTH, "stopScanDevice")
    }

    @Test
    fun quietScanTimesOutWith400006() {
        val activity = startApp()
        airCleaner()
        // A timeout of 1 with no advertisement ends within idleUntil's five seconds, with 400006
        // and no scan left running.
        val scan = activity.scanFor(1)
        idleUntil { scan.values.isNotEmpty() }
        assertEquals(listOf("error 400006"), scan.values)
        assertTrue(scanner().activeScans.isEmpty())
    }

    @Test
    fun scanWaitsForTheAdapterToTurnOn() {
        val activity = startApp()
        val adapter = BleManager.getInstance().adapter
        activity.scanFor(10)
        // The call turns the adapter on at once, yet no scan starts until the STATE_ON broadcast
        // arrives.
        assertTrue(adapter.isEnabled)
        idleUntil { true }
        assertTrue(scanner().activeScans.isEmpty())
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idleUntil { scanner().activeScans.isNotEmpty() }
        activity.invoke(BLUETOOTH, "stopScanDevice")
    }
}
