/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served: only the members the app calls.
 */
package com.androidnetworking.interfaces;

/** Bytes of the request body sent so far and its whole length. */
public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
