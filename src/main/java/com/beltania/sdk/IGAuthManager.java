/*
 * Holds one activity, one callback and the platform from the latest connect. Each connect replaces
 * the platform, so onActivityResult and later setCallback calls reach only the newest one. Before
 * any connect, setCallback only stores the callback and activity results are ignored.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.content.Intent;

import com.beltania.sdk.auth.DevicePlatform;
import com.beltania.sdk.auth.EmailPlatform;
import com.beltania.sdk.auth.FacebookPlatform;
import com.beltania.sdk.auth.GooglePlatform;
import com.beltania.sdk.auth.IGAuthPlatform;
import com.beltania.sdk.callback.IGAuthManagerCallback;

/**
 * Creates the login platform for a SDK.LOGIN_PLATFORM, connects it, and hands activity results on
 * to it.
 */
public class IGAuthManager {
    private final Activity mContext;
    private IGAuthManagerCallback mCallback = null;
    private IGAuthPlatform mPlatform = null;

    IGAuthManager(Activity context, IGAuthManagerCallback callback) {
        mContext = context;
        setCallback(callback);
    }

    public void setCallback(IGAuthManagerCallback callback) {
        mCallback = callback;
        // A platform that already exists is switched to the new callback as well.
        if (mPlatform != null) {
            mPlatform.setCallback(callback);
        }
    }

    /** Connects with a single platform (not all, which the caller offers as a choice). */
    public void connect(SDK.LOGIN_PLATFORM platform, String... logininfo) {
        // Any value other than fb, google or email, including all, falls to DevicePlatform.
        switch (platform) {
            case fb:
                mPlatform = new FacebookPlatform(mContext, mCallback);
                break;
            case google:
                mPlatform = new GooglePlatform(mContext, mCallback);
                break;
            case email:
                mPlatform = new EmailPlatform(mContext, mCallback);
                break;
            default:
                mPlatform = new DevicePlatform(mContext, mCallback);
                break;
        }
        // The logininfo arguments go to the platform unchanged, and each platform reads its own
        // positions.
        mPlatform.connect(logininfo);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any connect are dropped.
        if (mPlatform != null) {
            mPlatform.onActivityResult(requestCode, resultCode, data);
        }
    }
}
