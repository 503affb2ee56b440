/*
 * Runs the Facebook OAuth login inside a full-screen dialog and reports the outcome to an
 * IGAuthManagerCallback. show() loads the mobile OAuth dialog with a token response and a custom
 * fbconnect redirect. The WebViewClient watches navigations for that redirect, extracts the access
 * token or error from the URL through parseUrl and decodeUrl, and reports it. nIsComplete links
 * the two exit paths: a success or error result sets it before dismiss(), so dismiss() reports a
 * cancel only when no result was sent. The layout built in the constructor reaches the screen
 * through onCreate, which runs during show().
 */
package com.beltania.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.beltania.common.util.Console;
import com.beltania.sdk.ERR;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.util.Properties;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class IGFacebookView extends Dialog {

    /**
     * Receives the login result; dismiss() checks it for null before reporting a cancel.
     */
    private IGAuthManagerCallback nEvent = null;
    private FrameLayout nMainLayout = null;
    private WebView nWebView = null;
    private ProgressBar nProgressBar = null;
    /**
     * False from each show() until a success redirect is seen; dismiss() reads it to decide
     * whether to report a cancel.
     */
    private boolean nIsComplete = false;

    public IGFacebookView(Context pContext, IGAuthManagerCallback pEvent) {
        super(pContext);
        Console.d("IGFacebookView: generating view");

        nEvent = pEvent;

        nMainLayout = new FrameLayout(pContext);
        nMainLayout.removeAllViews();

        nWebView = new WebView(pContext);
        // JavaScript is enabled for the login page, but the page cannot open popup windows on its
        // own.
        nWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        nWebView.getSettings().setJavaScriptEnabled(true);

        nWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView pView, String url) {
                boolean overridden = false;

                // Everything from the first ? or # onward is cut before logging, so the token
                // carried in the fragment is never written to the log.
                Console.d("IGFacebookView: " + url.replaceAll("[?#].*", ""));

                // The prefix must match the redirect_uri set in show(). On success nIsComplete is
                // set before dismiss() so dismiss() does not also send -3008.
                if (url.startsWith("fbconnect://success")) {
                    nIsComplete = true;
                    Bundle values = parseUrl(url);

                    if (values.containsKey("access_token")) {
                        // Success is reported with the token and code 1; the other arguments stay
                        // null.
                        nEvent.onConnected(null, values.getString("access_token"), 1, null);
                    } else {
                        // The error may come under either of two key styles, so each field falls
                        // back to its alternate key; both values may still end up null.
                        String errorCode = values.getString("error");
                        if (errorCode == null)
                            errorCode = values.getString("error_type");

                        String errorDescription = values.getString("error_msg");
                        if (errorDescription == null)
                            errorDescription = values.getString("error_description");

                        Console.e("Facebook return error : [" + errorCode + "][" + errorDescription + "]");
                        // The specific error is only logged; the callback receives only the
                        // generic ERR_UNKNOWN.
                        nEvent.onConnected(null, null, ERR.ERR_UNKNOWN, null);
                    }

                    dismiss();
                    overridden = true;

                } else if (url.startsWith("fbconnect://cancel")) {
                    // Left incomplete, so dismiss() reports the cancel as -3008.
                    dismiss();
                    overridden = true;
                }

                // True keeps the WebView from trying to load the custom-scheme URL; every other
                // URL returns false and loads normally.
                return overridden;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageStarted shows the spinner and this hides it, so it is visible only while a
                // page loads.
                if (nProgressBar != null)
                    nProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (nProgressBar != null)
                    nProgressBar.setVisibility(View.VISIBLE);
            }
        });

        FrameLayout.LayoutParams oLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        nMainLayout.addView(nWebView, oLayoutParams);

        nProgressBar = new ProgressBar(pContext);
        nProgressBar.setIndeterminate(true);

        FrameLayout.LayoutParams oLayoutParams_ProgressBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        oLayoutParams_ProgressBar.gravity = Gravity.CENTER;
        nMainLayout.addView(nProgressBar, oLayoutParams_ProgressBar);
    }

    @Override
    public void dismiss() {
        // Any close that goes through dismiss() with no result sent first, including the cancel
        // redirect, becomes a user cancel.
        if (!nIsComplete && nEvent != null)
            nEvent.onConnected(null, null, ERR.ERR_USER_CANCEL, null);
        Console.d("IGFacebookView: dialog closed");

        super.dismiss();
    }

    @Override
    public void show() {
        // super.show() runs first so onCreate installs the layout; the flag is then reset so a
        // reused dialog can report again.
        super.show();

        nIsComplete = false;
        if (nProgressBar != null)
            nProgressBar.setVisibility(View.VISIBLE);

        Bundle bundle = new Bundle();
        bundle.putString("redirect_uri", "fbconnect://success");
        bundle.putString("client_id", Properties.getFacebookAppID());
        bundle.putString("scope", "publish_actions user_friends public_profile email");
        bundle.putString("display", "touch");
        // A token response type returns the token in the URL fragment, which is why parseUrl also
        // decodes getRef().
        bundle.putString("response_type", "token");
        bundle.putString("type", "user_agent");

        Uri uri = buildUri("m.facebook.com", "dialog/oauth", bundle);
        nWebView.loadUrl(uri.toString());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(nMainLayout);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        // The current attributes are copied so only width and height change, which makes the
        // dialog fill the screen.
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Reloads whatever page the web view currently shows; the null check makes it a no-op without
     * a web view.
     */
    public void refresh() {
        if (nWebView != null) {
            nWebView.reload();
        }
    }

    /**
     * Builds an https URI from the authority, the path and the String entries of parameters.
     * Non-String values are skipped, and appendQueryParameter percent-encodes each key and value.
     */
    private Uri buildUri(String authority, String path, Bundle parameters) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https");
        builder.authority(authority);
        builder.path(path);
        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            if (!(parameter instanceof String)) {
                continue;
            }
            builder.appendQueryParameter(key, (String) parameter);
        }
        return builder.build();
    }

    private Bundle parseUrl(String url) {
        // Swap the custom scheme so java.net.URL can parse it
        url = url.replace("fbconnect", "http");
        try {
            URL u = new URL(url);
            // Query values go in first and fragment values after, so a key present in both keeps
            // the fragment value. A null query or fragment decodes to an empty Bundle.
            Bundle b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            // An unparsable URL gives an empty Bundle, which the caller treats as an error because
            // access_token is missing.
            return new Bundle();
        }
    }

    /**
     * Splits s on & and each pair on =, URL-decoding both sides as UTF-8. Example: a=1&b&c=x=y
     * gives a=1 and b as an empty string, while c splits into three parts and is dropped. A null
     * input gives an empty Bundle.
     */
    private Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2) {
                        params.putString(URLDecoder.decode(v[0], "UTF-8"),
                                URLDecoder.decode(v[1], "UTF-8"));
                    } else if (v.length == 1) {
                        params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    // shouldn't happen
                }
            }
        }
        return params;
    }
}
