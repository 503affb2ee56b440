package com.beltania.common.app;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the SDK's static calls. SDK.onCreate sets it first.
 */
public class StaticHolder {
    private static Application sContext = null;

    public static void setContext(Application application) {
        sContext = application;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void onDestroy() {
        sContext = null;
    }
}
