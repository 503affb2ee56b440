/*
 * Checks the analytics path. MainActivity's game actions and the SDK's purchase calls must land as
 * hits in SDK.tracker2, and Facebook calls must land in AppEventsLogger.EVENTS. Game data arrives
 * as comma lists that are split into each hit's fields.
 */
package com.zenneno.club;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.beltania.sdk.SDK;
import com.facebook.appevents.AppEventsLogger;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AnalyticsTest extends AppHarness {

    private static List<Map<String, String>> hits() {
        return SDK.tracker2.hits;
    }

    /**
     * Assumes at least one hit exists, which the screen hit sent at launch provides.
     */
    private static Map<String, String> lastHit() {
        return hits().get(hits().size() - 1);
    }

    @Test
    public void gameAnalyticsReachTheTracker() {
        MainActivity main = launch();
        // The comma list maps in order to category, action, label and value, so Cards, Deal,
        // table1 and 3 land in the &ec, &ea, &el and &ev fields.
        main.doActionByData("googleEvent", "Cards,Deal,table1,3");
        // Hits may arrive on a later loop pass, so the test idles until the last hit is an event.
        idleUntil(() -> "event".equals(lastHit().get("&t")));
        assertEquals("Cards|Deal|table1|3", lastHit().get("&ec") + "|" + lastHit().get("&ea") + "|" + lastHit().get("&el") + "|" + lastHit().get("&ev"));

        // For timing, the order is category, time, variable and label: Load, 120, lobby and first.
        main.doActionByData("timeAnalytic", "Load,120,lobby,first");
        idleUntil(() -> "timing".equals(lastHit().get("&t")));
        assertEquals("Load|120|lobby|first", lastHit().get("&utc") + "|" + lastHit().get("&utt") + "|" + lastHit().get("&utv") + "|" + lastHit().get("&utl"));

        // Three screen calls must add only two hits, and the last hit must still name Lobby, so
        // ending the never-started Table screen adds none.
        int before = hits().size();
        main.screenStart("Lobby");
        main.screenEnd("Lobby");
        main.screenEnd("Table");
        // A fixed wait lets any late hit arrive before the count is checked.
        idleFor(100);
        assertEquals(before + 2, hits().size());
        assertEquals("Lobby", lastHit().get("&cd"));
    }

    @Test
    public void purchaseHitsUpperCaseTheCurrencyAndTruncateThePrice() {
        launch();
        int before = hits().size();
        // One purchase call yields a transaction hit followed by an item hit, and both carry the
        // currency upper-cased from usd.
        SDK.analytic_purchases(null, "order-1", "usd", "casino.adr.usd2.99", 2.99, "WEBTOPUP");
        assertEquals(before + 2, hits().size());
        assertEquals("transaction", hits().get(before).get("&t"));
        assertEquals("USD", hits().get(before).get("&cu"));
        assertEquals("item", lastHit().get("&t"));
        assertEquals("USD", lastHit().get("&cu"));

        // The value is truncated toward zero: 4.99 gives 4, and -4.99 gives -4, not -5.
        SDK.analytic_purchase("casino.adr.usd4.99", 4.99);
        assertEquals("4", lastHit().get("&ev"));
        SDK.analytic_purchase("refund", -4.99);
        assertEquals("-4", lastHit().get("&ev"));
    }

    @Test
    public void facebookEventsTakeTheMatchingCall() {
        launch();
        Bundle params = new Bundle();
        params.putString("k", "v");
        // Clearing first means the list holds only this test's events, in call order.
        AppEventsLogger.EVENTS.clear();
        // fb_event is tried with each combination of value and parameters. Each expected entry
        // reads app id, name, value and params, joined by bars.
        SDK.fb_event("a", null, null);
        SDK.fb_event("b", 2.0, null);
        SDK.fb_event("c", null, params);
        SDK.fb_event("d", 3.0, params);
        // The level constant becomes fb_mobile_level_achieved with fb_level=7. The cart call adds
        // no entry, since the expected list ends with five entries.
        SDK.facebookAppEvent("EVENT_NAME_ACHIEVED_LEVEL", "7", null, null, 0);
        SDK.facebookAppEvent("EVENT_NAME_ADDED_TO_CART", "7", "cart", null, 0);
        String app = "YOUR_FACEBOOK_APP_ID|";
        assertEquals(List.of(app + "a|null|null", app + "b|2.0|null", app + "c|null|k=v", app + "d|3.0|k=v",
                app + "fb_mobile_level_achieved|null|fb_level=7"), AppEventsLogger.EVENTS);
    }
}
