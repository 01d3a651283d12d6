/*
 * Stand-in for the Tillusory beauty SDK's entry class cn.tillusory.sdk.TiSDK (not served). The
 * real initSDK checks the app's licence key with the vendor; the stand-in has no vendor to ask, so
 * its key check refuses every key and the SDK stays unauthorised. Called members only.
 */
package cn.tillusory.sdk;

import android.content.Context;
import android.util.Log;

public class TiSDK {
    private static final String TAG = "TiSDK";

    /**
     * Checks the key; answers whether the SDK is now authorised. Here always false.
     */
    public static boolean initSDK(String key, Context context) {
        Log.e(TAG, "initSDK: key " + (key == null || key.isEmpty() ? "missing" : "not authorised")
                + ", beauty rendering disabled");
        return false;
    }
}
