/*
 * Reports the top-up flow's outcomes to its implementer: a payment's transaction fields and
 * counts, the item code list, or a chosen code, each with a status.
 */
package com.beltania.sdk.callback;

import com.beltania.sdk.model.IGItemCode;

public interface IGTopupManagerCallback {
    void onPaymentComplete(String trans_token, String txn_id, String itemcode, String cert, String serverid, int status, int returnTransaction, int totalTransaction);

    void onTopupCodeListReturns(IGItemCode[] topupcodes, int status);

    void onItemCodeSelected(String itemcode, int status);
}
