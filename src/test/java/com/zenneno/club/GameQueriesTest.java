/*
 * Sends the game's string queries through doActionByData. It checks the SDK name, the version, the
 * language switch, and the browser intent for the customer page.
 */
package com.zenneno.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class GameQueriesTest extends AppHarness {

    @Test
    public void answersTheGamesQueries() {
        MainActivity main = launch();
        assertEquals("IG", main.doActionByData("getSDKName", ""));
        assertEquals("1.0", main.doActionByData("getVersion", ""));

        // lang en clears Config.language and lang zh sets it, so both directions are checked in
        // turn.
        main.doActionByData("lang", "en");
        assertFalse(Config.language);
        main.doActionByData("lang", "zh");
        assertTrue(Config.language);

        main.doActionByData("gotoweb", "");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Config.IG_Customer_URL, web.getDataString());
    }
}
