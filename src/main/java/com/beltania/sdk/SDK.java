/*
 * Static and instance entry points that a host game uses to reach login, top-up, local
 * notifications, analytics and launcher-badge features. Application-wide state lives in static
 * fields and in CacheVariable. onCreate(Application) has to run first: it stores the application
 * context in StaticHolder and builds the shared analytics tracker. When the cached expiry has
 * passed and a connection exists, it also posts to the top-up switch URL and caches version, magic
 * number, splash and URL settings from the reply. Per-activity work goes through an SDK instance,
 * which lazily creates an auth manager and a top-up manager bound to a weakly held activity, then
 * forwards onActivityResult and onDestroy to them. Every startActivity helper launches
 * IGHelperActivity with a FLAGS value choosing the flow; login, top-up and item-code selection
 * also attach an IGLogin or IGTopup object under "params".
 */
package com.beltania.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beltania.common.app.StaticHolder;
import com.beltania.common.notification.LocalNotification;
import com.beltania.common.util.Base64;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.HttpPostObject;
import com.beltania.common.util.Res;
import com.beltania.common.util.Sqlite;
import com.beltania.common.util.Util;
import com.beltania.sdk.badgers.ShortcutBadger;
import com.beltania.sdk.callback.IGAuthManagerCallback;
import com.beltania.sdk.callback.IGTopupManagerCallback;
import com.beltania.sdk.model.IGLogin;
import com.beltania.sdk.model.IGTopup;
import com.beltania.sdk.util.Properties;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SDK {
    static public String   TAG                              = "igi.sdk";
    /**
     * Overwritten by each constructor call from the activity's debuggable flag; the default of
     * true holds only until the first SDK instance is made.
     */
    static public boolean  debug                            = true;
    /**
     * Shared analytics tracker built in onCreate(Application) and null until then.
     * analytic_screenStart, analytic_screenEnd, analytic_exception and analytic_purchase call it
     * without a null check, so onCreate must have run before them.
     */
    static public Tracker  tracker2                         = null;
    final public String    classname                        = this.getClass().getSimpleName();
    static public final String BROADCAST_PAYMENT_COMPLETE = "BROADCAST_PAYMENT_COMPLETE";
    /**
     * Name from the latest analytic_screenStart call; analytic_screenEnd only sends a hit when its
     * own name matches this one.
     */
    static private String lastScreen ="";

    public enum SCREENS {
       SDK_LOGIN,SDK_TOPUP
    }

    private IGAuthManager authManager   = null;
    private IGTopupManager topupManager = null;

    /**
     * Held weakly so this object does not keep the activity alive. The managers receive whatever
     * get() returns when they are first created, which is null once onDestroy has cleared it.
     */
    private WeakReference<Activity> mContext   = null;

    /**
     * Request codes a host may pass to the startActivity helpers; the helpers take the code as a
     * parameter and do not read these constants themselves.
     */
    public static final int REQUEST_CODE_LOGIN                = 6254;
    public static final int REQUEST_CODE_TOPUP                = 6255;
    public static final int REQUEST_CODE_TOPUP_ITMECODES      = 6256;
    public static final int REQUEST_CODE_TOPUP_RETRY          = 6257;
    public static final int REQUEST_CODE_TOPUP_ITMECODES_SELECT = 6258;

    public SDK(Activity context) {
        // debug follows the app's debuggable flag
        SDK.debug = (0 != ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));

        mContext = new WeakReference<Activity>(context);
        System.gc();
    }

    /**
     * True exactly when a last token is cached; the token's age or validity is not checked here.
     */
    public boolean hasSession() {
        boolean result = false;
        if (CacheVariable.getLastToken() != null) {
            result = true;
        }
        return result;
    }

    public String getLastSessionUUID() {
        return CacheVariable.getLastToken();
    }

    /**
     * Static, so cached session state can be cleared without an SDK instance; the return value is
     * whatever CacheVariable.clear reports.
     */
    public static boolean logout() {
        return CacheVariable.clear();
    }

    public enum LOGIN_PLATFORM {
        fb, google, email, device, all
    }

    /**
     * Creates the top-up manager once per SDK instance; later calls only swap its callback. The
     * activity captured at first creation stays in use, and a new callback replaces the earlier
     * one rather than adding to it.
     */
    public IGTopupManager getTopupManager(IGTopupManagerCallback callback) {
        if (topupManager == null) {
            topupManager = new IGTopupManager(this.mContext.get(), callback);
        } else {
            topupManager.setCallback(callback);
        }
        return topupManager;
    }

    /**
     * Same lazy pattern as getTopupManager: one auth manager per SDK instance, with the callback
     * replaced on each later call.
     */
    public IGAuthManager getAuthManager(IGAuthManagerCallback callback) {
        if (authManager == null) {
            authManager = new IGAuthManager(this.mContext.get(), callback);
        } else {
            authManager.setCallback(callback);
        }
        return authManager;
    }

    /**
     * Clears the activity reference and passes onDestroy to the top-up manager; the auth manager
     * is kept and gets no destroy call here.
     */
    public void onDestroy() {
        mContext.clear();
        if (topupManager != null) {
            topupManager.onDestroy();
        }
    }

    // Passes activity results on to the managers that have been created
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both managers in this order, top-up before auth, with no filtering
        // by request code at this level.
        if (topupManager != null) {
            topupManager.onActivityResult(requestCode, resultCode, data);
        }
        if (authManager != null) {
            authManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onTerminate(){
        // analytic_onStop runs first, while StaticHolder still holds the context it was given in
        // onCreate.
        analytic_onStop(StaticHolder.getContext());
        StaticHolder.onDestroy();
    }

    public static void onCreate(Application application) {
        // Must be called before any other static helper, since StaticHolder.getContext, Res
        // lookups and tracker2 all depend on this setup.
        StaticHolder.setContext(application);
        // The tracking id is the string resource named ga_trackingId, looked up through Res.
        SDK.tracker2 = GoogleAnalytics.getInstance(StaticHolder.getContext()).newTracker(Res.getString("ga_trackingId"));
        SDK.tracker2.enableExceptionReporting(true);
        Console.e("NEW JAR 2015-11-24");

        // Starts a new analytics session with a screen view named Start.
        analytic_onStart(StaticHolder.getContext());

        long magicnum_exp =  CacheVariable.getMagicNumberExp();
        // The switch config is refetched only when its cached expiry time, in epoch milliseconds,
        // is earlier than now. With no connection, the cached values stay as they are until a
        // later launch.
        if (magicnum_exp < System.currentTimeMillis()){
            if(Util.hasConnection()){
                HttpPostObject.HttpResponseCallback callback = new HttpPostObject.HttpResponseCallback() {
                    @Override
                    public void onHttpResponse(HttpPostObject postObject, String response, int error) {
                        try {
                            if (response != null) {
                                JSONObject json = new JSONObject(response);

                                // Only err_code 1 changes cached state. The listed codes and any
                                // other value leave it untouched, and a null response does nothing
                                // at all.
                                switch (json.getInt("err_code")) {
                                    case 0:
                                    case -1:
                                    case 2:
                                    case -2:
                                    case -3:
                                    case -4:
                                    case -5:
                                    case -6:
                                    case -7:
                                    case -8:
                                        break;
                                    case 1:
                                        Console.d("RESPONSE: " + json);

                                        // Reset before AlternateFileChecking, which sets the flag
                                        // back to true only when alternate APKs are off but the
                                        // license folder already exists.
                                        CacheVariable.setBoolean(CacheVariable.KEY_ALTERNATE_FALSE_FILE_EXISTS, false);
                                        // Evaluated before the cache writes; true selects the
                                        // alternate version and APK URL in the branch further
                                        // down.
                                        Boolean AlternateFile = SDK.AlternateFileChecking();

                                        // Writes the plain version first; the branch below may
                                        // overwrite it with the alternate version.
                                        CacheVariable.setVersionNumber(json.getJSONObject("data").getInt("version_android"));
                                        CacheVariable.setMagicNumber(json.getJSONObject("data").getLong("value"));
                                        CacheVariable.setSplashNumber(json.getJSONObject("data").getInt("splash_interval"));
                                        CacheVariable.setSplashUrlList(json.getJSONObject("data").getString("splash_urls"));

                                        // Help and website URLs are only written when present, so
                                        // an older cached value survives a reply that omits them.
                                        if (json.getJSONObject("data").has("game_help_url")) {
                                            CacheVariable.setString(CacheVariable.KEY_HELP_URL,json.getJSONObject("data").getString("game_help_url"));
                                        }

                                        if (json.getJSONObject("data").has("game_website_url")) {
                                            CacheVariable.setString(CacheVariable.KEY_WEBSITE_URL,json.getJSONObject("data").getString("game_website_url"));
                                        }

                                        // Example: with version_android 10,
                                        // alternate_version_android 12 and AlternateFile true, the
                                        // cached version ends as 12. The APK URL is
                                        // game_alternate_apk_url when present, else game_apk_url,
                                        // and getString throws if that key is absent too.
                                        if (AlternateFile){
                                            if (json.getJSONObject("data").has("alternate_version_android")) {
                                                CacheVariable.setVersionNumber(json.getJSONObject("data").getInt("alternate_version_android"));
                                            }else{
                                                CacheVariable.setVersionNumber(json.getJSONObject("data").getInt("version_android"));
                                            }

                                            if (json.getJSONObject("data").has("game_alternate_apk_url")) {
                                                CacheVariable.setString(CacheVariable.KEY_APK_URL,json.getJSONObject("data").getString("game_alternate_apk_url"));
                                            } else {
                                                CacheVariable.setString(CacheVariable.KEY_APK_URL,json.getJSONObject("data").getString("game_apk_url"));
                                            }
                                        }else{
                                            CacheVariable.setVersionNumber(json.getJSONObject("data").getInt("version_android"));
                                            if (json.getJSONObject("data").has("game_apk_url")) {
                                                CacheVariable.setString(CacheVariable.KEY_APK_URL,json.getJSONObject("data").getString("game_apk_url"));
                                            } else {
                                                // Without game_apk_url, the cached APK URL becomes
                                                // empty rather than keeping its old value.
                                                CacheVariable.setString(CacheVariable.KEY_APK_URL,"");
                                            }
                                        }
                                        break;
                                    default:
                                }
                            }


                        } catch (JSONException e) {
                            // A missing key or malformed JSON stops processing partway, so any
                            // cache writes made before the failing getter stay in place.
                            e.printStackTrace();
                        }
                    }
                };

                String game = Properties.getGameID();
                HttpPostObject hpo = new HttpPostObject( Properties.getAPITopupSwitchURL(), callback, "");
                // The only request parameter is the game id under the name game; the reply is
                // handled by the callback defined above.
                hpo.putParam("game", game);
                Util.httpPost(hpo);
            }
        }
    }

    public static Boolean AlternateFileChecking(){
        // The license folder sits directly under the app's private files directory.
        String dirPath = StaticHolder.getContext().getFilesDir().getAbsolutePath() + File.separator + "license";
        File projDir = new File(dirPath);
        Boolean otherapk = Properties.getOtherApk();
        Boolean b = false;

        // Returns true when Properties.getOtherApk is set, creating the folder if absent, and the
        // mkdir result is not checked. When it is not set, returns true only if the folder already
        // exists, also recording KEY_ALTERNATE_FALSE_FILE_EXISTS; otherwise returns false.
        if (otherapk){
            if (!projDir.exists()) {
                projDir.mkdir();
                b = true;
            }else{
                b = true;
            }
        }else {
            if (projDir.exists()) {
                CacheVariable.setBoolean(CacheVariable.KEY_ALTERNATE_FALSE_FILE_EXISTS, true);
                b = true;
            }
        }
        return b;
    }

    //################ SESSION KU ##################////
    public static String getSessionID(){

        // Same value as getLastSessionUUID, but reachable without an SDK instance.
        return CacheVariable.getLastToken();
    }

    //################ Google Auth KU ##################////

    public static ArrayList<String> getGoogleAccounts(){
        // Always returns a new empty list; no account lookup happens here.
        ArrayList<String> accounts = new ArrayList<String>();
        return accounts;
    }


    //################# NOTIFICATION ###################//
    public static void startActivityForLogin(Activity context, int REQUEST_CODE, SDK.LOGIN_PLATFORM platform) {
        // These overloads fill missing arguments with null; the two-argument form also uses
        // LOGIN_PLATFORM.all.
        startActivityForLogin(context, REQUEST_CODE, platform, null, null);
    }

    public static void startActivityForLogin(Activity context, int REQUEST_CODE) {
        startActivityForLogin(context, REQUEST_CODE, SDK.LOGIN_PLATFORM.all, null, null);
    }

    public static void startActivityForLogin(Activity context, int REQUEST_CODE, SDK.LOGIN_PLATFORM platform, String account) {
        startActivityForLogin(context, REQUEST_CODE, platform, account, null);
    }

    public static void scheduleNotification(Activity context, long scheduleTime, String id, String subject, String message ){
        // Schedules a single, non-repeating alarm; the 1000 ms interval has no effect while repeat
        // is false.
        scheduleNotification(context, scheduleTime, id, subject, message, false, 1000);
    }

    public static void clearNotification(Activity context, boolean cleardb) {
        Sqlite db = new Sqlite(context);
        // Ids are read before the optional database clear, so their alarms can still be cancelled
        // when cleardb is true. With cleardb false, the rows stay while their alarms are
        // cancelled.
        List<String> ids = db.getNotificationIds();
        if(cleardb){
            db.clearNotification();
        }
        db.close();

        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String id : ids) {
            // The same action and request code as scheduleNotification's alarm.
            Intent my_intent = new Intent(context,LocalNotification.class).setAction(id);
            // PendingIntent matching compares the component, the action and the request code but
            // not extras. A bare intent with the id as its action therefore finds the alarm
            // scheduleNotification registered, which is then cancelled in the AlarmManager and in
            // its PendingIntent.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, id.hashCode(), my_intent, 0);
            alarm_manager.cancel(pending_intent);
            pending_intent.cancel();
        }
    }

    public static void scheduleNotification(Activity context, long scheduleTime, String id, String title, String message, Boolean repeat, long repeatingtime) {
        // The stored id is the MD5 of time, title and message concatenated: time 1000, title "A"
        // and message "B" hash "1000AB". Two calls with the same three values share one id and one
        // alarm, and FLAG_CANCEL_CURRENT replaces the earlier one.
        String notification_id = Util.md5(scheduleTime + title  + message);

        Intent notificationIntent = new Intent(context, LocalNotification.class);
        notificationIntent.putExtra("TITLE_KEY", title);
        notificationIntent.putExtra("ID_KEY", notification_id);
        notificationIntent.putExtra("TIMESTAMP_KEY", ""+scheduleTime);
        notificationIntent.putExtra("BODY_KEY", message);
        // Using the id as the action keeps intents for different notifications unequal and lets
        // clearNotification rebuild a matching one.
        notificationIntent.setAction(notification_id);

        Sqlite db = new Sqlite(context);
        db.insertNotification(scheduleTime, notification_id, title, message);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The request code is the id's hashCode, the same value clearNotification uses to find it.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, notification_id.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC alarms fire at wall-clock scheduleTime in epoch milliseconds without waking the
        // device; a repeating alarm recurs every repeatingtime milliseconds.
        if(repeat){
            alarmManager.setRepeating(AlarmManager.RTC, scheduleTime, repeatingtime, broadcast);
        }else {
            alarmManager.set(AlarmManager.RTC, scheduleTime, broadcast);
        }

    }



    //################# LOGIN ###################//

    public static void startActivityForLogin(Activity context, int REQUEST_CODE, SDK.LOGIN_PLATFORM platform, String account, String account_info) {

        // Packs the login options into an IGLogin. The result comes back through the caller
        // activity's onActivityResult with REQUEST_CODE, which SDK.onActivityResult can forward to
        // the managers.
        IGLogin params = new IGLogin();
        params.platform = platform;
        params.account = account;
        params.account_info = account_info;

        Intent intent = new Intent(context, IGHelperActivity.class);
        // FLAGS.LOGIN is set as the intent's flags, which is how the helper activity tells the
        // flows apart.
        intent.setFlags(FLAGS.LOGIN);
        intent.putExtra("params", params);

        context.startActivityForResult(intent, REQUEST_CODE);
    }

    //################# PURCHASE ###################//

    public static void startActivityForTopup(Activity context, int REQUEST_CODE, long magic_num, String itemcode, String txn_id, String cert, String Serverid) {

        Log.e("igsdk", "startActivityForTopup");

        // A null or empty txn_id is only logged; the top-up still starts with that value.
        if (txn_id == null || "".equals(txn_id)) {
            Log.e("igsdk", "order id == null");
        }

        IGTopup params = new IGTopup();
        // Parameter and field names differ: cert is stored as character_id and Serverid as
        // serverid.
        params.character_id = cert;
        params.magic_num = magic_num;
        params.serverid = Serverid;
        params.txn_id = txn_id;
        params.itemcode = itemcode;
        // A Sales event with the item code as its label and value 1 is sent before the helper
        // activity starts.
        analytic_event(context, "Sales", "IniitateCheckout", itemcode, 1);
        Intent intent = new Intent(context, IGHelperActivity.class);
        intent.setFlags(FLAGS.TOPUP);
        intent.putExtra("params", params);

        context.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void startActivityToProcessPendingTransaction(Activity context, int REQUEST_CODE) {
        Intent intent = new Intent(context, IGHelperActivity.class);
        // No params extra is attached; the flow is selected by the TOPUP_RETRY flag alone.
        intent.setFlags(FLAGS.TOPUP_RETRY);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void startActivityToGetItemcodes(Activity context, int REQUEST_CODE) {
        Intent intent = new Intent(context, IGHelperActivity.class);
        // Like the retry helper, this passes only a flag and no params extra.
        intent.setFlags(FLAGS.TOPUP_ITEMCODE);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void startActivityForItemcodesSelection(Activity context, int REQUEST_CODE, long magic_num, String txn_id, String cert, String Serverid) {
        // Packs the same fields as startActivityForTopup except the item code, and sends no
        // analytics event.
        IGTopup params = new IGTopup();
        params.character_id = cert;
        params.magic_num = magic_num;
        params.serverid = Serverid;
        params.txn_id = txn_id;
        Intent intent = new Intent(context, IGHelperActivity.class);
        intent.setFlags(FLAGS.TOPUP_ITEMCODE_SELECT);
        intent.putExtra("params", params);

        context.startActivityForResult(intent, REQUEST_CODE);
    }


    //######################################################//
    //################ GOOGLE ANALYTIC  ####################//
    //######################################################//

    public static void analytic_onStart(Context context) {

        // Skipped while tracker2 is null; setNewSession makes this screen view open a new
        // analytics session.
        if(SDK.tracker2!=null) {
            SDK.tracker2.enableAdvertisingIdCollection(true);
            SDK.tracker2.enableAutoActivityTracking(true);
            SDK.tracker2.setScreenName("Start");
            SDK.tracker2.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
        }
    }

    public static void analytic_onStop(Context context) {
        GoogleAnalytics.getInstance(context).newTracker(Res.getString("ga_trackingId"));
    }

    public static void analytic_screenStart(Activity context, String screen_name) {
        // Records screen_name so that a later analytic_screenEnd with the same name sends a second
        // view for it.
        tracker2.setScreenName(screen_name);
        tracker2.send(new HitBuilders.ScreenViewBuilder().build());
        lastScreen = screen_name;
    }

    public static void analytic_screenEnd(Activity context, String screen_name) {
        // A name different from the last started screen sends nothing; the same name sends another
        // screen view hit.
        if(screen_name.equals(lastScreen)){
            tracker2.setScreenName(screen_name);
            tracker2.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Deprecated
    public static void analytic_exception(Context context, String threadname, Exception e, boolean isfatal) {
        // The description is the thread name, a space, then the exception's toString text.
        tracker2.send(new HitBuilders.ExceptionBuilder().setDescription(threadname+" "+e).setFatal(isfatal).build());
    }

    public static void analytic_event(Activity activity, String category, String action, String label, long value) {
        if(tracker2!=null) {
            // Does nothing while tracker2 is null, so calls made before onCreate are dropped.
            tracker2.send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }

    public static void analytic_timing(Activity activity, String category, long loadtime, String name, String label) {

        if(tracker2!=null) {
            // loadtime is sent as the timing value and name as its variable.
            tracker2.send(new HitBuilders.TimingBuilder()
                    .setCategory(category).setValue(loadtime).setVariable(name).setLabel(label).build());
        }
    }

    public static void analytic_purchases(Activity activity, String orderid, String currency, String iapcode,double price, String affiliate) {

        if(tracker2!=null) {
            // Upper-cases the currency, so "usd" is sent as USD; a null currency throws at this
            // call.
            String currency_code = currency.toUpperCase();

            // Both hits share orderid: a transaction with price as revenue and zero tax and
            // shipping, then one item at that price with quantity 1.
            tracker2.send(new HitBuilders.TransactionBuilder().setTransactionId(orderid).setAffiliation(affiliate)
                    .setRevenue(price).setTax(0).setShipping(0).setCurrencyCode(currency_code).build());

            tracker2.send(new HitBuilders.ItemBuilder().setTransactionId(orderid).setName("Product: " + iapcode)
                    .setSku(iapcode)      // (String) itemcode
                    .setCategory("Game")
                    .setPrice(price).setQuantity(1).setCurrencyCode(currency_code).build());
        }else{
            Console.e("SDK");
        }
    }

    public static void analytic_purchase(String itemcode, double price) {
        // price is truncated toward zero to a long, so 4.99 is sent as value 4.
        tracker2.send(new HitBuilders.EventBuilder()
                .setCategory("Sales").setAction("PurchaseCompleted").setLabel(itemcode).setValue(Double.valueOf(price).longValue()).build());
    }

    public static void analytic_purchase_wallet(Intent data, Bundle ownedItems) {
    }

    public static void analytic_purchase_show() {
    }

    public static void analytic_purchase_cancelled(String iapcode, double price, int error) {

        if(tracker2!=null) {
            // The value is always 1, so price and error are not part of the hit.
            tracker2.send(new HitBuilders.EventBuilder()
                    .setCategory("Sales").setAction("PURCHASE_CANCELLED").setLabel(iapcode).setValue(1L).build());
        }
    }

    public static void analytic_purchase_initiated(String iapcode, double price) {
        // Logged through Facebook app events rather than the analytics tracker, with price boxed
        // as the event value.
        fb_event( "purchase_initiated", price, null );
    }

    public static void fb_event( String event_name, Double event_value, Bundle params ) {
        // Initializes the Facebook SDK on each call, then builds a logger for the configured app
        // id.
        FacebookSdk.sdkInitialize(StaticHolder.getContext());
        AppEventsLogger logger = AppEventsLogger.newLogger(StaticHolder.getContext(), Properties.getFacebookAppID() );

        // Picks the logEvent overload from which of value and params are non-null; for example, a
        // value with null params logs the name and value only.
        if (event_value == null && params == null) {
            logger.logEvent(event_name);
        } else if (event_value != null && params == null) {
            logger.logEvent(event_name, event_value);
        } else if (event_value == null && params != null) {
            logger.logEvent(event_name, params);
        } else if (event_value != null && params != null) {
            logger.logEvent(event_name, event_value, params);
        }
    }


    //#################  SCREEN ##########################//

    public static void toFanPage() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens the website URL cached from the switch config, or a fixed default when none was
        // stored. NEW_TASK is required because the start comes from the application context, not
        // an activity.
        browserIntent.setData(Uri.parse(CacheVariable.getString(CacheVariable.KEY_WEBSITE_URL, "http://www.gamepublisher.example")));
        StaticHolder.getContext().startActivity(browserIntent);
    }

    public static void toPlayStore() {
        try
        {
            // Tries the store app's market scheme first and falls back to the web store page when
            // no activity handles that scheme.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+StaticHolder.getContext().getPackageName()));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StaticHolder.getContext().startActivity(browserIntent);
        }
        catch (ActivityNotFoundException anfe)
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+StaticHolder.getContext().getPackageName()));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StaticHolder.getContext().startActivity(browserIntent);
        }
    }

    public static void facebookAppEvent(String eventName, String Parameter_level, String Parameter_CartDetail, String Parameter_Content, int Parameter_Success) {
        AppEventsLogger logger = AppEventsLogger.newLogger(StaticHolder.getContext(), Properties.getFacebookAppID());
        Bundle parameters = new Bundle();
        // A string switch compares with equals; unlisted names are logged as given, and
        // EVENT_NAME_ADDED_TO_CART logs nothing.
        switch(eventName) {
            case "EVENT_NAME_ACTIVATED_APP":
                logger.logEvent("fb_mobile_activate_app");
                break;

            case "EVENT_NAME_ACHIEVED_LEVEL":
                parameters.putString("fb_level", Parameter_level);
                logger.logEvent("fb_mobile_level_achieved", parameters);
                break;

            case "EVENT_NAME_ADDED_TO_CART":
                break;

            case "EVENT_NAME_ADDED_PAYMENT_INFO":
                // Parameter_Success is sent as an int under fb_success; the level, cart and
                // content arguments are not used for this event.
                parameters.putInt("fb_success",Parameter_Success);
                logger.logEvent("fb_mobile_add_payment_info", parameters);
                break;
            default:
                logger.logEvent(eventName);
                break;
        }
    }

    public static void shortcutbadger(){
        // Increments a persisted counter and pushes it to the launcher badge, so each call adds
        // one: a stored 2 makes the badge show 3.
        int shortcutbadge = CacheVariable.getInt(CacheVariable.KEY_SHORTCUT_BADGE,0);
        shortcutbadge = shortcutbadge + 1;
        CacheVariable.setInt(CacheVariable.KEY_SHORTCUT_BADGE,shortcutbadge);
        ShortcutBadger.with(StaticHolder.getContext()).count(shortcutbadge);
    }

    public static void clearshortcutBadger(){
        // Resets the stored counter along with the badge, so the next shortcutbadger call shows 1.
        CacheVariable.setInt(CacheVariable.KEY_SHORTCUT_BADGE,0);
        ShortcutBadger.with(StaticHolder.getContext()).count(0);
    }

    public static void sourceRecordRegister(){

        // Every field is a fixed string; none is read from the device or app.
        HashMap<String, String> callpost = new HashMap<String, String>();
        callpost.put("gameId","");
        callpost.put("adId","source");
        callpost.put("referrer","source");
        callpost.put("browser","useragent");
        callpost.put("ip","");
        callpost.put("input","");
        callpost.put("event","");

        JSONObject sourceJson = new JSONObject(callpost);

        HttpPostObject.HttpResponseCallback callback = new HttpPostObject.HttpResponseCallback() {
            @Override
            public void onHttpResponse(HttpPostObject postObject, String response, int error) {
                if(response != null) {
                    // A non-null reply body is passed on as the track id to sourceRecordStore,
                    // chaining a second post.
                    SDK.sourceRecordStore(response);
                }
            }
        };

        String trackingURL ="";
        HttpPostObject hpo = new HttpPostObject( trackingURL, callback, "");
        // The map becomes a JSON object whose text is Base64-encoded into the data parameter.
        hpo.putParam("data", Base64.encode(sourceJson.toString().getBytes()));
        Util.httpPost(hpo);
    }

    public static void sourceRecordStore(String trackId){

        HashMap<String, String> registercall = new HashMap<String, String>();
        // trackId is the raw response body from sourceRecordRegister; the other fields are fixed
        // strings.
        registercall.put("trackId",trackId);
        registercall.put("platform","APK source");
        registercall.put("username", "android_id");
        registercall.put("userId","0");
        registercall.put("is_newuser","1");

        JSONObject registerJson = new JSONObject(registercall);

        HttpPostObject.HttpResponseCallback callback = new HttpPostObject.HttpResponseCallback() {
            @Override
            public void onHttpResponse(HttpPostObject postObject, String response, int error) {
                // The reply and error code are not inspected; the callback only logs a marker
                // line.
                Console.d("REGISTERCALL");
            }
        };

        String trackingURL ="trackingURL";
        HttpPostObject hpo2 = new HttpPostObject(trackingURL,callback, "");
        // Encoded the same way as in sourceRecordRegister: JSON text, Base64, sent as data.
        hpo2.putParam("data", Base64.encode(registerJson.toString().getBytes()));
        Util.httpPost(hpo2);
    }
}
