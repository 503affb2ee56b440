/*
 * Shows a web page in a full-screen dialog, loaded by posting the cached session token and the
 * game id to a given URL. The page stays in place: every navigation it starts is handed to an
 * external browser, and load or SSL errors appear as toasts. A spinner follows the page's load
 * progress. A close button in the top-right corner stays hidden for five seconds after
 * construction and then dismisses the dialog when tapped.
 */
package com.beltania.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Res;
import com.beltania.sdk.util.Properties;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class IGSplashView extends Dialog {

    private FrameLayout nMainLayout = null;
    private WebView nWebView = null;
    private ProgressBar nProgressBar = null;
    private ImageView close = null;

    public IGSplashView(final Context context) {
        super(context);

        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress below 99 shows the spinner and 99 or 100 hides it; for example, 40
                // shows it and 100 hides it.
                if (newProgress < 99)
                    showProgress(true);
                else
                    showProgress(false);
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Lets the page's own window.close() close the whole dialog.
                dismiss();
            }
        };


        nMainLayout = new FrameLayout(context);
        nMainLayout.removeAllViews();

        nWebView = new WebView(context);

        nWebView.getSettings().setJavaScriptEnabled(true);
        // Script may open windows and the view accepts multiple windows; a close request from the
        // page is routed through onCloseWindow above.
        nWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        nWebView.getSettings().setSupportMultipleWindows(true);

        nWebView.setWebChromeClient(wcc);
        nWebView.setWebViewClient(new WebViewClient() {
            // Returns true for every URL, so the splash page itself never navigates away; the
            // initial postUrl load does not pass through this callback.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links from the splash page open in the external browser
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse(url));
                // A link that no app can handle is left alone.
                try {
                    getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the error description as a toast; the dialog stays open.
                Toast.makeText(context, "Error " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Toast.makeText(context, "Error " + error.toString(), Toast.LENGTH_SHORT).show();
                // cancel() stops the load instead of proceeding past the certificate error.
                handler.cancel();
            }
        });

        FrameLayout.LayoutParams oLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        nMainLayout.addView(nWebView, oLayoutParams);

        nProgressBar = new ProgressBar(context);
        nProgressBar.setIndeterminate(true);

        FrameLayout.LayoutParams oLayoutParams_ProgressBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        oLayoutParams_ProgressBar.gravity = Gravity.CENTER;
        nMainLayout.addView(nProgressBar, oLayoutParams_ProgressBar);

        close = new ImageView(context);
        // The close icon is looked up by resource name at runtime through Res.
        close.setImageResource(Res.getResid("ig_sdk_res_close", Res.Type.drawable));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        FrameLayout.LayoutParams oLayoutParams_Close = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Top-right placement; it is drawn above the web view and the spinner because it is added
        // last.
        oLayoutParams_Close.gravity = Gravity.RIGHT | Gravity.TOP;
        nMainLayout.addView(close, oLayoutParams_Close);


        // Keep the close button hidden for the first five seconds
        new AsyncTask<Boolean, Boolean, Boolean>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread, so the button is hidden before the wait
                // begins.
                close.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(Boolean... voids) {

                try {
                    // The wait runs off the UI thread. Its timer starts in the constructor, not in
                    // show().
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, so the button appears sooner.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // onPostExecute runs back on the UI thread, where the view may be changed.
                close.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(nMainLayout);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        layoutParams.copyFrom(window.getAttributes());
        // Width and height are forced to fill the screen, and the other copied attributes are
        // kept.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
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
     * Posts sessionid and gameid as a form body, for example sessionid=<token>&gameid=<id>, then
     * shows the dialog. The web view already exists from the constructor, so loading can start
     * before onCreate runs.
     */
    public void show(String url) {
        String postData = "sessionid=" + CacheVariable.getLastToken() + "&gameid=" + Properties.getGameID();
        nWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        show();
    }
}
