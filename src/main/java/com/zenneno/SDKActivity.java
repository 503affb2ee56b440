/*
 * Base game activity that keeps the screen on, reports screen start and stop to the SDK analytics,
 * and routes string commands from the game through doActionByData to overridable hooks. The hooks
 * here are stubs that return empty strings or "true", so the dispatcher returns those until a
 * subclass such as MainActivity overrides them. When debugMode is true, onResume clears the logcat
 * buffer and onPause dumps it to a file.
 */
package com.zenneno;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.zenneno.club.Config;
import com.beltania.common.util.Console;
import com.beltania.sdk.SDK;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.HXTools;

@SuppressLint("SimpleDateFormat")
public class SDKActivity extends AppActivity {
	static int count = 1;
	
	// 调试开关
	private boolean debugMode = false;
	
	/**
	 * Hour, minute and second are unpadded, so hour 9, minute 5, second 3 become 9-5-3 after the
	 * year-month-day part.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-H-m-s");
	/**
	 * Captured once when the activity is built and never advanced, so the date part of each log
	 * name stays the same; the millisecond suffix added in onPause tells the files apart.
	 */
	private Calendar cl = Calendar.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for the whole activity; the flag is set before delegating to the
		// base onCreate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
	}
	
	public String showSDKView( String viewName, String data ){ return "";}
	
	@Override
	public void onResume(){
		super.onResume();

		if( debugMode ){
			try {
				// Clears the logcat buffer so the file written on the next pause holds output from
				// this resume on; an IOException is ignored.
				Runtime.getRuntime().exec( "logcat -c" );
			} catch (IOException e) {
			}
		}

	}
	
	@Override
	public void onStart(){
		super.onStart();
		Console.d("onStart");
		// Paired with analytic_screenEnd in onStop, both under the fixed name SDKActivity.
		SDK.analytic_screenStart(this, "SDKActivity");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Console.d("onStop");
		SDK.analytic_screenEnd(this, "SDKActivity");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		if( debugMode ){
	 		try {
	 			// 存储日志
	 	        String curTime = format.format(cl.getTime());
	 	        String filePath = "/sdcard";
	 	        String fileName = "/game-"+curTime+"-"+System.currentTimeMillis()+".log";
	 	        Log.d("com.zenneno.club"," file path 2: "+filePath+fileName);
				// Starts a logcat process writing to a path such as /sdcard/game-<date and
				// time>-<millis>.log; exec returns without waiting for it, and an IOException is
				// swallowed.
				Runtime.getRuntime().exec(
						"logcat -f "+filePath + fileName);
			} catch (IOException e) {
			}
		}

		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * Default hooks do nothing or return fixed strings; MainActivity overrides them with SDK
	 * calls.
	 */
	public void startPay( String param ){}
	public void startUploadHeadImage( String uid ){}
	public String doLogin( String loginType ) { return "true";}
	
	public String getUUID(){return "";}
	
	public String getUserName(){return "";}
	public String getGender(){return "";}
	public String getPlatform(){return "";}
	public String getPicUrl(){return "";}
	
	public String getAccountStatus(){return "";}
	
	public void screenStart(String params){};
	public void screenEnd(String params){};
	public void googleEvent(String params){};
	public void timeAnalytic(String params){};

	
	/***
	 * 通过传入的动作名称执行某些操作（如用户登入，提交积分等）
	 * */
	public String doActionByData( String actionKey, String actionData ) {
		// The constant is always the receiver of equals, so a null actionKey matches nothing and
		// falls through to the empty result. Keys that read a value return it. Action-only keys
		// such as uploadHeadIcon, iapppay, googleEvent, timeAnalytic, gotoweb and lang run their
		// hook and then return the trailing empty string.
		String tag = "SDKActivity doActionByData ";
		System.out.println( tag + "......." + actionKey  + " data: " + actionData );
		if( "uploadHeadIcon".equals( actionKey )){
			startUploadHeadImage( actionData );
		}
		else if( "getSDKName".equals( actionKey ) ){
			return Config.SDK_NAME;
		}
		else if( "doLogin".equals( actionKey ) ){
			// Passes on the hook's answer; MainActivity returns "true" for any login type before
			// any login has run, so this is not a login result.
			return doLogin( actionData );
		}
		else if( "getUUID".equals( actionKey ) ){
			return getUUID();
		}
		else if( "getUserName".equals( actionKey ) ){
			return getUserName();
		}
		else if( "getGender".equals( actionKey ) ){
			return getGender();
		}
		else if( "getPlatform".equals( actionKey ) ){
			return getPlatform();
		}
		else if( "getPicUrl".equals( actionKey ) ){
			return getPicUrl();
		}
		else if( "getAccountStatus".equals( actionKey ) ){
			return getAccountStatus();
		}
		else if( "iapppay".equals( actionKey ) ){
			//底层回调方法
			startPay( actionData );
		}else if( "googleEvent".equals(actionKey) ){
		
			googleEvent(actionData);
		}
		else if( "timeAnalytic".equals(actionKey) ){
			timeAnalytic(actionData);
		}
		else if( "gotoweb".equals( actionKey )) {
			// Opens the fixed page in whatever app handles ACTION_VIEW for it; startActivity
			// throws if no app does.
			String url = "https://www.facebook.com/example-club-page/";
			Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(it);
		} 
		else if( "getVersion".equals( actionKey )) {
			HXTools hx = new HXTools();
			return hx.getAppVersionName(this);
		} 
		else if( "lang".equals(actionKey) ){
			//语言切换
			System.out.println("切换语言:"+actionData);
			// Only exactly "en" selects English; any other value, null included, switches the
			// toasts to Chinese text.
			if( "en".equals(actionData) ){
				Config.language = false;
			}else{
				Config.language = true;
			}
		}
		return "";
	}
}
