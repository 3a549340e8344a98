/*
 * Serves a method channel where increment answers a running count and any other method gets
 * notImplemented.
 */
package com.zenlerex.bleaircleaner.utils

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Description: counter plugin
 */
object FlutterPluginCounter {

    const val CHANNEL = "com.zenlerex.flutterPlugin/counterPlugin"

    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
        // Captured by the handler: each registration counts from zero, so its first increment
        // answers 1.
        var count = 0
        MethodChannel(registrar.messenger(), CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "increment" -> result.success(++count)
                else -> result.notImplemented()
            }
        }
    }
}
