package com.beltania.common.notification;

import android.app.Activity;
import android.content.Context;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.sdk.util.Properties;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push with the sender id from Properties. The id is kept for
 * CacheVariable.getGCMRecipientID(), which the login sends as recipientid.
 */
public class Gcm {
    public static void getGCMRecipientID(Activity activity) {
        if (CacheVariable.getGCMRecipientID() != null) return;
        final Context context = activity.getApplicationContext();
        final String senderId = Properties.getGCMID();
        // register() blocks on the network, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CacheVariable.setGCMRecipientID(GoogleCloudMessaging.getInstance(context).register(senderId));
                } catch (IOException e) {
                    Console.w("GCM registration failed: " + e);
                }
            }
        }).start();
    }
}
