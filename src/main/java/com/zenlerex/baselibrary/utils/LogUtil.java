/*
 * Logs debug messages under one fixed tag while the debug switch is on.
 */
package com.zenlerex.baselibrary.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "LogUtil";

    private static boolean enabled;

    /**
     * Takes the debug log switch that AppUtils.syncIsDebug set.
     */
    public static void init() {
        enabled = AppUtils.isDebug();
    }

    public static void d(String message) {
        // Before init runs, enabled is false and every message is dropped.
        if (enabled) {
            Log.d(TAG, message);
        }
    }
}
