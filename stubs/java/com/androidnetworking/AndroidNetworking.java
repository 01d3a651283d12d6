/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served: only the members the app calls.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /** Makes the shared OkHttp client every request runs on. */
    public static void initialize(Context context) {
        ANRequest.client();
    }

    /** Downloads url into the file fileName inside dirPath. */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** A multipart/form-data POST to url. */
    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /**
     * Cancels every running request whose tag equals this one; its listener then gets onError with
     * "requestCancelledError".
     */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
