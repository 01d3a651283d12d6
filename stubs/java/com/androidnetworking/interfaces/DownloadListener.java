/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served: only the members the app calls.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Result of a download, delivered on the main thread. */
public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
