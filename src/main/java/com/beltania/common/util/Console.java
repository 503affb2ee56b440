package com.beltania.common.util;

import android.util.Log;

import com.beltania.sdk.SDK;

/**
 * Logs under SDK.TAG; debug lines only while SDK.debug is on.
 */
public class Console {
    public static void d(String msg) {
        if (SDK.debug) Log.d(SDK.TAG, msg);
    }

    public static void e(String msg) {
        Log.e(SDK.TAG, msg);
    }

    public static void w(String msg) {
        Log.w(SDK.TAG, msg);
    }
}
