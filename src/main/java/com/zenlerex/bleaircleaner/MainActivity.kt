/*
 * Hosts the Flutter UI and connects native plugins to it. onCreate first registers the generated
 * plugins. It then registers the hand-written handlers for webview, BLE scanning, BLE control,
 * connection events, a counter and toasts. Each handler gets either a registrar for its own
 * channel name or the activity's flutterView. Permission results and activity results are both
 * passed on to the PermissionHelp singleton. That singleton matches them by requestCode to the
 * runtime or special permission request that started them.
 */
package com.zenlerex.bleaircleaner

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle

import com.zenlerex.bleaircleaner.permission.PermissionHelp
import com.zenlerex.bleaircleaner.utils.FlutterPluginCounter

import io.flutter.app.FlutterActivity
import io.flutter.plugins.BluetoothPlugin
import io.flutter.plugins.ConnectBluetoothListener
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.ScanBluetoothListener
import io.flutter.plugins.ToastProviderPlugin
import io.flutter.plugins.flutter_webview_plugin.FlutterWebviewPlugin

class MainActivity : FlutterActivity() {


    var getPermission = false

    lateinit var notificationManager: NotificationManager

    /**
     * Network, location and Bluetooth permissions. Android 6 and later require location permission
     * for BLE scanning.
     */
    var array = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The generated registrant covers plugins declared to Flutter. The channels below are not
        // in it, so each is registered by hand under its own name.
        GeneratedPluginRegistrant.registerWith(this)
        FlutterWebviewPlugin.registerWith(registrarFor(FlutterWebviewPlugin.getChanelName()));
        ScanBluetoothListener.registerWith(registrarFor(ScanBluetoothListener.chanelName))
        BluetoothPlugin.register(this,flutterView)
        ConnectBluetoothListener.registerWith(registrarFor(ConnectBluetoothListener.chanelName))
        FlutterPluginCounter.registerWith(registrarFor(FlutterPluginCounter.CHANNEL))
        ToastProviderPlugin.register(this,flutterView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first, then the raw arrays go to PermissionHelp unchanged, so it can pair
        // each permission with its grant result.
        PermissionHelp.getInstance().handlePermissionCallback(requestCode, permissions, grantResults)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //请求权限的回调结果
        PermissionHelp.getInstance().handleSpecialPermissionCallback(this, requestCode, resultCode, data)
    }

}
