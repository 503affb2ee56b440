package com.zenneno.club;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beltania.sdk.IGHelperActivity;
import com.beltania.sdk.SDK;
import com.beltania.standin.StandInServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.NativeSide;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps: the stand-in server, the app's launch, activity results, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static StandInServer server;
    protected Application app;
    private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();

    /** Runs before Robolectric creates the Application, so the start's requests find the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        NativeSide.CALLS.clear();
    }

    protected MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles for a while, for checks that nothing happens. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Creates the activity that `from` started for a result, keeping the request's code. */
    protected <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        T started = Robolectric.buildActivity(type, next.intent).setup().get();
        requestCodes.put(started, next.requestCode);
        return started;
    }

    /** Waits for an activity from startedForResult to finish, and hands its result back to `from`. */
    protected void handBack(Activity from, Activity started) {
        idleUntil(started::isFinishing);
        shadowOf(from).callOnActivityResult(requestCodes.remove(started), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as this device through the SDK; returns the session. */
    protected String signIn(Activity from) {
        SDK.startActivityForLogin(from, 1, SDK.LOGIN_PLATFORM.device);
        handBack(from, startedForResult(from, IGHelperActivity.class));
        return SDK.getSessionID();
    }

    /** How many requests the stand-in server received for a path. */
    protected long requests(String path) {
        return server.received.stream().filter(line -> line.contains(" " + path + " ")).count();
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The web store's address in these runs (stubs/res). */
    protected static final String STORE = "http://127.0.0.1:18081/buy";

    /** A page starting in the latest dialog's WebView, as a redirect from the page would. */
    protected static void pageStarted(String url) {
        WebView web = webViewOf(ShadowDialog.getLatestDialog());
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    protected static WebView webViewOf(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), WebView.class);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
