/*
 * Stand-in for OpenCV's Android-only org.opencv.android.LoaderCallbackInterface (the desktop
 * OpenCV jar has no org.opencv.android package). Holds the status codes a loader reports and the
 * callback it reports them to; only the members the app uses.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    /**
     * OpenCV initialization finished successfully.
     */
    int SUCCESS = 0;
    /**
     * OpenCV library initialization has failed.
     */
    int INIT_FAILED = 0xff;

    /**
     * Called when the OpenCV library has been loaded, or has failed to load; status is one of the
     * codes above.
     */
    void onManagerConnected(int status);
}
