/*
 * The app's debug log. AppImpl switches it on with setDebuggable when the installed build is
 * debuggable; until then, and in release builds, every d call is dropped. Messages go to
 * android.util.Log at debug level under one tag.
 */
package com.lorvefen.tmeme.mycommon;

import android.util.Log;

public class MemeLog {
    private static final String TAG = "TMeme";

    private static volatile boolean debuggable = false;

    public static void setDebuggable(boolean isDebuggable) {
        debuggable = isDebuggable;
    }

    public static void d(String msg) {
        if (debuggable) {
            // Log.d throws on a null message, so null is written as the text "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void d(int value) {
        if (debuggable) {
            Log.d(TAG, String.valueOf(value));
        }
    }
}
