package com.zenlerex.baselibrary.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppUtils {

    private static boolean isDebug;

    /**
     * Takes the debug log switch from the application's debuggable flag.
     */
    public static void syncIsDebug(Context context) {
        isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return isDebug;
    }
}
