// Stand-in for the Flutter engine's PluginRegistry (a host program that no registry serves): hands
// each plugin key one Registrar with the activity, the context and the messenger.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {

    /**
     * Throws IllegalStateException for a key already used.
     */
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String key);

    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();
    }
}
