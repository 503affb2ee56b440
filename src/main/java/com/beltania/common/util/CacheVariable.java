/*
 * Wraps one private SharedPreferences file named "beltania_sdk". It is opened through
 * StaticHolder's context on every access, so nothing here works before that context is set or
 * after StaticHolder.onDestroy. Public KEY_ constants let other classes use the generic getters
 * and setters; the private keys are reached only through the named accessors. Writes use apply(),
 * except clear(), which commits so it can return a result. Each cached value is paired with an
 * _EXP key holding an absolute epoch-millisecond deadline, written in the same edit.
 */
package com.beltania.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.beltania.common.app.StaticHolder;

/**
 * The SDK's store, kept in the app's SharedPreferences. The magic number and the item code list
 * are cached for a day: their setters move the expiry ahead.
 */
public class CacheVariable {
    /**
     * These strings are the stored key names, so renaming one orphans values already saved on
     * devices.
     */
    public static final String KEY_ALTERNATE_FALSE_FILE_EXISTS = "alternate_false_file_exists";
    public static final String KEY_APK_URL = "apk_url";
    public static final String KEY_FB_READ_PERMISSION = "fb_read_permission";
    public static final String KEY_FB_WRITE_PERMISSION_TOKEN = "fb_write_permission_token";
    public static final String KEY_FB_WRITE_PERMISSION_TOKEN_EXP = "fb_write_permission_token_exp";
    public static final String KEY_HELP_URL = "help_url";
    public static final String KEY_MQTT_CLIENTID = "mqtt_clientid";
    public static final String KEY_SHORTCUT_BADGE = "shortcut_badge";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_WEBSITE_URL = "website_url";

    /**
     * Private keys, read and written only through the named accessors below.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_HAS_TIE = "has_tie";
    private static final String KEY_GCM_RECIPIENT_ID = "gcm_recipient_id";
    private static final String KEY_ITEMCODE_LIST = "itemcode_list";
    private static final String KEY_ITEMCODE_LIST_EXP = "itemcode_list_exp";
    private static final String KEY_MAGIC_NUMBER = "magic_number";
    private static final String KEY_MAGIC_NUMBER_EXP = "magic_number_exp";
    private static final String KEY_SPLASH_NUMBER = "splash_number";
    private static final String KEY_SPLASH_URLS = "splash_urls";
    private static final String KEY_VERSION_NUMBER = "version_number";
    private static final String KEY_LAST_UID_ACCOUNT = "last_uid_account";
    private static final String KEY_LAST_UID_INFO = "last_uid_info";
    private static final String KEY_LAST_UID_TYPE = "last_uid_type";
    private static final String KEY_LAST_EMAIL = "last_email";

    /**
     * One day in milliseconds, added to the current time to form the _EXP deadlines.
     */
    private static final long CACHE_TIME = DateUtils.DAY_IN_MILLIS;

    /**
     * Looked up on every call rather than held, so it follows whatever context StaticHolder holds.
     * A null context throws NullPointerException here.
     */
    private static SharedPreferences prefs() {
        return StaticHolder.getContext().getSharedPreferences("beltania_sdk", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // apply() updates memory at once and disk in the background, so a later get in the same
        // process sees the value before it is saved.
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when no session was stored or after clear() removed it.
     */
    public static String getLastToken() {
        return getString(KEY_TOKEN, null);
    }

    /**
     * The session id goes under the token key, where getLastToken reads it back.
     */
    public static void setCacheToken(String sessionid) {
        setString(KEY_TOKEN, sessionid);
    }

    public static void setHasTie() {
        setBoolean(KEY_HAS_TIE, true);
    }

    /** Forgets the session; true when that was written. */
    public static boolean clear() {
        // Both keys go in one edit, so they are removed together. commit() blocks until the write
        // finishes, unlike the setters' apply().
        return prefs().edit().remove(KEY_TOKEN).remove(KEY_HAS_TIE).commit();
    }

    /**
     * Returns null until Gcm's background registration stores an id, and Gcm uses that null to
     * decide whether to register.
     */
    public static String getGCMRecipientID() {
        return getString(KEY_GCM_RECIPIENT_ID, null);
    }

    public static void setGCMRecipientID(String id) {
        setString(KEY_GCM_RECIPIENT_ID, id);
    }

    public static String getItemCodeList() {
        return getString(KEY_ITEMCODE_LIST, null);
    }

    public static void setItemCodeList(String json) {
        // Value and deadline share one edit. For example, a call at 1,000,000 ms stores an expiry
        // of 1,000,000 + 86,400,000 = 87,400,000.
        prefs().edit().putString(KEY_ITEMCODE_LIST, json)
                .putLong(KEY_ITEMCODE_LIST_EXP, System.currentTimeMillis() + CACHE_TIME).apply();
    }

    public static long getItemCodeListExp() {
        // Returns 0 when never set, a deadline earlier than any current clock reading.
        return getLong(KEY_ITEMCODE_LIST_EXP, 0L);
    }

    public static long getMagicNumber() {
        return getLong(KEY_MAGIC_NUMBER, 0L);
    }

    public static void setMagicNumber(long value) {
        // Same pattern as setItemCodeList: the value and a deadline one day ahead, in a single
        // edit.
        prefs().edit().putLong(KEY_MAGIC_NUMBER, value)
                .putLong(KEY_MAGIC_NUMBER_EXP, System.currentTimeMillis() + CACHE_TIME).apply();
    }

    public static long getMagicNumberExp() {
        return getLong(KEY_MAGIC_NUMBER_EXP, 0L);
    }

    public static void setSplashNumber(int value) {
        setInt(KEY_SPLASH_NUMBER, value);
    }

    public static void setSplashUrlList(String urls) {
        setString(KEY_SPLASH_URLS, urls);
    }

    public static void setVersionNumber(int version) {
        setInt(KEY_VERSION_NUMBER, version);
    }

    /**
     * Each last-used login field is written in its own separate apply(), not as one edit.
     */
    public static void setLastUseUIDAccount(String account) {
        setString(KEY_LAST_UID_ACCOUNT, account);
    }

    public static void setLastUseUIDInfo(String info) {
        setString(KEY_LAST_UID_INFO, info);
    }

    public static void setLastUseUIDType(String type) {
        setString(KEY_LAST_UID_TYPE, type);
    }

    public static void setLastUseEmail(String email) {
        setString(KEY_LAST_EMAIL, email);
    }
}
