/*
 * A broadcast receiver that turns an alarm's intent into a status-bar notification. It reads the
 * "ID_KEY", "TITLE_KEY" and "BODY_KEY" extras and checks the id against the notification table in
 * Sqlite. A missing id or row ends it with a debug log. On Android O and later it registers a
 * channel before building, because builders there need one.
 */
package com.beltania.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.beltania.common.util.Console;
import com.beltania.common.util.Sqlite;

/**
 * Fired by the alarm that SDK.scheduleNotification sets. It posts the notification only while its
 * row is still stored, so SDK.clearNotification(…, true) stops notifications already scheduled.
 */
public class LocalNotification extends BroadcastReceiver {
    private static final String CHANNEL = "ig_sdk";

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("ID_KEY");
        Sqlite db = new Sqlite(context);
        // A null id stops here before any query, so it counts as cleared rather than throwing.
        boolean stored = id != null && db.isNotificationExist(id);
        // The helper is closed before posting, because each broadcast opens its own.
        db.close();
        if (!stored) {
            Console.d("LocalNotification: " + id + " was cleared");
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so this can run on
            // each broadcast.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra("TITLE_KEY"))
                .setContentText(intent.getStringExtra("BODY_KEY"))
                .setAutoCancel(true);
        // The id's hashCode is the notification number, so a later alarm with the same id replaces
        // the shown notification rather than adding another. id is non-null here because of the
        // check above.
        manager.notify(id.hashCode(), builder.build());
    }
}
