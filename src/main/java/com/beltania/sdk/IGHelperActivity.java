/*
 * Runs one SDK operation per launch and hands its outcome back to the caller as an activity
 * result. onCreate reads a mode from the launching Intent's flags, or from saved state after
 * recreation, and starts login, topup, item code listing, retry or item code selection. In login
 * mode, lifecycle and back events go to a LoginHelper. The IGTopupManagerCallback methods build a
 * result object, put it under the "result" extra with RESULT_OK and finish. onSaveInstanceState
 * stores the extras and flags so a recreated instance can rebuild its intent.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.beltania.common.notification.Gcm;
import com.beltania.common.util.Console;
import com.beltania.common.util.Res;
import com.beltania.sdk.callback.IGTopupManagerCallback;
import com.beltania.sdk.model.IGItemCode;
import com.beltania.sdk.model.IGItemcodeResult;
import com.beltania.sdk.model.IGItemcodeSelected;
import com.beltania.sdk.model.IGTopup;
import com.beltania.sdk.model.IGTopupResult;
import com.beltania.sdk.util.Properties;

import java.util.ArrayList;

public class IGHelperActivity extends Activity implements IGTopupManagerCallback {
    SDK sdk = null;

    /**
     * Collects one entry per reported transaction across several onPaymentComplete calls, and is
     * sent as one list when the last transaction is reported.
     */
    private ArrayList<IGTopupResult> payment_result = new ArrayList<IGTopupResult>();
    /**
     * Set only in login mode; every lifecycle method checks it for null before forwarding.
     */
    private LoginHelper loginHelper = null;
    /**
     * Assigned only in item code selection mode.
     */
    private IGTopup params = null;

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        FacebookSdk.sdkInitialize(this);
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, Properties.getFacebookAppID());
    }

    /**
     * Without a login helper the activity finishes with no result set, so the caller receives
     * RESULT_CANCELED.
     */
    @Override public void onBackPressed() {
        if(loginHelper!=null){
            loginHelper.onBackPressed();
        }
        else {
            Console.d("finished with onBackPressed");
            finish();
        }
    }


    public void onStart() {
        super.onStart();
        if (loginHelper != null) {
            loginHelper.onStart();
        }
    }

    public void onStop() {
        super.onStop();
        if (loginHelper != null) {
            loginHelper.onStop();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Passes the teardown on to the SDK object that onCreate created.
        if (sdk != null) {
            sdk.onDestroy();
        }
        if (loginHelper != null) {
            loginHelper.onDestroy();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gcm.getGCMRecipientID(this);
        sdk = new SDK(this);

        Intent intent = getIntent();
        if (intent == null) {
            // Rebuilds an intent from the saved bundle: the extras and the "FLAG" value written by
            // onSaveInstanceState.
            if (savedInstanceState != null) {
                Console.d("onCreate, intent = null, try to get data from savedInstanceState");
                intent = new Intent();
                intent.putExtras(savedInstanceState);
                intent.setFlags(savedInstanceState.getInt("FLAG"));

            }
        }

        if (intent != null) {

            // The Intent's flags field carries a FLAGS mode value, not Android launch flags. At
            // most one of the following checks matches, since each compares for equality.
            if(intent.getFlags() == FLAGS.LOGIN) {
                loginHelper = new LoginHelper(this);
                loginHelper.handleLogin(intent);
            }

            if (intent.getFlags() == FLAGS.TOPUP) {
                if (intent.getExtras() != null) {
                    // Passes this activity, which implements IGTopupManagerCallback, when the
                    // topup manager is created.
                    IGTopupManager tm = sdk.getTopupManager(this);
                    // The "params" extra must hold an IGTopup. Its fields go to topup in the order
                    // magic number, item code, transaction id, character id, server id.
                    IGTopup params = (IGTopup) intent.getExtras().get("params");
                    tm.topup(params.magic_num, params.itemcode, params.txn_id, params.character_id, params.serverid);
                }
            }


            // Needs no extras; the list comes back through onTopupCodeListReturns.
            if (intent.getFlags() == FLAGS.TOPUP_ITEMCODE) {
                Console.d("TOPUP_ITEMCODE_HELPER");
                IGTopupManager tm = sdk.getTopupManager(this);
                tm.getTopupCodeList();

            }

            // Takes no input from the intent.
            if (intent.getFlags() == FLAGS.TOPUP_RETRY) {
                IGTopupManager tm = sdk.getTopupManager(this);
                tm.checkAndConsume();
            }

            // Show the itemcode selection for the given magic_num
            if (intent.getFlags() == FLAGS.TOPUP_ITEMCODE_SELECT) {
                if (intent.getExtras() != null) {
                    IGTopupManager tm = sdk.getTopupManager(this);
                    // Stored in the field, unlike the local params in topup mode.
                    params = (IGTopup) intent.getExtras().get("params");

                    tm.showItemcodeSelection(params.magic_num);
                }
            }

        } else {
            Console.e("onCreate, nothing pass from caller, donno what to do, finishing...");
            finish();
        }

    }

    /**
     * E.g. in topup mode the bundle receives the "params" extra and FLAG=2, which onCreate reads
     * back if it is recreated with no intent.
     */
    protected void onSaveInstanceState(Bundle outState) {
        Console.d("onSaveInstanceState");
        Intent intent = getIntent();
        if (intent != null) {
            if (outState != null) {
                if (intent.getExtras() != null) {
                    outState.putAll(intent.getExtras());
                }
                outState.putInt("FLAG", intent.getFlags());
            }
        }
    }

    /**
     * Forwards every activity result to the SDK object without looking at request codes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Console.d("onActivityResult:" + requestCode + ":" + resultCode);
        if (sdk != null) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called once per transaction. Every result is kept but status 1 without a token, which only
     * says there was nothing to process. The list is returned once returnTransaction reaches
     * totalTransaction, e.g. at 3 of 3.
     */
    @Override
    public void onPaymentComplete(String trans_token, String txn_id,String itemcode,String cert,String serverid, int status, int returnTransaction, int totalTransaction) {
        // To inform the client that the payment is complete.
        Console.d("onPaymentComplete, returnTransaction=" + returnTransaction + ",totalTransaction=" + totalTransaction + ",status=" + status + ",txn_id=" + txn_id);

        // character_id is filled from the cert argument, and point comes from the item code.
        IGTopupResult rtv = new IGTopupResult();
        rtv.character_id = cert;
        rtv.server_id = serverid;
        rtv.trans_token = trans_token;
        rtv.txn_id = txn_id;
        rtv.itemcode = itemcode;
        rtv.status = status;
        rtv.point = IGTopupManager.getGamePointFromItemcode(itemcode);

        // E.g. status 1 with a null token is dropped, status 1 with a token is kept, and any other
        // status is kept even without a token.
        if(status != 1 || trans_token!=null) payment_result.add(rtv);



        // Only shows a toast; since -3026 is neither fault-report code, the completion check in
        // the last branch still runs.
        if(status == ERR.ERR_NO_PROMO_AVAILABLE){
            Toast.makeText(this, Res.getString("ig_sdk_text_msg_err_3025"), Toast.LENGTH_LONG).show();
        }

        // For the two fault-report statuses the result is returned from the dialog's OK handler,
        // not from the transaction-count check.
        if(status == ERR.ERR_REPORT_FAULT_TOPUP_SUCCESS) {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("Topup")
                    .setMessage("Reported a fault topup transaction to server.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {

                                Intent data = new Intent();

                                Console.d("finished with onPaymentComplete:" + payment_result);
                                data.putExtra("result", payment_result);
                                setResult(Activity.RESULT_OK, data);
                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    });
            AlertDialog a = b.create();
            a.show();

        }else

        if(status == ERR.ERR_REPORT_FAULT_TOPUP_FAILED) {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("Topup")
                    .setMessage("Failed to report fault topup.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {

                                Intent data = new Intent();

                                Console.d("finished with onPaymentComplete:" + payment_result);
                                data.putExtra("result", payment_result);
                                setResult(Activity.RESULT_OK, data);
                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    });
            AlertDialog a = b.create();
            a.show();

        }else {

            //all transaction completed
            if (totalTransaction <= returnTransaction) {

                // E.g. with totalTransaction 3, a call with returnTransaction 2 only records its
                // entry, and the call with 3 returns the whole list.
                Intent data = new Intent();

                Console.d("finished with onPaymentComplete:" + payment_result);
                data.putExtra("result", payment_result);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }


    }


    /**
     * Acts only in TOPUP_ITEMCODE mode; in any other mode the returned list is ignored and the
     * activity stays open.
     */
    @Override
    public void onTopupCodeListReturns(IGItemCode[] topupcodes,int status) {
        // To inform the client that the topup list has returned.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getFlags() == FLAGS.TOPUP_ITEMCODE) {
                IGItemcodeResult rtv = new IGItemcodeResult();
                rtv.itemcodes = topupcodes;
                rtv.status = status;
                Console.d("finished with onTopupCodeListReturns:" + status);
                Intent data = new Intent();
                data.putExtra("result", rtv);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }


    /**
     * Returns the selection and finishes in any mode. The status is passed through unchanged.
     */
    @Override
    public void onItemCodeSelected(String itemcode,int status) {
        IGItemcodeSelected rtv = new IGItemcodeSelected();
        rtv.itemcode = itemcode;
        rtv.status = status;

        Log.e("igsdk","finished with onItemCodeSelected:" + itemcode + ":status=" + status);

        Intent data = new Intent();
        data.putExtra("result",rtv);
        setResult(Activity.RESULT_OK, data);

        finish();

    }
}
