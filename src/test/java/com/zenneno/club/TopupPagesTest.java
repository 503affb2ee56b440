/*
 * Tests drive the SDK's top-up flows through IGHelperActivity. A flow is started from
 * MainActivity, startedForResult hands back the helper, pageStarted reports store page loads to
 * it, and the Serializable under its result extra is read once it finishes. Item-code lists are
 * checked against the server's topuplist answer and request count, and payment channels against
 * what they load, log or show.
 */
package com.zenneno.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beltania.common.util.Base64;
import com.beltania.common.util.Res;
import com.beltania.sdk.IGHelperActivity;
import com.beltania.sdk.SDK;
import com.beltania.sdk.model.IGItemcodeResult;
import com.beltania.sdk.model.IGItemcodeSelected;
import com.beltania.sdk.widget.IGSMSView;

import java.io.Serializable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Item codes, the item selection page, and the web store's other channels. */
public class TopupPagesTest extends AppHarness {
    /**
     * Waits for the helper to finish before reading its result intent; a wrong type makes the cast
     * throw rather than return null.
     */
    private <T extends Serializable> T result(Activity helper, Class<T> type) {
        idleUntil(helper::isFinishing);
        return type.cast(shadowOf(helper).getResultIntent().getSerializableExtra("result"));
    }

    private IGItemcodeResult itemcodes(MainActivity main) {
        SDK.startActivityToGetItemcodes(main, SDK.REQUEST_CODE_TOPUP_ITMECODES);
        return result(startedForResult(main, IGHelperActivity.class), IGItemcodeResult.class);
    }

    @Test
    public void itemCodesComeFromTheServerThenTheCache() {
        MainActivity main = launch();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the status is -3003; back online but not yet signed in, it is
        // -3006.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(-3003, itemcodes(main).status);
        shadowOf(network).setActiveNetworkInfo(online);
        assertEquals(-3006, itemcodes(main).status);

        // Once signed in, the list comes from the server with status 1, built from its topuplist
        // data file.
        signIn(main);
        IGItemcodeResult list = itemcodes(main);
        assertEquals(1, list.status);
        assertEquals("casino.adr.usd2.99", list.itemcodes[0].itemcode);
        assertEquals("myr", list.itemcodes[0].value[1].currency);

        // A second call makes no topuplist request yet returns three items, so the first list was
        // kept.
        long lists = requests("/mobile/topuplist");
        assertEquals(3, itemcodes(main).itemcodes.length);
        assertEquals(lists, requests("/mobile/topuplist"));
    }

    @Test
    public void selectionPageReturnsTheChosenItem() {
        MainActivity main = launch();
        String session = signIn(main);
        // The page loaded is the google_wallet channel URL built from the store address, the
        // session and the 1 passed here.
        SDK.startActivityForItemcodesSelection(main, SDK.REQUEST_CODE_TOPUP_ITMECODES_SELECT, 1, "t1", "u1", "");
        Activity helper = startedForResult(main, IGHelperActivity.class);
        assertEquals(STORE + "/channel/google_wallet/" + session + "/1",
                shadowOf(webViewOf(ShadowDialog.getLatestDialog())).getLastLoadedUrl());
        // Reporting a start on a continue/item path is how the page hands back its choice: the
        // helper finishes with that item code and status 1.
        pageStarted(STORE + "/continue/item/casino.adr.usd9.99");
        IGItemcodeSelected selected = result(helper, IGItemcodeSelected.class);
        assertEquals("casino.adr.usd9.99", selected.itemcode);
        assertEquals(1, selected.status);

        SDK.startActivityForItemcodesSelection(main, SDK.REQUEST_CODE_TOPUP_ITMECODES_SELECT, 1, "t2", "u1", "");
        helper = startedForResult(main, IGHelperActivity.class);
        // Cancelling the dialog instead gives no item code and status -3008.
        ShadowDialog.getLatestDialog().cancel();
        selected = result(helper, IGItemcodeSelected.class);
        assertNull(selected.itemcode);
        assertEquals(-3008, selected.status);
    }

    private void openStore(MainActivity main) {
        main.doActionByData("iapppay", "u1,19,999");
        startedForResult(main, IGHelperActivity.class);
    }

    @Test
    public void smsChannelsShowTheirPanelAndComplete() {
        MainActivity main = launch();
        openStore(main);
        for (String channel : new String[]{"digi", "maxis"}) {
            // Each start URL should show an IGSMSView among the children of the WebView's
            // grandparent; the visible one's confirm button must load the complete URL, which
            // drops the trailing slash. If no panel is visible, confirm stays null and the click
            // fails the test with NullPointerException.
            pageStarted(STORE + "/channel/sms/" + channel + "/start/DATA-" + channel + "/");
            WebView web = webViewOf(ShadowDialog.getLatestDialog());
            ViewGroup store = (ViewGroup) web.getParent().getParent();
            View confirm = null;
            for (int i = 0; i < store.getChildCount(); i++) {
                View child = store.getChildAt(i);
                if (child instanceof IGSMSView && child.getVisibility() == View.VISIBLE) {
                    confirm = child.findViewById(Res.getResid("ig_sms_confirm", Res.Type.id));
                }
            }
            confirm.performClick();
            assertEquals(STORE + "/channel/sms/" + channel + "/complete/DATA-" + channel, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void mimopayFailureIsReported() {
        MainActivity main = launch();
        openStore(main);
        // The channel data travels Base64-encoded in the start URL; the logged error names
        // atm_bca, the serviceid without _api, and the map_id.
        String data = "{\"cert\":\"u1\",\"itemtype\":\"casino.adr.usd9.99\",\"map_id\":\"m-7\",\"currency\":\"IDR\","
                + "\"serviceid\":\"atm_bca_api\",\"amount\":\"50000\"}";
        pageStarted(STORE + "/channel/sms/mimopay/start/" + Base64.encode(data.getBytes()) + "/");
        idleUntil(() -> !ShadowLog.getLogsForTag("Mimopay").isEmpty());
        assertEquals("ERROR [atm_bca, m-7, no Mimopay gateway is reachable]", ShadowLog.getLogsForTag("Mimopay").get(0).msg);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void molPaymentShowsItsUnpaidResult() {
        // Under mcc999 the test expects the MOL channel; item codes are loaded first, and the
        // purchase ends in an alert that starts with the unpaid text.
        MainActivity main = launch();
        signIn(main);
        itemcodes(main);
        main.doActionByData("iapppay", "u1,18,299");
        startedForResult(main, IGHelperActivity.class);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Not paid: no MOL payment service is reachable (walletPay "));
    }
}
