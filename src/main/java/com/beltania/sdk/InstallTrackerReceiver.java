/*
 * Handles the Play Store install-referrer broadcast. It fetches Facebook deferred app link data,
 * and when a non-empty target URI comes back it caches the URI's last path segment as the tracking
 * source. It then replaces the intent's "referrer" extra with utm_source=<segment> before passing
 * the intent to Google Analytics' CampaignTrackingReceiver. With no link data, or with an empty
 * URI, the broadcast is passed on unchanged. goAsync holds the broadcast open until the callback
 * calls pendingResult.finish().
 */
package com.beltania.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.Res;

public class InstallTrackerReceiver extends BroadcastReceiver {

    /**
     * Written by the fetch callback; the empty default is what the non-empty check below compares
     * against.
     */
    public String FBTargetUri = "";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Ignores every other broadcast action, and also a null action.
        if (intent.getAction() != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {


            // The Facebook SDK is initialized before the deferred link fetch that follows.
            FacebookSdk.sdkInitialize(context);
            // Keeps the process alive until the referrer is forwarded.
            final PendingResult pendingResult = goAsync();
            AppLinkData.fetchDeferredAppLinkData(
                    context,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if(null!=appLinkData) {
                                FBTargetUri = appLinkData.getTargetUri().toString();
                                Console.d("HELOITR " + FBTargetUri);

                                if(!("".equals(FBTargetUri))) {
                                    GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
                                    // Sets up a Google Analytics tracker from the "ga_trackingId"
                                    // resource, with its screen name set to "Install Track".
                                    Tracker t = ga.newTracker(Res.getString("ga_trackingId"));
                                    t.setScreenName("Install Track");

                                    String url = FBTargetUri;

                                    String recipeId = FBTargetUri.substring(FBTargetUri.lastIndexOf("/") + 1);

                                    CacheVariable.setString(CacheVariable.KEY_SOURCE, recipeId);


                                    String referrer = "utm_source=" + recipeId;

                                    Console.d("HELOITR " + referrer);
                                    // Overwrites the referrer extra in the original broadcast
                                    // intent, so the campaign receiver sees the Facebook-derived
                                    // source instead of the Play Store value.
                                    intent.putExtra("referrer", referrer);


                                    new CampaignTrackingReceiver().onReceive(context, intent);
                                }
                                else{
                                    // Every branch still forwards the intent, so campaign tracking
                                    // runs even when no Facebook link is found.
                                    new CampaignTrackingReceiver().onReceive(context, intent);
                                }
                            }
                            else{
                                new CampaignTrackingReceiver().onReceive(context, intent);
                            }
                            // Runs after every branch. It ends the broadcast that goAsync kept
                            // open.
                            pendingResult.finish();
                        }
                    }
            );
        }
    }
}
