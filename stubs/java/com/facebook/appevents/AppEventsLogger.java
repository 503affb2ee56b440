package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Facebook's app events logger: every event is logged and kept in EVENTS as
 * "appId|name|value|params", nothing is sent.
 */
public class AppEventsLogger {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    /**
     * The Context is ignored here, whereas the Facebook SDK's newLogger uses it, and a null
     * application id stays null here, so events read "null|name|…".
     */
    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void activateApp(Context context, String applicationId) {
        new AppEventsLogger(applicationId).record("fb_mobile_activate_app", null, null);
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    private void record(String name, Double value, Bundle parameters) {
        StringBuilder params = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                params.append(params.length() > 0 ? "," : "").append(key).append('=').append(parameters.get(key));
            }
        }
        String event = appId + "|" + name + "|" + value + "|" + (parameters == null ? null : params);
        Log.i("AppEventsLogger", event);
        EVENTS.add(event);
    }
}
