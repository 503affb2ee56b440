/*
 * Shows the top-up web page in a full-screen dialog and reports which item the user picked.
 * show(int) loads the payment channel page for the cached session token. The WebViewClient checks
 * each page start for the configured top-up URL followed by /continue/. On a match it stops
 * loading, records an item code when the next segment is item, and dismisses. dismiss() then
 * passes the recorded code, or a user cancel, to the WebItemcodeSelected callback.
 */
package com.beltania.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.sdk.ERR;
import com.beltania.sdk.util.Properties;

@SuppressLint("SetJavaScriptEnabled")
public class IGTopupSelectItemView extends Dialog {

    /**
     * Static, so every instance shares the value last set by a constructor; the page-start check
     * reads it at load time.
     */
    private static String PAYMENT_URL = null;
    private static String PAYMENT_COMPLETE_URL = "/continue/";

    private FrameLayout nMainLayout = null;
    private FrameLayout nWebViewContainer = null;

    private WebView nWebView = null;
    private ProgressBar nProgressBar = null;
    private boolean nIsComplete = false;
    private WebItemcodeSelected nOnComplete = null;
    /**
     * Set only when a continue URL with item is seen; it is an empty string when no code follows
     * item.
     */
    private String selectedItemcode = null;

    public IGTopupSelectItemView(Context pContext, WebItemcodeSelected callback) {
        super(pContext);
        Console.d("IGTopupManager: generating view");
        PAYMENT_URL = Properties.getTopUpURL();

        nMainLayout = new FrameLayout(pContext);
        nWebViewContainer = new FrameLayout(pContext);
        nOnComplete = callback;

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 99)
                    showProgress(true);
                else
                    showProgress(false);
            }
        };

        nWebView = new WebView(pContext);
        setWebView(nWebView);
        nWebView.getSettings().setJavaScriptEnabled(true);
        nWebView.setWebChromeClient(webChromeClient);

        nWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                Log.e("sdk", url);

                // The payment page redirects to the continue URL; "item/<code>" marks a selection
                if (url.startsWith(PAYMENT_URL + PAYMENT_COMPLETE_URL)) {
                    // Example with base B: B/continue/item/gold100 leaves item/gold100 and gives
                    // code gold100, and B/continue/item gives an empty code. B/continue/back is
                    // not item and counts as a cancel. The item check ignores case.
                    String[] tmp = url.replace(PAYMENT_URL + PAYMENT_COMPLETE_URL, "").split("/");
                    if (tmp[0].toLowerCase().equals("item")) {
                        nIsComplete = true;

                        if (tmp.length == 1)
                            selectedItemcode = "";
                        else
                            selectedItemcode = tmp[1];

                        // Loading stops before dismiss so the continue page itself is never shown.
                        nWebView.stopLoading();
                        dismiss();
                    } else {
                        nIsComplete = false;
                        nWebView.stopLoading();
                        dismiss();
                    }
                }
            }
        });

        nProgressBar = new ProgressBar(pContext);
        nProgressBar.setIndeterminate(true);

        nMainLayout.removeAllViews();

        FrameLayout.LayoutParams oLayoutParams_WebViewContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        nMainLayout.addView(nWebViewContainer,
                oLayoutParams_WebViewContainer);

        FrameLayout.LayoutParams oLayoutParams_ProgressBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        oLayoutParams_ProgressBar.gravity = Gravity.CENTER;
        nMainLayout.addView(nProgressBar, oLayoutParams_ProgressBar);
    }

    @Override
    public void dismiss() {
        // Reports on every dismiss: after a selection it sends the recorded code with 1. Otherwise
        // it sends null with ERR_USER_CANCEL, including when the dialog is closed some other way.
        if (nIsComplete) {
            if (nOnComplete != null) {
                nOnComplete.onWebItemcodeSelected(selectedItemcode, 1);
            }
        } else {
            if (nOnComplete != null) {
                nOnComplete.onWebItemcodeSelected(null, ERR.ERR_USER_CANCEL);
            } else {
                Console.d("OnComplete = null");
            }
        }

        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(nMainLayout);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * The web view fills its container, which sits under the spinner because the container is
     * added to the main layout first.
     */
    private void setWebView(WebView webView) {
        FrameLayout.LayoutParams oLayoutParams_WebViewContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        nWebViewContainer.addView(webView, oLayoutParams_WebViewContainer);
    }

    private void showProgress(boolean show) {
        if (nProgressBar != null) {
            if (show)
                nProgressBar.setVisibility(View.VISIBLE);
            else
                nProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the flag and shows the dialog so onCreate installs the layout, then loads
     * PAYMENT_URL/channel/google_wallet/<token>/<showPromo>. When Properties.isMol() is true the
     * promo flag is forced to 1, so a call with 0 loads .../<token>/1.
     */
    public void show(int showPromo) {

        nIsComplete = false;
        show();

        if (Properties.isMol()) {
            showPromo = 1;
        }
        Console.d(PAYMENT_URL + "/channel/google_wallet/" + CacheVariable.getLastToken() + "/" + showPromo);
        nWebView.loadUrl(PAYMENT_URL + "/channel/google_wallet/" + CacheVariable.getLastToken() + "/" + showPromo);
    }

    /**
     * itemcode is non-null with code 1 after a selection, and null with ERR_USER_CANCEL otherwise.
     */
    public interface WebItemcodeSelected {
        void onWebItemcodeSelected(String itemcode, int errorCode);
    }
}
