// Stand-in for the flutter_webview_plugin pub package (not served by a reachable registry): it
// registers its method channel and answers notImplemented, since there is no web view here.
package io.flutter.plugins.flutter_webview_plugin;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterWebviewPlugin {

    private static final String CHANNEL_NAME = "flutter_webview_plugin";

    public static void registerWith(PluginRegistry.Registrar registrar) {
        new MethodChannel(registrar.messenger(), CHANNEL_NAME)
                .setMethodCallHandler((call, result) -> result.notImplemented());
    }

    public static String getChanelName() {
        return CHANNEL_NAME;
    }
}
