/*
 * Returns the package name of whatever context the caller passes in.
 */
package com.zenlerex.baselibrary.utils;

import android.content.Context;

public class AndroidUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
