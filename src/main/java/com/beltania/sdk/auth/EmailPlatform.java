package com.beltania.sdk.auth;

import android.app.Activity;
import android.util.Patterns;

import com.beltania.common.util.Util;
import com.beltania.sdk.ERR;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;

/**
 * Logs in with an email and password (account and account_info). Both are checked before any
 * request; the server gets the email with the password's MD5.
 */
public class EmailPlatform extends IGAuthPlatform {
	private static final int MIN_PASSWORD = 6;

	public EmailPlatform(Activity context, IGAuthManagerCallback callback) {
		super(context, callback, SDK.LOGIN_PLATFORM.email);
	}

	@Override
	protected void _connect(String... logininfo) {
		String email = logininfo.length > 0 ? logininfo[0] : null;
		String password = logininfo.length > 1 ? logininfo[1] : null;
		if (email == null || "".equals(email) || password == null || "".equals(password)) {
			mCallback.onConnected(this, null, ERR.ERR_INPUT_NULL, null);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mCallback.onConnected(this, null, ERR.ERR_EMAIL_FORMAT, null);
		} else if (password.length() < MIN_PASSWORD) {
			mCallback.onConnected(this, null, ERR.ERR_PASSWORD_FORMAT, null);
		} else {
			mAccountName = email;
			validate(email + ":" + Util.md5(password));
		}
	}
}
