/*
 * Robolectric tests that drive the SDK's static entry points, its deep-link relay, the referrer
 * relay and the splash view against the HTTP server on port 18081. They check the effects through
 * CacheVariable, request counts, shadows of system services and the lists that AppEventsLogger and
 * CampaignTrackingReceiver record. The app, the server and the idle helpers come from AppHarness.
 * idleUntil polls where results appear only after pending work runs, and a deferred app link is
 * always reset in finally so the next test starts without one.
 */
package com.zenneno.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.ImageView;

import com.beltania.common.util.CacheVariable;
import com.beltania.sdk.IGFBDeepLinkActivity;
import com.beltania.sdk.SDK;
import com.beltania.sdk.badgers.ShortcutBadger;
import com.beltania.sdk.widget.IGSplashView;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class SdkServicesTest extends AppHarness {

    @Test
    public void remoteConfigIsFetchedOnceUntilItExpires() {
        // Polls until the startup fetch has filled the cache; the future expiry is what the second
        // onCreate below is expected to honour by not fetching again.
        idleUntil(() -> CacheVariable.getMagicNumber() == 10);
        assertEquals("http://127.0.0.1:18081/club", CacheVariable.getString(CacheVariable.KEY_WEBSITE_URL, null));
        assertEquals("http://127.0.0.1:18081/club/help", CacheVariable.getString(CacheVariable.KEY_HELP_URL, null));
        assertEquals("http://127.0.0.1:18081/club_server/download/IG/club.apk", CacheVariable.getString(CacheVariable.KEY_APK_URL, null));
        assertTrue(CacheVariable.getMagicNumberExp() > System.currentTimeMillis());

        // The topupswitch request count must not change across another onCreate and 200 ms of
        // idling.
        long fetches = requests("/mobile/topupswitch");
        SDK.onCreate(app);
        idleFor(200);
        assertEquals(fetches, requests("/mobile/topupswitch"));
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void refusedConfigChangesNothing() {
        // Under mcc998 the config request is expected to carry game=UNKNOWN_GAME, which shows up
        // as text because the server logs each request with its params map; its topupswitch
        // handler answers err_code 0 for a game its data file lacks.
        idleUntil(() -> server.received.stream().anyMatch(line -> line.contains("game=UNKNOWN_GAME")));
        // Extra idling lets late handling of that answer run; all three values must keep their
        // empty defaults.
        idleFor(300);
        assertEquals(0, CacheVariable.getMagicNumber());
        assertEquals(0, CacheVariable.getMagicNumberExp());
        assertNull(CacheVariable.getString(CacheVariable.KEY_APK_URL, null));
    }

    @Test
    public void sessionLastsUntilLogout() {
        MainActivity main = launch();
        // A fresh SDK instance sees what signIn sets and what the static logout clears.
        SDK sdk = new SDK(main);
        assertFalse(sdk.hasSession());
        assertNull(sdk.getLastSessionUUID());
        String session = signIn(main);
        assertTrue(sdk.hasSession());
        assertEquals(session, sdk.getLastSessionUUID());
        assertTrue(SDK.logout());
        assertFalse(sdk.hasSession());
        assertNull(SDK.getSessionID());
    }

    /**
     * Fires the next scheduled alarm at once, idles 50 ms so its work can post, and returns every
     * notification posted so far, earlier ones included.
     */
    private List<Notification> fireAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idleFor(50);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void scheduledNotificationIsPostedUnlessCleared() {
        MainActivity main = launch();
        SDK.scheduleNotification(main, System.currentTimeMillis() + 60000, "n1", "A", "B");
        List<Notification> posted = fireAlarm();
        assertEquals(1, posted.size());
        assertEquals("A", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // clearNotification with true must cancel the alarm of the notification just scheduled,
        // leaving none pending.
        SDK.scheduleNotification(main, System.currentTimeMillis() + 90000, "n2", "C", "D");
        SDK.clearNotification(main, true);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void badgeCountsUpAndClears() {
        // Each call raises the stored badge count by one, so two calls give 2, and the newest
        // broadcast carries that count.
        SDK.shortcutbadger();
        SDK.shortcutbadger();
        assertEquals(2, CacheVariable.getInt(CacheVariable.KEY_SHORTCUT_BADGE, 0));
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ShortcutBadger.INTENT_ACTION, badge.getAction());
        assertEquals(2, badge.getIntExtra(ShortcutBadger.EXTRA_COUNT, -1));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra(ShortcutBadger.EXTRA_CLASS));
        SDK.clearshortcutBadger();
        assertEquals(0, CacheVariable.getInt(CacheVariable.KEY_SHORTCUT_BADGE, -1));
    }

    @Test
    public void fanPageAndPlayStoreOpen() {
        // Before the config arrives, toFanPage opens a fixed address; once the website URL is
        // cached it opens that URL instead.
        SDK.toFanPage();
        assertEquals("http://www.gamepublisher.example", shadowOf(app).getNextStartedActivity().getDataString());
        idleUntil(() -> CacheVariable.getString(CacheVariable.KEY_WEBSITE_URL, null) != null);
        SDK.toFanPage();
        assertEquals("http://127.0.0.1:18081/club", shadowOf(app).getNextStartedActivity().getDataString());

        SDK.toPlayStore();
        assertEquals("market://details?id=com.zenneno.club", shadowOf(app).getNextStartedActivity().getDataString());
        // With checkActivities on, Robolectric throws for an intent nothing resolves; only http
        // has a browser here, so the market URI that worked above fails and the http store page is
        // expected instead.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("web.browser", "Browser"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("web.browser", "Browser"), browser);
        shadowOf(app).checkActivities(true);
        SDK.toPlayStore();
        assertEquals("http://play.google.com/store/apps/details?id=com.zenneno.club", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void sourceRecordFailsQuietly() {
        // Registration must end without throwing and without any request under / reaching the
        // server.
        SDK.sourceRecordRegister();
        idleFor(300);
        assertEquals(0, requests("/"));
    }

    @Test
    public void deepLinkRecordsTheSourceAndStartsTheLauncher() {
        // Its last path segment, 42, is what the SDK is expected to cache as the source and put
        // into the logged event name.
        AppLinkData.setDeferredLink("https://x.example/recipe/42");
        try {
            // setup runs the relay's lifecycle; it must finish itself and start MainActivity with
            // a tracking_source extra.
            IGFBDeepLinkActivity relay = Robolectric.buildActivity(IGFBDeepLinkActivity.class).setup().get();
            assertTrue(relay.isFinishing());
            Intent launcher = shadowOf(relay).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
            assertTrue(launcher.hasExtra("tracking_source"));
            idleUntil(() -> "42".equals(CacheVariable.getString(CacheVariable.KEY_SOURCE, null)));
            assertTrue(AppEventsLogger.EVENTS.contains("YOUR_FACEBOOK_APP_ID|FB_DEEPLINK_42|1.0|null"));
        } finally {
            AppLinkData.setDeferredLink(null);
        }
        IGFBDeepLinkActivity relay = Robolectric.buildActivity(IGFBDeepLinkActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(relay).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first referrer recorded after broadcasting action, or null if none; taking the
     * size first keeps earlier entries out of the answer.
     */
    private String referrerAfter(String action) {
        int before = CampaignTrackingReceiver.REFERRERS.size();
        app.sendBroadcast(new Intent(action).putExtra("referrer", "utm_source=play"));
        idleFor(100);
        return CampaignTrackingReceiver.REFERRERS.size() == before ? null : CampaignTrackingReceiver.REFERRERS.get(before);
    }

    @Test
    public void installReferrerIsRelayed() {
        // The install action is relayed as sent, another action is ignored, and a deferred link
        // ending in abc turns the referrer into utm_source=abc.
        String install = "com.android.vending.INSTALL_REFERRER";
        assertEquals("utm_source=play", referrerAfter(install));
        assertNull(referrerAfter("com.example.OTHER"));
        AppLinkData.setDeferredLink("https://x.example/promo/abc");
        try {
            assertEquals("utm_source=abc", referrerAfter(install));
        } finally {
            AppLinkData.setDeferredLink(null);
        }
    }

    @Test
    public void splashShowsItsCloseButtonAfterFiveSeconds() {
        MainActivity main = launch();
        signIn(main);
        IGSplashView splash = new IGSplashView(main);
        splash.show("http://127.0.0.1:18081/splash");
        ImageView close = find(splash.getWindow().getDecorView(), ImageView.class);
        long shown = System.currentTimeMillis();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The close button starts hidden and must turn visible no sooner than five seconds after
        // show; 4900 ms leaves slack for timing.
        assertEquals(android.view.View.GONE, close.getVisibility());
        idleUntil(() -> close.getVisibility() == android.view.View.VISIBLE);
        assertTrue(System.currentTimeMillis() - shown >= 4900);
        assertEquals(R.drawable.ig_sdk_res_close, shadowOf(close.getDrawable()).getCreatedFromResId());
        shadowOf(app).checkActivities(true);
        WebView web = webViewOf(splash);
        // A URL with a scheme nothing handles must be taken over by the splash's WebViewClient,
        // which is what true means, instead of being loaded in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler:page"));
        close.performClick();
        assertFalse(splash.isShowing());
    }
}
