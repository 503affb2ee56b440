/*
 * Picks an account of type com.google and records its name. It then asks AccountManager
 * asynchronously for a token with the email scope and passes that token to validate. With no
 * account it reports ERR_USER_ACCOUNT_NA at once; a failed or refused token request is reported as
 * ERR_USER_CANCEL.
 */
package com.beltania.sdk.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import com.beltania.common.util.Console;
import com.beltania.sdk.ERR;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;

/**
 * Logs in with a Google account on the device: the one named, or else the first. Its auth token
 * is validated with the SDK server.
 */
public class GooglePlatform extends IGAuthPlatform {
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String SCOPE = "oauth2:email";

	public GooglePlatform(Activity context, IGAuthManagerCallback callback) {
		super(context, callback, SDK.LOGIN_PLATFORM.google);
	}

	@Override
	protected void _connect(String... logininfo) {
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
		// Defaults to the first account. A name match with logininfo[0] in the loop overrides it,
		// and an unmatched name still falls back to the first.
		Account chosen = accounts.length > 0 ? accounts[0] : null;
		for (Account account : accounts) {
			if (logininfo.length > 0 && account.name.equals(logininfo[0])) chosen = account;
		}
		if (chosen == null) {
			mCallback.onConnected(this, null, ERR.ERR_USER_ACCOUNT_NA, null);
			return;
		}
		mAccountName = chosen.name;
		// Passing the activity lets AccountManager show its own approval screen when the token
		// needs the user's consent.
		AccountManager.get(mContext).getAuthToken(chosen, SCOPE, null, mContext, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					// The future is already done inside this callback, so getResult returns at
					// once or throws.
					validate(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
				} catch (Exception e) {
					Console.w("IGAuthPlatform: google token " + e);
					mCallback.onConnected(GooglePlatform.this, null, ERR.ERR_USER_CANCEL, null);
				}
			}
		}, null);
	}
}
