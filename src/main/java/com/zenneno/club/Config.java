/*
 * Builds the server URLs from one base address, names the SDK reported to the game and holds the
 * mutable language switch that MainActivity's messages read.
 */
package com.zenneno.club;

public class Config {

	// The club server; the system property club.server points it at another host.
	private static final String SERVER = System.getProperty("club.server", "http://203.0.113.10:8081/club_server/");

	public static final String REMOTE_VER_URL = SERVER + "/download/IG/config.json";
	public static final String REMOTE_APK_URL = SERVER + "/download/IG/club.apk";
	public static final String HttpServer = SERVER;
	/**
	 * Appended with no separator, so these rely on SERVER ending in a slash, as its default does.
	 */
	public static final String HttpPayServer = SERVER + "IGlocalPayNotify";
	public static final String HttpLoginServer = SERVER + "IGLoginNotify";

	public static final String  SDK_NAME = "IG";
	
	//中英文切换
	public static boolean language = false;
	
	public static final String IG_Customer_URL = "https://www.facebook.com/example-club-page/";
}
