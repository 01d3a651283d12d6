/*
 * Drives the search overlay that MainActivity.showSearchView puts over the page: its WebView, the
 * grey mask and the loading image. Everything is static because there is only ever one overlay.
 * MainActivity sets searchKeyword and engine and calls loadRequest, which shows the mask and the
 * spinning loading image and loads the engine's result page for the keyword; the WebViewClient
 * hides them again when the page has finished. clear() stops the overlay and drops every view
 * reference when it is closed.
 *
 * Engines are named as the page passes them ("google", "bing", "yahoo", "duckduckgo", "baidu",
 * "yandex"). Any other name searches Google.
 */
package com.lorvefen.tmeme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleSearchView {

    private static final String ENGINE_GOOGLE = "google";
    private static final String ENGINE_BING = "bing";
    private static final String ENGINE_YAHOO = "yahoo";
    private static final String ENGINE_DUCKDUCKGO = "duckduckgo";
    private static final String ENGINE_BAIDU = "baidu";
    private static final String ENGINE_YANDEX = "yandex";

    // Result page of each engine; the URL-encoded keyword is appended.
    private static final String GOOGLE_SEARCH_URL = "https://www.google.com/search?q=";
    private static final String BING_SEARCH_URL = "https://www.bing.com/search?q=";
    private static final String YAHOO_SEARCH_URL = "https://search.yahoo.com/search?p=";
    private static final String DUCKDUCKGO_SEARCH_URL = "https://duckduckgo.com/?q=";
    private static final String BAIDU_SEARCH_URL = "https://www.baidu.com/s?wd=";
    private static final String YANDEX_SEARCH_URL = "https://yandex.com/search/?text=";

    public static String searchKeyword = "";
    public static String engine = ENGINE_GOOGLE;

    private static Context mainContext;
    private static WebView searchView;
    private static View grayView;
    private static ImageView animImageView;

    public static void setmainContext(Context context) {
        mainContext = context;
    }

    public static void setSearchView(WebView webView) {
        searchView = webView;
    }

    /**
     * Prepares the overlay's WebView: scripts and DOM storage on (result pages need them), pages
     * scaled to the view, and a client that keeps links inside the overlay and hides the loading
     * views when a page finishes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configSearchView(Context context) {
        if (searchView == null) {
            return;
        }
        WebSettings settings = searchView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);

        searchView.setWebChromeClient(new WebChromeClient());
        searchView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }
        });
    }

    /**
     * The hint shown in the empty search field, naming the engine that will be used.
     */
    public static String getPlaceHolder(String engine) {
        switch (engine) {
            case ENGINE_BING:
                return "Search with Bing";
            case ENGINE_YAHOO:
                return "Search with Yahoo";
            case ENGINE_DUCKDUCKGO:
                return "Search with DuckDuckGo";
            case ENGINE_BAIDU:
                return "Search with Baidu";
            case ENGINE_YANDEX:
                return "Search with Yandex";
            default:
                return "Search with Google";
        }
    }

    /**
     * The engine's result URL for the keyword, with the keyword URL-encoded (UTF-8).
     */
    private static String getSearchUrl(String engine, String keyword) {
        String base;
        switch (engine) {
            case ENGINE_BING:
                base = BING_SEARCH_URL;
                break;
            case ENGINE_YAHOO:
                base = YAHOO_SEARCH_URL;
                break;
            case ENGINE_DUCKDUCKGO:
                base = DUCKDUCKGO_SEARCH_URL;
                break;
            case ENGINE_BAIDU:
                base = BAIDU_SEARCH_URL;
                break;
            case ENGINE_YANDEX:
                base = YANDEX_SEARCH_URL;
                break;
            default:
                base = GOOGLE_SEARCH_URL;
                break;
        }
        String encoded;
        try {
            encoded = URLEncoder.encode(keyword == null ? "" : keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there.
            encoded = "";
        }
        return base + encoded;
    }

    public static void setGrayView(View view) {
        grayView = view;
    }

    public static void setAnimImageView(ImageView imageView) {
        animImageView = imageView;
    }

    /**
     * Searches searchKeyword with engine in the overlay, showing the mask and loading image until
     * the result page finishes. Does nothing without an overlay WebView or with an empty keyword.
     */
    public static void loadRequest() {
        if (searchView == null || searchKeyword == null || searchKeyword.trim().isEmpty()) {
            return;
        }
        if (grayView != null) {
            grayView.setVisibility(View.VISIBLE);
        }
        startAnim();
        searchView.setVisibility(View.VISIBLE);
        searchView.loadUrl(getSearchUrl(engine, searchKeyword));
    }

    private static void startAnim() {
        if (animImageView == null) {
            return;
        }
        animImageView.setVisibility(View.VISIBLE);
        // The still image turns, like the launch screen's loading image.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        animImageView.startAnimation(rotate);
    }

    private static void hideLoading() {
        if (animImageView != null) {
            animImageView.clearAnimation();
            animImageView.setVisibility(View.GONE);
        }
        if (grayView != null) {
            grayView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the overlay closes: stops any page still loading, hides the loading views and
     * forgets the overlay, its context and the last search, so the next overlay starts clean.
     */
    public static void clear() {
        hideLoading();
        if (searchView != null) {
            searchView.stopLoading();
            searchView.clearHistory();
        }
        searchView = null;
        grayView = null;
        animImageView = null;
        mainContext = null;
        searchKeyword = "";
        engine = ENGINE_GOOGLE;
    }
}
