/*
 * Process-wide holder for the shared WebView and the current beauty settings as JSON.
 * WebViewSingleton stores the WebView when it creates it; BeautyManager writes the beauty JSON
 * (its defaults first, then each setBeautyConfig) and reads beautyOpen back from it when an
 * updateBeautyConfig event arrives.
 */
package com.lorvefen.tmeme.mycommon;

import android.webkit.WebView;

import net.sf.json.JSONObject;

public class WebViewInstance {
    private static WebView webViewInstance;
    private static JSONObject tiSDKBeautyConfig = new JSONObject();

    public static synchronized void setWebViewInstance(WebView webView) {
        webViewInstance = webView;
    }

    public static synchronized WebView getWebViewInstance() {
        return webViewInstance;
    }

    /**
     * Stores the object as given (not a copy). null resets it to an empty object.
     */
    public static synchronized void setTiSDKBeautyConfig(JSONObject config) {
        tiSDKBeautyConfig = config != null ? config : new JSONObject();
    }

    /**
     * Never null: an empty object until something is stored, so optBoolean and friends give their
     * defaults.
     */
    public static synchronized JSONObject getTiSDKBeautyConfig() {
        return tiSDKBeautyConfig;
    }
}
