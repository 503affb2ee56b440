/*
 * Static getters that read SDK settings from Res by key, each passing a built-in fallback value.
 * The two base URLs have one trailing slash trimmed. Each endpoint getter's fallback is
 * getAPIServerURL plus a path, so the base URL is resolved even when an endpoint key is set. The
 * game ID and Facebook app ID fall back to null, which the auth classes turn into error codes.
 */
package com.beltania.sdk.util;

import com.beltania.common.util.Res;

public class Properties {
	public static String getTopUpURL() {
		String s = Res.getString("_SDK_TOPUP_URL_", "https://m.buy.sdkportal.example");
		// Only one trailing slash is removed, so "x//" becomes "x/"; charAt needs a non-empty
		// value.
		if(String.valueOf(s.charAt(s.length()-1)).equals("/"))
			s = s.substring(0,s.length()-1);
		return s;
	}
	public static String getAPIServerURL() {
		String s = Res.getString("_SDK_URL_", "https://api.sdkportal.example/mobile");
		
		// Trimming keeps the appended endpoint paths, such as "/login", from producing a double
		// slash.
		if(String.valueOf(s.charAt(s.length()-1)).equals("/"))
			s = s.substring(0,s.length()-1);
		return s;
	}
	public static String getAPITopupListURL() {
		return Res.getString("_SDK_API_TOPUPLIST_URL_", getAPIServerURL() + "/topuplist");
	}
	public static String getAPIRecoverURL() {
		return Res.getString("_SDK_API_RECOVER_URL_", getAPIServerURL() + "/recover");
	}
	public static String getAPIRegisterURL() {
		// The resource key is spelled as it stands, and overrides must use that spelling.
		return Res.getString("_SDK_API_REGESTER_URL_", getAPIServerURL() + "/register");
	}
	public static String getAPILoginURL() {
		return Res.getString("_SDK_API_LOGIN_URL_", getAPIServerURL() + "/login");
	}
	public static String getAPITopupReportURL() {
		return Res.getString("_SDK_API_TOPUPREPORT_URL_", getAPIServerURL() + "/topupreport");
	}
	public static String getAPITopupURL() {
		return Res.getString("_SDK_API_TOPUP_URL_", getAPIServerURL() + "/topup");
	}
	public static String getAPITopupSwitchURL() {
		return Res.getString("_SDK_API_TOPUP_SWITCH_URL_", getAPIServerURL() + "/topupswitch");
	}
	public static boolean isMol() {
		return Res.getBoolean("_SDK_ISMOL_", false);
	}
	public static boolean isMolSandbox() {
		return Res.getBoolean("_SDK_ISMOL_SANDBOX_", false);
	}
	public static String getGameID() {
		// A null result makes IGAuthPlatform.validate report ERR_GAMEID_NULL instead of posting.
		return Res.getString("_SDK_GAMEID_", null);
	}
	public static String getFacebookAppID() {
		// A null result makes FacebookPlatform._connect fail with ERR_FB_APPID_NULL.
		return Res.getString("_SDK_FBAPPID_", null);
	}

	public static String getGCMID() {
		return Res.getString("_SDK_GCM_ID_", "YOUR_GCM_SENDER_ID");
	}
	
	//for MOL mpoint
	public static String getMOLKey() {
		return Res.getString("_SDK_MOL_KEY_", "");
	}
	public static String getMOLCode() {
		return Res.getString("_SDK_MOL_CODE_", "");
	}

	public static Boolean getOtherApk() {
		return Res.getBoolean("other_apk", false);
	}

}
