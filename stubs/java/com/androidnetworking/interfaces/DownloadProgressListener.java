/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served: only the members the app calls.
 */
package com.androidnetworking.interfaces;

/** Bytes written to the file so far and the length the server announced (-1 when unknown). */
public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
