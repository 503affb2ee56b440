/*
 * Launches MainActivity as the launcher would. It then checks the start's effects: the SDKActivity
 * screen hit, the cached magic number and website address, and at least one top-up switch request.
 * Finally it prints what the activity shows.
 */
package com.zenneno.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltania.common.util.CacheVariable;
import com.beltania.sdk.SDK;

import org.junit.Test;

/** The app's start, as README's start command runs it: prints what MainActivity shows. */
public class AppStartTest extends AppHarness {

    @Test
    public void startsFromTheLauncherAndSendsTheScreenHit() {
        MainActivity main = launch();
        assertEquals("SDKActivity", SDK.tracker2.hits.get(SDK.tracker2.hits.size() - 1).get("&cd"));
        // The start's server replies arrive asynchronously, so the test waits for the cached magic
        // number to become 10.
        idleUntil(() -> CacheVariable.getMagicNumber() == 10);
        assertEquals("http://127.0.0.1:18081/club", CacheVariable.getString(CacheVariable.KEY_WEBSITE_URL, null));
        assertTrue(requests("/mobile/topupswitch") > 0);
        System.out.println("MainActivity shows: " + ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)
                + ", language " + (Config.language ? "zh" : "en")
                + ", version " + main.doActionByData("getVersion", ""));
        System.out.println("Analytics hits: " + SDK.tracker2.hits);
        System.out.println("Stand-in server received: " + server.received);
    }
}
