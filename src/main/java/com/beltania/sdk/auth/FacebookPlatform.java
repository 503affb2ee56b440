/*
 * Logs a user in through Facebook and then has the SDK server verify the Facebook token. If a
 * cached write-permission token has not expired, it is validated at once. Otherwise the installed
 * Facebook app is asked for a token through startActivityForResult, and an IGFacebookView web
 * dialog is used when the app is absent or cannot be launched. App results come back through
 * onActivityResult and web-dialog results through web_callback, and both end in the inherited
 * validate. Read scopes are requested until a read marker is cached; after that, publish_actions
 * is requested and its token is cached for a week.
 */
package com.beltania.sdk.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.Util;
import com.beltania.sdk.ERR;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.util.Properties;
import com.beltania.sdk.widget.IGFacebookView;

public class FacebookPlatform extends IGAuthPlatform {

	/**
	 * Read once in the constructor; a null value makes every _connect report ERR_FB_APPID_NULL
	 * without touching the context.
	 */
	private String FB_APPID = null;
	/**
	 * Created lazily on the first fallback to the web flow and then reused, so repeated logins
	 * show the same dialog instance.
	 */
	private transient IGFacebookView webDialog = null;
	private transient IGAuthManagerCallback web_callback = null;

	/**
	 * onActivityResult uses these codes to tell which scope was requested and ignores results
	 * carrying any other code.
	 */
	private static final int REQUEST_CODE_READ = 635352380;
	private static final int REQUEST_CODE_WRITE = 735352380;
	
	public FacebookPlatform(Activity context, IGAuthManagerCallback callback) {
		super(context, callback, SDK.LOGIN_PLATFORM.fb);
		FB_APPID = Properties.getFacebookAppID();
		web_callback = new IGAuthManagerCallback() {
			private static final long serialVersionUID = -3700228367647323470L;

			@Override
			public void onConnected(IGAuthPlatform auth, String username, int err_code, Boolean newuser) {
				// status 1: the web dialog returned a token that still has to be verified
				if(err_code == 1)
					FacebookPlatform.this.validate(username);
				else
					if(FacebookPlatform.this.mCallback!=null)
						FacebookPlatform.this.mCallback.onConnected(FacebookPlatform.this, username, err_code, newuser);
			}
		};
	}

	@Override
	protected void _connect(String... logininfo) {
		// Set before any branch so that a successful server reply records "Facebook" as the
		// last-used account in IGAuthPlatform.onHttpResponse.
		mAccountName = "Facebook";
		if(FB_APPID == null) {
			mCallback.onConnected(this, null, ERR.ERR_FB_APPID_NULL, null);
		} else {
			if (mContext == null) {
		        throw new NullPointerException("context cannot be null");
		    }
			
			Console.d("IGAuthPlatform: starting facebook app");
			// A cache hit needs both a non-empty token and an expiry later than now; the 0L
			// default makes a never-stored expiry count as expired. For example, a token stored at
			// time T expires at T plus one week, so a login three days later skips the app
			// entirely.
			if(!"".equals(CacheVariable.getString(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN, ""))
					&& CacheVariable.getLong(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN_EXP, 0L) > System.currentTimeMillis()) {
				Console.d("using cache fb token");
				validate(CacheVariable.getString(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN, ""));
			} else if(Util.isPackageExists("com.facebook.katana")) {
				Intent i = new Intent();
		        i.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		        i.putExtra("client_id", FB_APPID);
		        
		        try {
		        	// An empty read marker means read scopes were never granted, so they are
		        	// requested first; once the marker is set, later logins ask for
		        	// publish_actions instead.
		        	if("".equals(CacheVariable.getString(CacheVariable.KEY_FB_READ_PERMISSION, ""))) {
		        		i.putExtra("scope", "user_friends public_profile email ");
						mContext.startActivityForResult(i, REQUEST_CODE_READ);
		        	} else {
		        		i.putExtra("scope", "publish_actions");
						mContext.startActivityForResult(i, REQUEST_CODE_WRITE);
		        	}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					if(webDialog == null)
						webDialog = new IGFacebookView(mContext, web_callback);
					webDialog.show();
				}
			} else {
				if(webDialog == null)
					webDialog = new IGFacebookView(mContext, web_callback);
				webDialog.show();
			}
			
		}
	}	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes fall through untouched, so the host can forward every
		// activity result here.
		if(requestCode == REQUEST_CODE_READ || requestCode == REQUEST_CODE_WRITE) {
			Console.d("IGAuthPlatform: getting result facebook app");
	        // resultCode is not examined; a missing intent or a missing access_token extra is
	        // reported as ERR_USER_CANCEL.
	        if(data == null || !data.hasExtra("access_token")) {
			    Console.w("IGAuthPlatform: token=null, user cancel?");
			    mCallback.onConnected(this, null, ERR.ERR_USER_CANCEL, null);
			    SDK.analytic_event(mContext, "LOGIN", "CLICK", "FACEBOOK_RETURN_FAILED", 1L);
	        } else {
	        	// A read grant stores only a marker, not the token, which makes the next connect
	        	// request the write scope.
	        	if(requestCode == REQUEST_CODE_READ)
	        		CacheVariable.setString(CacheVariable.KEY_FB_READ_PERMISSION, "KEY_FB_READ_PERMISSION");
	        	else {
	        		// The write token's expiry is now plus WEEK_IN_MILLIS, the window during which
	        		// _connect reuses it without launching the app.
	        		CacheVariable.setString(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN, data.getStringExtra("access_token"));
	        		CacheVariable.setLong(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN_EXP, System.currentTimeMillis() + android.text.format.DateUtils.WEEK_IN_MILLIS);
	        	}
	
	        	SDK.analytic_event(mContext, "LOGIN", "CLICK", "FACEBOOK_RETURN_SUCCESS", 1L);
			    Console.d("IGAuthPlatform: fb_token received");
			    Bundle bundle = new Bundle();
				bundle.putString("authtoken", data.getStringExtra("access_token"));
				bundle.putString("accountType", "com.facebook.auth.login");
				
				// Both grant types send the returned token to the server for verification.
				validate(data.getStringExtra("access_token"));
	        }
		}
	}

}
