/*
 * Checks how the app asks for permissions and answers Flutter: the location request before a scan,
 * the error codes returned when it is refused, and a special permission settled through its
 * settings screen. An answer is played by feeding the started permission screen's result back to
 * the activity, with the chosen grant result for every requested name.
 */
package com.zenlerex.bleaircleaner

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import com.zenlerex.bleaircleaner.permission.OnPermissionCallback
import com.zenlerex.bleaircleaner.permission.PermissionHelp
import io.flutter.plugins.BluetoothPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The user's answer on the permission screen that the activity started, as the host returns it. */
    private fun MainActivity.answer(result: Int) {
        // Reads the requested names from the started screen so the reply lists the same names,
        // each with the same result; the names must be present.
        val screen = shadowOf(this).nextStartedActivityForResult.intent
        val names = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        shadowOf(this).receiveResult(screen, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names!!.size) { result }))
    }

    @Test
    fun grantedLocationStartsTheScan() {
        val activity = startApp()
        // Turns the adapter on, so only the permission stands between the call and the scan.
        airCleaner()
        activity.scanFor(10)
        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The grant is recorded before the answer, so a check made while handling the answer finds
        // the permission held.
        app.grantPermissions(ACCESS_FINE_LOCATION)
        activity.answer(PERMISSION_GRANTED)
        idleUntil { scanner().activeScans.isNotEmpty() }
        activity.invoke(BLUETOOTH, "stopScanDevice")
    }

    @Test
    fun refusedLocationAnswers400005Or400002() {
        val activity = startApp()
        app.grantPermissions(Manifest.permission.BLUETOOTH)
        val bluetoothGranted = activity.scanFor(10)
        // With BLUETOOTH held, refusing location answers 400005; once BLUETOOTH is also denied,
        // the same refusal answers 400002.
        activity.answer(PERMISSION_DENIED)
        app.denyPermissions(Manifest.permission.BLUETOOTH)
        val bluetoothRefused = activity.scanFor(10)
        activity.answer(PERMISSION_DENIED)
        assertEquals(listOf("error 400005"), bluetoothGranted.values)
        assertEquals(listOf("error 400002"), bluetoothRefused.values)
    }

    @Test
    fun refusedRequireLocationPermissionAnswers400003() {
        val activity = startApp()
        // A scan call waits for the adapter to turn on; then the location permission is gone.
        app.grantPermissions(ACCESS_FINE_LOCATION)
        val pending = activity.scanFor(10)
        app.denyPermissions(ACCESS_FINE_LOCATION)
        // The refusal answers the scan call that is still waiting, not the Received passed here.
        BluetoothPlugin.requireLocationPermission(activity, Received("require"), listOf(SERVICE.toString()), 10)
        activity.answer(PERMISSION_DENIED)
        assertEquals(listOf("error 400003"), pending.values)
    }

    @Test
    fun specialPermissionIsAnsweredFromItsSettingsScreen() {
        val activity = startApp()
        val answers = ArrayList<String>()
        val callback = object : OnPermissionCallback {
            override fun onSuccess(vararg permissions: String) { answers.add("success ${permissions.toList()}") }
            override fun onFail(vararg permissions: String) { answers.add("fail ${permissions.toList()}") }
        }
        // The first pass refuses overlays (granted == 0) and the second allows them, so the
        // callback hears fail and then success.
        repeat(2) { granted ->
            PermissionHelp.getInstance().requestPermission(activity, callback, SYSTEM_ALERT_WINDOW)
            val screen = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.intent.action)
            // The result carries no data, so the outcome follows the overlay setting at the moment
            // the settings screen returns.
            ShadowSettings.setCanDrawOverlays(granted == 1)
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null)
        }
        assertEquals(listOf("fail [$SYSTEM_ALERT_WINDOW]", "success [$SYSTEM_ALERT_WINDOW]"), answers)
    }
}
