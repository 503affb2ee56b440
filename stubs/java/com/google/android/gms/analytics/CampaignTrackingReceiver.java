package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Analytics' install campaign receiver: it keeps and logs each referrer it
 * receives.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final List<String> REFERRERS = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i("CampaignTracking", "referrer " + referrer);
        REFERRERS.add(referrer);
    }
}
