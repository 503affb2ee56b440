/*
 * Static helpers that read the device's language and the app's manifest version from a Context.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public class HXTools {

	/** True when the device's language is Chinese. */
	public static boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return "zh".equals(locale.getLanguage());
	}

	/** The manifest's versionName. */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string stands for an unknown version, so callers never get the exception.
			return "";
		}
	}
}
