/*
 * Drives each login path end to end. doLogin starts IGHelperActivity, and the test then plays the
 * Facebook web dialog, the device's Google account, or the chooser and its email form. The result
 * is handed back so that MainActivity toasts and calls the game. The test then checks the fields
 * MainActivity reports, and that cancels, bad input and refused sessions fail while keeping the
 * previous user.
 */
package com.zenneno.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beltania.sdk.ERR;
import com.beltania.sdk.IGHelperActivity;
import com.beltania.sdk.SDK;
import com.beltania.sdk.model.IGLoginResult;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHarness {
    /**
     * These are the toasts MainActivity shows for each outcome, and their trailing spaces are part
     * of the text.
     */
    private static final String OK = "Login successed! ";
    private static final String FAILED = "Login failed, please try again later! ";

    /**
     * Starts a login of the given type and builds the helper activity that MainActivity opened for
     * a result.
     */
    private IGHelperActivity login(MainActivity main, String type) {
        main.doActionByData("doLogin", type);
        return startedForResult(main, IGHelperActivity.class);
    }

    /** Hands the login back to MainActivity and waits for its toast and the game callback. */
    private void finish(MainActivity main, IGHelperActivity helper, String toast) {
        // The toast count taken beforehand and the cleared native call list make the wait detect
        // this login's own toast and game callback, not earlier ones.
        int shown = ShadowToast.shownToastCount();
        NativeSide.CALLS.clear();
        handBack(main, helper);
        idleUntil(() -> ShadowToast.shownToastCount() > shown && NativeSide.CALLS.contains("doReturnCallFunc"));
        assertEquals(toast, toast());
    }

    private void redirectFacebook(String url) {
        WebView web = webViewOf(ShadowDialog.getLatestDialog());
        // Feeds a URL to the dialog's WebViewClient as if the page had navigated there; the
        // fbconnect URL's fragment carries the token.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void facebookLoginGivesTheClubUser() {
        MainActivity main = launch();
        IGHelperActivity helper = login(main, "fb");
        redirectFacebook("fbconnect://success#access_token=fb-token-1");
        finish(main, helper, OK);

        // After success the SDK holds a session, and MainActivity reports the Facebook user's
        // platform, name prefix, uuid length, gender, picture and status.
        assertTrue(new SDK(main).hasSession());
        assertEquals("fb", main.doActionByData("getPlatform", ""));
        assertTrue(main.doActionByData("getUserName", "").startsWith("fb_"));
        assertEquals(12, main.doActionByData("getUUID", "").length());
        assertEquals("1", main.doActionByData("getGender", ""));
        assertEquals("", main.doActionByData("getPicUrl", ""));
        assertEquals("1", main.doActionByData("getAccountStatus", ""));
    }

    @Test
    public void facebookCancelAndCloseFail() {
        MainActivity main = launch();
        IGHelperActivity helper = login(main, "fb");
        // The cancel redirect finishes the helper with ERR_USER_CANCEL in its result even before
        // anything is handed back.
        redirectFacebook("fbconnect://cancel");
        idleUntil(helper::isFinishing);
        assertEquals(ERR.ERR_USER_CANCEL, ((IGLoginResult) shadowOf(helper).getResultIntent().getSerializableExtra("result")).status);
        finish(main, helper, FAILED);

        helper = login(main, "fb");
        // Closing the dialog, rather than redirecting, also ends in the failure toast.
        ShadowDialog.getLatestDialog().cancel();
        finish(main, helper, FAILED);
    }

    @Test
    public void googleLoginUsesTheDevicesAccount() {
        Account account = new Account("player@gmail.com", "com.google");
        // The Google path reads the device's account and the token stored for the oauth2:email
        // scope.
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:email", "google-token-1");
        MainActivity main = launch();
        finish(main, login(main, "gg"), OK);
        assertEquals("google", main.doActionByData("getPlatform", ""));
    }

    @Test
    public void googleLoginWithoutAnAccountFails() {
        MainActivity main = launch();
        IGHelperActivity helper = login(main, "gg");
        // With no account on the device, the helper finishes by itself with ERR_USER_ACCOUNT_NA.
        idleUntil(helper::isFinishing);
        assertEquals(ERR.ERR_USER_ACCOUNT_NA, ((IGLoginResult) shadowOf(helper).getResultIntent().getSerializableExtra("result")).status);
    }

    private void chooseEmail(MainActivity main, String email, String password, String toast) {
        IGHelperActivity helper = login(main, "ig");
        // Item 2 of the chooser opens the email form; item 3 logs in by device, as the next test
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form's custom view holds a LinearLayout whose first two children are the email field
        // and the password field.
        LinearLayout fields = find(form.getWindow().getDecorView().findViewById(android.R.id.custom), LinearLayout.class);
        ((EditText) fields.getChildAt(0)).setText(email);
        ((EditText) fields.getChildAt(1)).setText(password);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finish(main, helper, toast);
    }

    @Test
    public void chooserLogsInByDeviceAndByEmail() {
        MainActivity main = launch();
        IGHelperActivity helper = login(main, "ig");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        finish(main, helper, OK);
        assertEquals("device", main.doActionByData("getPlatform", ""));

        chooseEmail(main, "ann@club.example", "secret1", OK);
        assertEquals("email", main.doActionByData("getPlatform", ""));
        assertEquals("ann", main.doActionByData("getUserName", ""));

        // The account keeps its password: a wrong one is refused by the SDK server.
        chooseEmail(main, "ann@club.example", "secret2", FAILED);
        // A refused login keeps the user name from the last successful one.
        assertEquals("ann", main.doActionByData("getUserName", ""));
    }

    @Test
    public void backOnTheChooserFails() {
        MainActivity main = launch();
        IGHelperActivity helper = login(main, "ig");
        // Backing out of the chooser counts as a failed login.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        finish(main, helper, FAILED);
    }

    @Test
    public void clubServerRefusalKeepsTheFields() {
        MainActivity main = launch();
        String before = main.doActionByData("getUUID", "");
        // A status-1 result carrying a session id the server never issued is delivered straight to
        // onActivityResult, so only MainActivity's own follow-up can refuse it.
        IGLoginResult unknown = new IGLoginResult();
        unknown.status = 1;
        unknown.sessionid = "not-issued";
        NativeSide.CALLS.clear();
        shadowOf(main).callOnActivityResult(SDK.REQUEST_CODE_LOGIN, Activity.RESULT_OK, new Intent().putExtra("result", unknown));
        idleUntil(() -> NativeSide.CALLS.contains("doReturnCallFunc"));
        assertEquals(FAILED, toast());
        // The uuid matches before and after, so a refusal leaves the stored fields untouched.
        assertEquals(before, main.doActionByData("getUUID", ""));
    }

    @Test
    public void emailIsCheckedBeforeAnyRequest() {
        MainActivity main = launch();
        long logins = requests("/mobile/login");
        // The address has no at sign, so the helper must fail with ERR_EMAIL_FORMAT on its own.
        SDK.startActivityForLogin(main, SDK.REQUEST_CODE_LOGIN, SDK.LOGIN_PLATFORM.email, "player.example.com", "secret1");
        IGHelperActivity helper = startedForResult(main, IGHelperActivity.class);
        idleUntil(helper::isFinishing);
        assertEquals(ERR.ERR_EMAIL_FORMAT, ((IGLoginResult) shadowOf(helper).getResultIntent().getSerializableExtra("result")).status);
        // After a pause the count for the login path is unchanged, which shows no request went
        // out.
        idleFor(200);
        assertEquals(logins, requests("/mobile/login"));
    }
}
