/*
 * Stand-in for OpenCV's Android-only org.opencv.android.OpenCVLoader (the desktop OpenCV jar has
 * no org.opencv.android package). initDebug loads the OpenCV Java native library the app ships
 * (opencv_java4) the way the Android SDK does; initAsync stands for binding the OpenCV Manager
 * app, which does not exist here, so it reports INIT_FAILED.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    /**
     * Loads the packaged OpenCV library; true when it is loaded (or was already), false when the
     * library cannot be found or linked.
     */
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "OpenCV library not loaded: " + e.getMessage());
            return false;
        }
    }

    /**
     * The OpenCV Manager service this would bind to is not available, so the callback is told
     * INIT_FAILED and false is returned.
     */
    public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        Log.d(TAG, "OpenCV Manager " + Version + " is not available");
        Callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
