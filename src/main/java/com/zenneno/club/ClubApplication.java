/*
 * Ties the SDK to the application's life: it starts after the application's own creation and stops
 * before the application's own termination.
 */
package com.zenneno.club;

import android.app.Application;

import com.beltania.sdk.SDK;

public class ClubApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SDK.onCreate(this);
	}

	@Override
	public void onTerminate() {
		SDK.onTerminate();
		super.onTerminate();
	}
}
