package com.mimopay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the Mimopay SDK (a payment service, not reachable here). Every execute call answers
 * "ERROR" on the main thread, with the channel, the transaction and the reason as params.
 */
public class Mimopay {
    private final String transactionId;
    private final MimopayInterface callback;
    private boolean log = false;

    /**
     * Only the transaction id and the callback are kept, and every other argument is ignored,
     * whereas the Mimopay SDK uses them to build the payment request.
     */
    public Mimopay(Context context, String emailOrUserId, String merchantCode, String productName, String transactionId,
                   String secretKeyStaging, String secretKeyGateway, String currency, MimopayInterface callback) {
        this.transactionId = transactionId;
        this.callback = callback;
    }

    public void enableLog(boolean enable) {
        log = enable;
    }

    /**
     * This is ignored here, whereas in the Mimopay SDK it chooses between the gateway and staging.
     */
    public void enableGateway(boolean gateway) {
    }

    public void executeTopup() {
        fail("topup");
    }

    public void executeTopup(String channel) {
        fail(channel);
    }

    public void executeATMs() {
        fail("atm");
    }

    public void executeATMs(String channel, String amount) {
        fail(channel);
    }

    public void executeUPointAirtime(String amount) {
        fail("upoint_airtime");
    }

    public void executeUPointHrn() {
        fail("upoint_hrn");
    }

    public void executeXL() {
        fail("xl");
    }

    public void executeXLAirtime(String amount) {
        fail("xl_airtime");
    }

    public void executeXLHrn() {
        fail("xl_hrn");
    }

    public void executeMPointAirtime(String amount) {
        fail("mpoint_airtime");
    }

    private void fail(String channel) {
        final ArrayList<String> params = new ArrayList<String>(Arrays.asList(channel, transactionId,
                "no Mimopay gateway is reachable"));
        if (log) Log.i("Mimopay", "ERROR " + params);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReturn("ERROR", params);
            }
        });
    }
}
