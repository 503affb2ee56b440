package com.zenneno.club;

public class Config {

	public static final String REMOTE_VER_URL = "http://203.0.113.10:8081/club_server//download/IG/config.json";
	public static final String REMOTE_APK_URL = "http://203.0.113.10:8081/club_server//download/IG/club.apk";
	public static final String HttpServer = "http://203.0.113.10:8081/club_server/";
	public static final String HttpPayServer = "http://203.0.113.10:8081/club_server/IGlocalPayNotify";
	public static final String HttpLoginServer = "http://203.0.113.10:8081/club_server/IGLoginNotify";

	public static final String  SDK_NAME = "IG";
	
	//中英文切换
	public static boolean language = false;
	
	public static final String IG_Customer_URL = "https://www.facebook.com/example-club-page/";
}
