/*
 * Process-wide holder for the current beauty settings as JSON. BeautyManager writes the beauty JSON
 * (its defaults first, then each setBeautyConfig) and reads beautyOpen back from it when an
 * updateBeautyConfig event arrives. It also holds the shared WebView, which WebViewSingleton hands
 * over when it creates it.
 */
package com.lorvefen.tmeme.mycommon;

import android.webkit.WebView;

import net.sf.json.JSONObject;

public class WebViewInstance {
    private static JSONObject tiSDKBeautyConfig;
    private static WebView webViewInstance;

    public static synchronized void setWebViewInstance(WebView webView) {
        webViewInstance = webView;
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
