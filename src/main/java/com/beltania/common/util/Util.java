/*
 * Static helpers for network checks, a background form POST that answers on the main thread, MD5
 * hex hashing, package checks and a per-app device id. Every method except md5 reads the context
 * from StaticHolder, so that context must be set first. httpPost is the request path for
 * HttpPostObject: its parameters become a URL-encoded body, and its callback receives the body and
 * status.
 */
package com.beltania.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.beltania.common.app.StaticHolder;
import com.beltania.sdk.ERR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Util {

    public static boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) StaticHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as no
        // connection.
        return info != null && info.isConnected();
    }

    /**
     * Posts the parameters as a form in the background. The callback runs on the main thread with
     * the body and the HTTP status, or with null and the status (ERR_SERVER_CONNECTION when no
     * reply came at all).
     */
    public static void httpPost(final HttpPostObject post) {
        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // main thread whichever thread calls httpPost.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                // Still holds this value if opening, writing or connecting throws before
                // getResponseCode returns.
                int code = ERR.ERR_SERVER_CONNECTION;
                HttpURLConnection conn = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> e : post.getParams().entrySet()) {
                        // Null values are left out entirely rather than sent empty. Entries keep
                        // LinkedHashMap insertion order, so {a=1, b=null, c=x y} gives a=1&c=x+y.
                        if (e.getValue() == null) continue;
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                    conn = (HttpURLConnection) new URL(post.getUrl()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    // The status is saved before the body is read. For a status of 400 or more,
                    // getInputStream throws, so the callback gets that status with a null body.
                    code = conn.getResponseCode();
                    body = read(conn.getInputStream());
                } catch (IOException e) {
                    Console.w("httpPost " + post.getUrl() + ": " + e);
                } finally {
                    // Runs on success and failure alike to release the connection.
                    if (conn != null) conn.disconnect();
                }
                final String response = body;
                final int status = code;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (post.getCallback() != null) {
                            post.getCallback().onHttpResponse(post, response, status);
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads to the end of the stream in 4 KB chunks.
        for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
        in.close();
        // The whole body is decoded at once, so a multi-byte UTF-8 character split across chunks
        // still decodes correctly.
        return buffer.toString("UTF-8");
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Masking with 0xff makes a negative byte print as two hex digits (-1 gives ff),
                // for 32 lowercase hex characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Java requires both MD5 and UTF-8 to be present, so these checked exceptions are
            // rethrown as unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isPlayStoreExists() {
        return isPackageExists("com.android.vending");
    }

    public static boolean isPackageExists(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is the false answer.
            StaticHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The device's id: a hash of ANDROID_ID and the package name, stable for this app on this device.
     */
    public static String generateDeviceID() {
        Context context = StaticHolder.getContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The package name is appended before hashing, so two apps on one device get different
        // ids. The result is 32 hex characters.
        return md5(androidId + context.getPackageName());
    }
}
