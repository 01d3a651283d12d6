/*
 * Process-wide holder for the current beauty settings as JSON. BeautyManager writes the beauty JSON
 * (its defaults first, then each setBeautyConfig) and reads beautyOpen back from it when an
 * updateBeautyConfig event arrives. WebViewSingleton hands over the WebView when it creates it;
 * nothing here reads it back, so it is not kept.
 */
package com.lorvefen.tmeme.mycommon;

import android.webkit.WebView;

import net.sf.json.JSONObject;

public class WebViewInstance {
    private static JSONObject tiSDKBeautyConfig;

    public static void setWebViewInstance(WebView webView) {
    }

    /**
     * Stores the object as given (not a copy).
     */
    public static synchronized void setTiSDKBeautyConfig(JSONObject config) {
        tiSDKBeautyConfig = config;
    }

    public static synchronized JSONObject getTiSDKBeautyConfig() {
        return tiSDKBeautyConfig;
    }
}
