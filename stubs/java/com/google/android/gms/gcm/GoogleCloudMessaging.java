package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the GCM client. register answers a registration id made from the sender ids and the
 * app's package, the same for the same pair, and logs it.
 */
public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("MISSING_SENDER");
        String key = context.getPackageName() + "/" + String.join(",", senderIds);
        String id = UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
        Log.i("GoogleCloudMessaging", "registered " + key + " as " + id);
        return id;
    }
}
