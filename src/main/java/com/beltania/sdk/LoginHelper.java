/*
 * Reads the IGLogin extra "params" from the starting intent, then either connects at once or shows
 * dialogs first. The chooser leads to connect, or for email to a form whose two fields become
 * account and account_info. Every ending goes through onConnected: the platform's reply, a back
 * press or a cancelled dialog. It sets RESULT_OK with the result and finishes the activity.
 * mDialog tracks the dialog on screen so onDestroy can dismiss it.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beltania.common.util.Console;
import com.beltania.sdk.auth.IGAuthPlatform;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.model.IGLogin;
import com.beltania.sdk.model.IGLoginResult;

/**
 * Runs a login inside IGHelperActivity: the chosen platform, or for "all" a chooser of the four.
 * The activity finishes with an IGLoginResult under "result".
 */
class LoginHelper implements IGAuthManagerCallback {
    /**
     * Parallel arrays: the chooser's index which picks CHOICES[which] and shows
     * CHOICE_NAMES[which], so both must keep the same order and length.
     */
    private static final SDK.LOGIN_PLATFORM[] CHOICES = {
            SDK.LOGIN_PLATFORM.fb, SDK.LOGIN_PLATFORM.google, SDK.LOGIN_PLATFORM.email, SDK.LOGIN_PLATFORM.device};
    private static final String[] CHOICE_NAMES = {"Facebook", "Google", "Email", "Device"};

    /**
     * The host activity, which supplies the sdk whose auth manager runs the login and which
     * receives the result.
     */
    private final transient IGHelperActivity mActivity;
    private transient Dialog mDialog = null;

    LoginHelper(IGHelperActivity activity) {
        mActivity = activity;
    }

    public void handleLogin(Intent intent) {
        IGLogin params = (IGLogin) intent.getSerializableExtra("params");
        // A missing extra is treated like all and opens the chooser.
        if (params == null || params.platform == SDK.LOGIN_PLATFORM.all) {
            showChooser();
        } else {
            connect(params.platform, params.account, params.account_info);
        }
    }

    private void connect(SDK.LOGIN_PLATFORM platform, String account, String account_info) {
        Console.d("LoginHelper: " + platform);
        // This helper is passed as the auth callback, so the platform's reply comes back to
        // onConnected below.
        mActivity.sdk.getAuthManager(this).connect(platform, account, account_info);
    }

    private void showChooser() {
        show(new AlertDialog.Builder(mActivity).setTitle("Login")
                .setItems(CHOICE_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared because picking an item closes the chooser; askEmail then stores
                        // its own form in mDialog.
                        mDialog = null;
                        // Email needs credentials first, while the other choices connect with null
                        // account and account_info.
                        if (CHOICES[which] == SDK.LOGIN_PLATFORM.email) {
                            askEmail();
                        } else {
                            connect(CHOICES[which], null, null);
                        }
                    }
                }));
    }

    private void askEmail() {
        final EditText email = new EditText(mActivity);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = new EditText(mActivity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(mActivity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(email);
        fields.addView(password);
        show(new AlertDialog.Builder(mActivity).setTitle("Email").setView(fields)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog = null;
                        // The password field's text is passed as account_info, where EmailPlatform
                        // checks and hashes it.
                        connect(SDK.LOGIN_PLATFORM.email, email.getText().toString(), password.getText().toString());
                    }
                }));
    }

    private void show(AlertDialog.Builder builder) {
        // Every dialog gets the same cancel path, so backing out of any of them finishes with
        // ERR_USER_CANCEL.
        mDialog = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        }).show();
    }

    @Override
    public void onConnected(IGAuthPlatform auth, String username, int err_code, Boolean newuser) {
        Console.d("LoginHelper: connected " + err_code);
        IGLoginResult result = new IGLoginResult();
        result.status = err_code;
        // Only status 1 carries the username as sessionid. err_code 1 with "abc" gives sessionid
        // "abc"; any other code gives null.
        result.sessionid = err_code == 1 ? username : null;
        Intent data = new Intent();
        data.putExtra("result", result);
        // RESULT_OK is set for failures and cancels too, so the caller must read status from the
        // result to tell them apart.
        mActivity.setResult(Activity.RESULT_OK, data);
        mActivity.finish();
    }

    public void onBackPressed() {
        // A cancel is reported as an ordinary result with ERR_USER_CANCEL.
        onConnected(null, null, ERR.ERR_USER_CANCEL, null);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        // Dismissing here keeps a dialog from staying attached to a destroyed activity.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
