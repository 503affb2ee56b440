/*
 * Logs in without user input: the account name is fixed to "Device", and validate receives the
 * hashed per-app device id from Util.
 */
package com.beltania.sdk.auth;

import android.app.Activity;

import com.beltania.common.util.Util;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;

/**
 * Logs in as this device, with its device id.
 */
public class DevicePlatform extends IGAuthPlatform {

	public DevicePlatform(Activity context, IGAuthManagerCallback callback) {
		super(context, callback, SDK.LOGIN_PLATFORM.device);
	}

	@Override
	protected void _connect(String... logininfo) {
		mAccountName = "Device";
		// Any logininfo passed in is ignored.
		validate(Util.generateDeviceID());
	}
}
