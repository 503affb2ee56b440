/*
 * Builds a badge broadcast that names the app's launcher activity and the count, for launchers
 * that listen for this action. with() only wraps a context; count() looks up the launcher activity
 * and sends the broadcast on each call.
 */
package com.beltania.sdk.badgers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.beltania.common.util.Console;

/**
 * Shows a count on the launcher icon through the launcher's badge broadcast.
 */
public class ShortcutBadger {
    public static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    public static final String EXTRA_COUNT = "badge_count";
    public static final String EXTRA_PACKAGE = "badge_count_package_name";
    public static final String EXTRA_CLASS = "badge_count_class_name";

    private final Context mContext;

    private ShortcutBadger(Context context) {
        mContext = context;
    }

    public static ShortcutBadger with(Context context) {
        return new ShortcutBadger(context);
    }

    public void count(int badgeCount) {
        // The launcher component supplies the package and class that a launcher keys badges on. An
        // app with no launcher activity gets only an error log.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (launch == null) {
            Console.e("ShortcutBadger: no launcher activity");
            return;
        }
        ComponentName component = launch.getComponent();
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(EXTRA_COUNT, badgeCount);
        intent.putExtra(EXTRA_PACKAGE, component.getPackageName());
        intent.putExtra(EXTRA_CLASS, component.getClassName());
        // Sent as an ordinary broadcast. If no launcher receives it, nothing happens and no error
        // is raised.
        mContext.sendBroadcast(intent);
    }
}
