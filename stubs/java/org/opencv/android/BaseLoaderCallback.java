/*
 * Stand-in for OpenCV's Android-only org.opencv.android.BaseLoaderCallback (dropped from OpenCV's
 * Android SDK after 4.8, and never in the desktop jar). The real class shows install and error
 * dialogs through the OpenCV Manager app; here there is no manager, so a failure status is only
 * logged. Subclasses override onManagerConnected and call super for the default handling.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    public BaseLoaderCallback(Context AppContext) {
    }

    /**
     * SUCCESS needs nothing more; any other status is logged as an initialization failure.
     */
    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed, status " + status);
        }
    }
}
