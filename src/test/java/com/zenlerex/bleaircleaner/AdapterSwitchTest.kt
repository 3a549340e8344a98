/*
 * Drives BleManager's Bluetooth enable and disable through fake adapter state broadcasts and
 * records every answer.
 */
package com.zenlerex.bleaircleaner

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.zenlerex.library.bluetooth.BleManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Alone in its JVM: BleManager's receiver lives on the first Application that the app started with. */
@RunWith(RobolectricTestRunner::class)
class AdapterSwitchTest {

    @Test
    fun enableAndDisableAreAnsweredOnTheStateBroadcast() {
        val app = RuntimeEnvironment.getApplication()
        val manager = BleManager.getInstance()
        val states = ArrayList<Boolean>()
        // Sends one adapter state broadcast, then calls idleUntil before the next step.
        fun report(state: Int) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            idleUntil { true }
        }
        manager.enableBlueTooth { states.add(it) }
        // A turning state must answer nothing; only STATE_ON answers the enable request, with
        // true.
        report(BluetoothAdapter.STATE_TURNING_ON)
        report(BluetoothAdapter.STATE_ON)
        manager.disableBluetooth { states.add(it) }
        report(BluetoothAdapter.STATE_OFF)
        // Each request is answered exactly once: true for enable, false for disable, and nothing
        // extra.
        assertEquals(listOf(true, false), states)
    }
}
