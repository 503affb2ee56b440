/*
 * Holds the activity given to setSDKContext and declares native callbacks; MainActivity calls
 * doReturnCallFunc after login and on resume when uploadStatus is 1.
 */
package com.zenneno;

public class JniHelper {

	private static SDKActivity mContext;
	
	public static void setSDKContext(SDKActivity context) {
		mContext = context;
	}
	
	// java调用本地的回调函数
	public static native void doReturnCallFunc();
	public static native void preOnPauseCallFunc();
	public static native void preOnResumeCallFunc();
}
