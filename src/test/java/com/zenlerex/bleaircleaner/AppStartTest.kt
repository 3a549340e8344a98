/*
 * Starts the app under Robolectric and checks what the application and its main activity set up.
 * Each test gets an activity from startApp, calls its Flutter channels with invoke or subscribes
 * with listen, and compares the values each call answered.
 */
package com.zenlerex.bleaircleaner

import android.bluetooth.BluetoothAdapter
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import com.zenlerex.bleaircleaner.manager.BleDeviceManager
import io.flutter.plugins.flutter_webview_plugin.FlutterWebviewPlugin
import io.paperdb.Paper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartRunsItsInits() {
        val app = RuntimeEnvironment.getApplication()
        // The application built from the manifest is the app's own class, and getContenxt hands
        // back that same instance.
        assertTrue(app is AirCleanerApplication)
        assertSame(app, AirCleanerApplication.getContenxt())
        // A value written to the book named after the package reads back unchanged.
        Paper.book(app.packageName).write("key", "value")
        assertEquals("value", Paper.book(app.packageName).read<String>("key"))
    }

    @Test
    fun mainActivityRegistersEveryChannel() {
        val activity = startApp()
        // A handled call that the plugin does not know gets no answer; a missing channel gets notImplemented.
        assertEquals(emptyList<Any?>(), activity.invoke(BLUETOOTH, "unknown").values)
        assertEquals(listOf(null), activity.invoke(TOAST, "unknown").values)
        assertEquals(listOf("notImplemented"), activity.invoke(FlutterWebviewPlugin.getChanelName(), "close").values)
        // These listens pass as long as subscribing does not throw; the connect one names a device
        // already put in BleDeviceManager.
        activity.listen(SCAN)
        BleDeviceManager.insertDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
        activity.listen(CONNECT, mapOf("identifier" to ADDRESS, "uuid" to CHARACTERISTIC.toString()))
        // A fresh activity answers 1 on the first increment, so the counter channel was registered
        // when it started.
        assertEquals(listOf(1), activity.invoke(COUNTER, "increment").values)
        // GeneratedPluginRegistrant records its own key even with no plugins to add.
        assertTrue(activity.hasPlugin("io.flutter.plugins.GeneratedPluginRegistrant"))
    }

    @Test
    fun gbkConvertsBothWays() {
        val activity = startApp()
        val text = "空气净化器"
        val bytes = activity.invoke(BLUETOOTH, "stringToGbk", mapOf("content" to text)).values.single() as ByteArray
        // The bytes must equal Java's own GBK encoding of the same text.
        assertArrayEquals(text.toByteArray(Charset.forName("GBK")), bytes)
        assertEquals(listOf(text), activity.invoke(BLUETOOTH, "GBKToString", mapOf("data" to bytes)).values)
    }

    @Test
    fun buildJsonDataOverwritesTheFile() {
        val activity = startApp()
        activity.invoke(BLUETOOTH, "buildJsonData", mapOf("data" to "{\"mode\":\"auto\"}"))
        // A second write replaces the first, so the file holds only {} and not both documents.
        val reply = activity.invoke(BLUETOOTH, "buildJsonData", mapOf("data" to "{}"))
        assertEquals(listOf("write data success"), reply.values)
        assertEquals("{}", File(Environment.getExternalStorageDirectory(), "clay_pot_data.cpd").readText())
    }

    @Test
    fun openPositioningStartsLocationSettings() {
        val activity = startApp()
        assertEquals(listOf(true), activity.invoke(BLUETOOTH, "openPositioning").values)
        // Besides answering true, the call started the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun toastPluginShowsEachToast() {
        val activity = startApp()
        val shown = listOf(
            "showToast" to mapOf("message" to "filter", "duration" to Toast.LENGTH_LONG),
            "showShortToast" to mapOf("message" to "short"),
            "showLongToast" to mapOf("message" to "long")
        ).map { (method, arguments) ->
            assertEquals(listOf(null), activity.invoke(TOAST, method, arguments).values)
            // Each call answers success with null; the latest toast's text and duration are kept
            // for the check.
            ShadowToast.getTextOfLatestToast() to ShadowToast.getLatestToast().duration
        }
        // showToast uses the duration it was given, while the other two fix short or long.
        assertEquals(listOf("filter" to Toast.LENGTH_LONG, "short" to Toast.LENGTH_SHORT, "long" to Toast.LENGTH_LONG), shown)
    }

    @Test
    fun counterIncrements() {
        val activity = startApp()
        activity.invoke(COUNTER, "increment")
        // The count carries over between calls on one activity, so the second increment answers 2;
        // an unknown method gets notImplemented.
        assertEquals(listOf(2), activity.invoke(COUNTER, "increment").values)
        assertEquals(listOf("notImplemented"), activity.invoke(COUNTER, "decrement").values)
    }
}
