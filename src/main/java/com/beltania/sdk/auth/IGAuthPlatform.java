/*
 * Base class for login platforms. Subclasses implement _connect to obtain a platform token and
 * then call validate. validate posts that token, with the game ID and device details, to the login
 * or register endpoint and names this object as the response callback. onHttpResponse decodes the
 * JSON reply, caches the session and last-used account details on success, and reports every
 * outcome through mCallback.onConnected. connect and bind differ only in mBind, which is set
 * before _connect because validate sends it and the success path reads it.
 */
package com.beltania.sdk.auth;

import android.app.Activity;
import android.content.Intent;

import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.HttpPostObject;
import com.beltania.common.util.Util;
import com.beltania.sdk.ERR;
import com.beltania.sdk.SDK;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.util.Properties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IGAuthPlatform implements HttpPostObject.HttpResponseCallback, Serializable {
	
	protected transient Activity mContext = null;
	protected transient IGAuthManagerCallback mCallback = null;
	protected String mGAMEID = null;
	protected SDK.LOGIN_PLATFORM mPlatform = null;
	protected boolean mBind = false;
	/**
	 * When true, validate posts to the register URL instead of the login URL.
	 */
	protected boolean mRegister = false;
	/**
	 * Set by subclasses; on success it is stored as the last-used account, and also as the
	 * last-used email when the posted platform is "email".
	 */
	protected String mAccountName = null;
	
	
	/**
	 * Implementations either pass a token to validate or report a failure through mCallback
	 * themselves.
	 */
	protected abstract void _connect(String... logininfo);
	
	public IGAuthPlatform(Activity context, IGAuthManagerCallback callback, SDK.LOGIN_PLATFORM platform) {
		mContext = context;
		mCallback = callback;
		mGAMEID = Properties.getGameID();
		mPlatform = platform;
		Console.d("Platform Created " + mBind);
	}
	
	public void setCallback(IGAuthManagerCallback callback) {
		mCallback = callback;
	}
	
	public SDK.LOGIN_PLATFORM getPlatform() {
		return mPlatform;
	}
	
	public List<String> getAccountList() {
		// The default returns a new empty list on each call; subclasses with stored accounts can
		// override it.
		return new ArrayList<String>();
	}
	
	public void connect(String... logininfo) {
		mBind = false;
		_connect(logininfo);
	}
	
	public void bind(String... logininfo) {
		// Set before _connect because a subclass may call validate synchronously, as the
		// cached-token path in FacebookPlatform does, and validate reads the flag.
		mBind = true;
		_connect(logininfo);
		Console.d("bind " + mBind);
	}	
	
	/**
	 * No-op by default; platforms that start activities override it, and the host activity must
	 * forward its results here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	public void onHttpResponse(HttpPostObject httpObject, String responseData, int resCode) {
		// A null body means no reply arrived; resCode is then passed to the callback as the error
		// code.
		if(responseData!=null) {
			try {
				Console.d("IGAuthPlatform: decoding server response");
				JSONObject json = new JSONObject(responseData);
				// err_code 1 marks success, and the same value 1 is passed to onConnected along
				// with the session ID.
				if(json.has("err_code") && json.getInt("err_code")==1) {
					JSONObject jsonData = json.getJSONObject("data");
					// A success reply whose data lacks sessionid is treated like malformed JSON.
					if(jsonData!=null && jsonData.has("sessionid")) {
						
						if(mBind)
							CacheVariable.setHasTie();
						CacheVariable.setCacheToken(jsonData.getString("sessionid"));
						
						if (jsonData.has("clientid")) {
							CacheVariable.setString(CacheVariable.KEY_MQTT_CLIENTID, jsonData.getString("clientid"));
						}

			    		if(mAccountName!=null) {
			    			CacheVariable.setLastUseUIDAccount(mAccountName);
			    			// The platform and info params read back here are the ones validate
			    			// posted: mPlatform.toString() and the login token.
			    			if ("email".equals(httpObject.getParam("platform")))
			    				CacheVariable.setLastUseEmail(mAccountName);
			    		}
			    		CacheVariable.setLastUseUIDInfo(httpObject.getParam("info"));
			    		CacheVariable.setLastUseUIDType(httpObject.getParam("platform"));
						
						SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_SUCCESS", 1L);
						// If newuser is missing, getBoolean throws a JSONException that the catch
						// below reports as a decoding error.
						mCallback.onConnected(this, jsonData.getString("sessionid"), 1, jsonData.getBoolean("newuser"));
					} else {
						handleErrorDecodingResponse();
					}
			    } else if(json.has("err_code")) {
			    	CacheVariable.setString(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN, "");
	        		CacheVariable.setLong(CacheVariable.KEY_FB_WRITE_PERMISSION_TOKEN_EXP, 0L);
	        		
			    	SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_FAILED_SERVER_RESPONSE_ERROR", json.getInt("err_code"));
			        mCallback.onConnected(this, null, json.getInt("err_code"), null);
			        Console.e("IGAuthPlatform: server response with error " + json.getInt("err_code"));
			    } else {
			    	handleErrorDecodingResponse();
			    }
			} catch (JSONException e) {
				handleErrorDecodingResponse();
				e.printStackTrace();
			}
		} else {
			SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_FAILED_NO_RESPONSE", 1L);
			mCallback.onConnected(this, null, resCode, null);
			Console.w("IGAuthPlatform: error connecting server");
		}
	}
	
	/**
	 * Shared failure path that reports ERR_DECODING_RESPONSE through the callback.
	 */
	private void handleErrorDecodingResponse() {
		SDK.analytic_event(mContext, "LOGIN", "CLICK", "LOGIN_FAILED_WRONG_JSON_FORMAT", 1L);
		mCallback.onConnected(this, null, ERR.ERR_DECODING_RESPONSE, null);
		Console.w("IGAuthPlatform: decoding server response error");
	}
	
	public void validate(String loginToken) {
		Console.d("IGAuthPlatform: connecting to sdk server for login verification");
		if(mGAMEID==null) {
			// Nothing is posted without a game ID; this failure is reported with a null platform
			// argument.
			mCallback.onConnected(null, null, ERR.ERR_GAMEID_NULL, null);
		} else {
			String url = Properties.getAPILoginURL();
			if(mRegister)
				url = Properties.getAPIRegisterURL();
			// Passing this as the callback routes the reply to onHttpResponse; validate itself
			// returns before any result exists.
			HttpPostObject post = new HttpPostObject(url, this, "");
			post.putParam("game", mGAMEID);
			post.putParam("platform", mPlatform.toString());
			post.putParam("info", loginToken);
			post.putParam("device", Util.generateDeviceID());
			// Sent as the text "true" or "false".
			post.putParam("bind", "" + mBind);		
			post.putParam("recipientid", CacheVariable.getGCMRecipientID());
			// The source param is included only when a non-empty source is cached.
			if(!"".equals(CacheVariable.getString(CacheVariable.KEY_SOURCE, "")) && CacheVariable.getString(CacheVariable.KEY_SOURCE, "") != null)
				post.putParam("source", CacheVariable.getString(CacheVariable.KEY_SOURCE, ""));
			
			Util.httpPost(post);
		}
	}

	
}
