/*
 * A pass-through launcher activity: it starts Facebook's deferred app link fetch, then at once
 * opens the app's own launcher activity and closes itself. When link data arrives, the callback
 * takes the last path segment of the target URI, caches it as the tracking source and logs a
 * Facebook event named after it. The same value is kept in recipeId, which is also sent as the
 * "tracking_source" extra.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;

/**
 * Fetches Facebook deferred app link data to track ad campaigns,
 * then starts the app's launcher activity.
 **/

public class IGFBDeepLinkActivity extends Activity {

    /**
     * Holds the placeholder from the constructor until the link callback overwrites it.
     */
    public String recipeId;

    public IGFBDeepLinkActivity() {
        recipeId = "FB_DEEPLINK_DEFALUD";
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        intent.getAction();
        intent.getDataString();

        FacebookSdk.sdkInitialize(getApplicationContext());
        // The completion handler is not awaited, so the launch code below runs straight away.
        AppLinkData.fetchDeferredAppLinkData(
                this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (null != appLinkData) {
                            String FBTargetUri = appLinkData.getTargetUri().toString();
                            Console.d("BELOITR " + FBTargetUri);

                            recipeId = FBTargetUri.substring(FBTargetUri.lastIndexOf("/") + 1);

                            CacheVariable.setString(CacheVariable.KEY_SOURCE, recipeId);
                            Console.d("FB_DEEPLINK_" + recipeId);
                            SDK.fb_event("FB_DEEPLINK_" + recipeId, 1.0, null);
                        }
                    }
                }
        );


        String packageName = getApplicationContext().getPackageName();
        Intent launch = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        // Reads the class name of the package's launcher activity, so the app is reopened through
        // its normal entry point.
        String className = launch.getComponent().getClassName();


        Console.d("CLASSNAME: " + className);
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.setClassName(getApplicationContext(), className);
        // Sends whatever recipeId holds when this line runs.
        it.putExtra("tracking_source", recipeId);
        startActivity(it);
        // Closes this activity so it does not stay on the back stack behind the launched one.
        finish();
    }
}
