/*
 * Drives top-ups through IGHelperActivity: the web store dialog, early refusals, and a Play
 * billing service bound for the test. Each test starts a payment from a game action or the SDK,
 * then plays the store or buy screen. It reads the IGTopupResult list the helper returns and hands
 * it back, so MainActivity toasts and, on success, records the payment on the club server.
 */
package com.zenneno.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.android.vending.billing.BillingStandIn;
import com.beltania.common.util.Base64;
import com.beltania.sdk.IGHelperActivity;
import com.beltania.sdk.SDK;
import com.beltania.sdk.model.IGTopup;
import com.beltania.sdk.model.IGTopupResult;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppHarness {
    /**
     * Waits for the helper to finish, then reads the list it stored under "result"; the cast is
     * unchecked because intent extras are untyped.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<IGTopupResult> results(Activity helper) {
        idleUntil(helper::isFinishing);
        return (ArrayList<IGTopupResult>) shadowOf(helper).getResultIntent().getSerializableExtra("result");
    }

    private IGHelperActivity pay(MainActivity main) {
        // The game's comma list is u1, 18, 299, and the results below show u1 as the character id.
        main.doActionByData("iapppay", "u1,18,299");
        return startedForResult(main, IGHelperActivity.class);
    }

    /**
     * Waits for at least the given number of new toasts; the success tests pass two and the
     * failure tests pass one.
     */
    private void handBackAndWait(MainActivity main, IGHelperActivity helper, int toasts) {
        int shown = ShadowToast.shownToastCount();
        handBack(main, helper);
        idleUntil(() -> ShadowToast.shownToastCount() >= shown + toasts);
    }

    @Test
    public void webStorePaymentNotifiesTheClubServer() {
        MainActivity main = launch();
        int payments = server.payments.size();
        IGHelperActivity helper = pay(main);
        WebView web = webViewOf(ShadowDialog.getLatestDialog());
        // The dialog's first page is the store's v3 page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(STORE + "/v3/"));
        // The txn id is read back from the helper's params, because the store's result that the
        // test builds carries the same id.
        String txn = ((IGTopup) helper.getIntent().getSerializableExtra("params")).txn_id;
        String json = "{\"trans_token\":\"tok-1\",\"trans_txnid\":\"" + txn + "\",\"trans_currency\":\"myr\","
                + "\"trans_itemcode\":\"casino.adr.usd2.99\",\"trans_credit\":12.9}";
        // The process URL carries the Base64 JSON result and the continue URL follows; after that
        // the helper finishes.
        pageStarted(STORE + "/process/1/" + Base64.encode(json.getBytes()));
        pageStarted(STORE + "/continue/");

        IGTopupResult result = results(helper).get(0);
        assertEquals(1, result.status);
        assertEquals("casino.adr.usd2.99", result.itemcode);
        assertEquals("u1", result.character_id);
        handBackAndWait(main, helper, 2);
        assertEquals("Recharge success!", toast());
        // The club server is notified after the hand-back and asynchronously, so the test waits
        // for a new payment record.
        idleUntil(() -> server.payments.size() > payments);
        assertEquals("tok-1", server.payments.get(server.payments.size() - 1).get("trans_token"));
        assertEquals(txn, server.payments.get(server.payments.size() - 1).get("txn_id"));
    }

    @Test
    public void closingTheStoreFails() {
        MainActivity main = launch();
        IGHelperActivity helper = pay(main);
        // Cancelling the store dialog finishes the helper with status -3008.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(-3008, results(helper).get(0).status);
        handBackAndWait(main, helper, 1);
        assertEquals("Recharge failed! ", toast());
    }

    @Test
    public void repeatedTransactionAndNoConnectionAreRefused() {
        MainActivity main = launch();
        // The second top-up reuses the txn id while the first helper is still open, and it
        // finishes at once with -3014.
        SDK.startActivityForTopup(main, SDK.REQUEST_CODE_TOPUP, 1, "casino.adr.usd2.99", "txn-dup", "u1", "");
        startedForResult(main, IGHelperActivity.class);
        SDK.startActivityForTopup(main, SDK.REQUEST_CODE_TOPUP, 1, "casino.adr.usd2.99", "txn-dup", "u1", "");
        assertEquals(-3014, results(startedForResult(main, IGHelperActivity.class)).get(0).status);

        // With no active network, the next top-up finishes with -3003.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IGHelperActivity helper = pay(main);
        assertEquals(-3003, results(helper).get(0).status);
        handBackAndWait(main, helper, 1);
        assertEquals("Recharge failed! ", toast());
    }

    /** Installs the Play Store and binds its billing stand-in. */
    private void installPlayBilling() {
        // Installing the package lets the billing code find the Play Store, and the bind intent is
        // answered by the local billing service object.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(vending);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new BillingStandIn(app));
    }

    /** Runs the billing buy screen that the helper opened; hands its result to the helper if asked. */
    private static void buyScreen(IGHelperActivity helper, boolean answer) {
        // The helper launches the buy screen through an IntentSender, so the test waits for that
        // request before building the screen activity.
        idleUntil(() -> shadowOf(helper).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentForResult request = shadowOf(helper).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(BillingStandIn.BuyActivity.class, request.intent).setup().get();
        // Without an answer the screen's result is dropped, as if the app had stopped before
        // hearing of the purchase.
        if (answer) {
            shadowOf(helper).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    @Test
    public void playBillingAnswersUnpaidUnlessATestPays() {
        installPlayBilling();
        MainActivity main = launch();
        // Each billing test signs in by device before paying.
        signIn(main);

        IGHelperActivity helper = pay(main);
        // Unless payNextPurchase was called, the buy screen answers unpaid, and the helper reports
        // -3008 with the item code kept.
        buyScreen(helper, true);
        IGTopupResult unpaid = results(helper).get(0);
        assertEquals(-3008, unpaid.status);
        assertEquals("casino.adr.usd2.99", unpaid.itemcode);

        // Play answers OK, but with the purchase in its cancelled state.
        IGHelperActivity cancelled = pay(main);
        idleUntil(() -> shadowOf(cancelled).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentForResult request = shadowOf(cancelled).getNextStartedActivityForResult();
        // The purchase JSON echoes the developerPayload from the buy request and is delivered
        // straight to the helper's onActivityResult.
        String purchase = "{\"purchaseState\":1,\"developerPayload\":\"" + request.intent.getStringExtra("developerPayload") + "\"}";
        shadowOf(cancelled).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));
        // Only the item code is checked for this purchase; its status is not asserted.
        assertEquals("casino.adr.usd2.99", results(cancelled).get(0).itemcode);

        // Marks the next purchase as paid, so the buy screen that follows reports success.
        BillingStandIn.payNextPurchase();
        helper = pay(main);
        buyScreen(helper, true);
        IGTopupResult result = results(helper).get(0);
        assertEquals(1, result.status);
        assertEquals("casino.adr.usd2.99", result.itemcode);
        handBackAndWait(main, helper, 2);
        assertEquals("Recharge success!", toast());
        // Consumed: the same item can be bought again.
        assertEquals(0, new BillingStandIn(app).getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void pendingPurchaseIsCompletedLater() {
        installPlayBilling();
        MainActivity main = launch();
        signIn(main);

        // With nothing pending, the retry helper finishes with an empty list.
        SDK.startActivityToProcessPendingTransaction(main, SDK.REQUEST_CODE_TOPUP_RETRY);
        assertEquals(0, results(startedForResult(main, IGHelperActivity.class)).size());

        // Paid, but the app stopped before it heard of it.
        BillingStandIn.payNextPurchase();
        // The purchase is paid but never handed to the helper, so it stays with the billing
        // service for the retry to find.
        buyScreen(pay(main), false);

        int payments = server.payments.size();
        SDK.startActivityToProcessPendingTransaction(main, SDK.REQUEST_CODE_TOPUP_RETRY);
        // The retry recovers the purchase with status 1 and the original character u1.
        IGHelperActivity helper = startedForResult(main, IGHelperActivity.class);
        IGTopupResult result = results(helper).get(0);
        assertEquals(1, result.status);
        assertEquals("u1", result.character_id);
        handBackAndWait(main, helper, 2);
        // showedToast is used because two toasts appear; the retry's text differs from a direct
        // purchase's.
        assertTrue(ShadowToast.showedToast("Recharge successed! "));
        idleUntil(() -> server.payments.size() > payments);
        // The first new payment record on the club server carries the recovered purchase's trans
        // token.
        assertEquals(result.trans_token, server.payments.get(payments).get("trans_token"));
    }
}
