/*
 * Owned purchases sit in a static map shared by every instance, so they outlive a single binding.
 * Unlike Play's billing service, the calls ignore the API version and purchase type, and
 * getPurchases returns every owned purchase at once where Play pages large lists with a
 * continuation token.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, bound for the com.android.vending bind intent.
 * Its buy screen (BuyActivity) answers unpaid: RESULT_CANCELED with the user-cancel response code.
 * Only payNextPurchase, a test's own call, makes the next buy screen pay; that purchase is owned
 * until it is consumed.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "BillingStandIn";
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases by purchase token. */
    private static final Map<String, JSONObject> OWNED = new LinkedHashMap<String, JSONObject>();
    private static boolean payNext = false;

    private final Context context;

    public BillingStandIn(Context context) {
        this.context = context;
    }

    public static void payNextPurchase() {
        payNext = true;
    }

    private static boolean takePayment() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.i(TAG, "getBuyIntent " + sku + " payload " + developerPayload);
        Bundle bundle = new Bundle();
        for (JSONObject purchase : OWNED.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return bundle;
            }
        }
        Intent buy = new Intent(context, BuyActivity.class)
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : OWNED.values()) {
            data.add(purchase.toString());
            // Play signs each purchase's data with the app's key; every signature here, and in the
            // buy screen's answer, is an empty string.
            signatures.add("");
        }
        Log.i(TAG, "getPurchases " + data);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.i(TAG, "consumePurchase " + purchaseToken);
        return OWNED.remove(purchaseToken) != null ? 0 : RESULT_ITEM_NOT_OWNED;
    }

    /** The buy screen. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = new Intent();
            if (!takePayment()) {
                data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                setResult(RESULT_CANCELED, data);
            } else {
                try {
                    String token = UUID.randomUUID().toString();
                    JSONObject purchase = new JSONObject()
                            .put("orderId", "GPA." + UUID.randomUUID())
                            .put("packageName", getIntent().getStringExtra("packageName"))
                            .put("productId", getIntent().getStringExtra("sku"))
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", getIntent().getStringExtra("developerPayload"))
                            .put("purchaseToken", token);
                    OWNED.put(token, purchase);
                    data.putExtra("RESPONSE_CODE", 0);
                    data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                    data.putExtra("INAPP_DATA_SIGNATURE", "");
                    setResult(RESULT_OK, data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Log.i(TAG, "buy screen answers " + data.getExtras());
            finish();
        }
    }
}
