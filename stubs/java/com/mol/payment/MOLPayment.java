package com.mol.payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the MOL payment SDK (a payment service, not reachable here). Every payment answers
 * unpaid, on the main thread: result is not "A10000", and resultInfo says why.
 */
public class MOLPayment {
    public static final String RESULT_NOT_PAID = "A10001";
    private static boolean sTestMode = false;

    private final String key;
    private final String code;

    public MOLPayment(Activity activity, String key, String code) {
        this.key = key;
        this.code = code;
    }

    public static void setTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public void pinPay(Activity activity, Bundle data, PaymentListener listener) {
        answerUnpaid("pinPay", data, listener);
    }

    public void walletPay(Activity activity, Bundle data, PaymentListener listener) {
        answerUnpaid("walletPay", data, listener);
    }

    private void answerUnpaid(String call, Bundle request, final PaymentListener listener) {
        // The key, the code and the test flag are only logged here, whereas the MOL SDK uses them
        // to sign the request and route it to its sandbox or live server.
        Log.i("MOLPayment", call + " key=" + key + " code=" + code + " test=" + sTestMode + " " + request);
        final Bundle result = new Bundle();
        result.putString("result", RESULT_NOT_PAID);
        result.putString("resultInfo", "Not paid: no MOL payment service is reachable (" + call + " "
                + request.getString("referenceId") + ").");
        result.putString("referenceId", request.getString("referenceId"));
        result.putInt("amount", request.getInt("amount"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBack(0, result);
            }
        });
    }
}
