package org.cocos2dx.lib;

import android.util.Log;

import com.zenneno.JniHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native (C++) side, which implements JniHelper's native methods. Under
 * Robolectric (robolectric.properties names it as a shadow) it receives those calls, logs them
 * and keeps their names in CALLS for a run to read.
 */
@Implements(JniHelper.class)
public class NativeSide {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static void received(String call) {
        Log.i("NativeSide", call);
        CALLS.add(call);
    }

    @Implementation
    public static void doReturnCallFunc() {
        received("doReturnCallFunc");
    }

    @Implementation
    public static void preOnPauseCallFunc() {
        received("preOnPauseCallFunc");
    }

    @Implementation
    public static void preOnResumeCallFunc() {
        received("preOnResumeCallFunc");
    }
}
