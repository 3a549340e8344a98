/*
 * Exposes Android toasts to Flutter through a MethodChannel. "showToast" takes both a message and
 * a numeric duration, while the short and long variants take only a message. The message argument
 * is required for all of them, so a missing one throws before any toast is shown.
 */
package io.flutter.plugins

import android.content.Context
import android.widget.Toast
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Description: toast provider
 */
object ToastProviderPlugin {

    private const val ChannelName = "com.zenlerex.flutterPlugin/toastPlugin"

    @JvmStatic
    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, ChannelName).setMethodCallHandler { call, result ->
            when (call.method) {
                "showToast" -> {
                    // The duration comes in as a Number because Dart integers may arrive as
                    // Integer or Long, and it is then passed to Toast as an Int.
                    showToast(context, call.argument("message")!!, call.argument<Number>("duration")!!.toInt())
                }
                "showShortToast" -> showToast(context, call.argument("message")!!, Toast.LENGTH_SHORT)
                "showLongToast" -> showToast(context, call.argument("message")!!, Toast.LENGTH_LONG)
            }
            // Every call is answered with null success, including method names that match no
            // branch.
            result.success(null)
        }
    }

    private fun showToast(context: Context, message: String, duration: Int) {
        Toast.makeText(context, message, duration).show()
    }
}
