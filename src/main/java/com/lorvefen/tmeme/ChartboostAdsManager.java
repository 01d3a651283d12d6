/*
 * Runs the same cycle as the Unity and Vungle managers for a Chartboost interstitial.
 * initChartboost starts the SDK, and a started session calls loadInterstitialAd, which caches the
 * one interstitial. A cached ad sets the shared flag and tells WebViewSingleton about
 * "chartboost". playInterstitialAd shows only when the SDK reports the ad cached, and it logs views
 * and clicks to Firebase through WebViewSingleton. Reloads are scheduled three seconds after a
 * failed cache, after the ad is dismissed, or after a show error.
 */
package com.lorvefen.tmeme;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.chartboost.sdk.events.StartError;
import com.lorvefen.tmeme.mycommon.MemeLog;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ChartboostAdsManager {
    private static String APP_ID = "YOUR_CHARTBOOST_APP_ID";
    private static String APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
    /**
     * Location used for caching and showing, so the ad that was cached is the one shown.
     */
    private static String LOCATION = "Default";
    /**
     * Static flag set when the interstitial is cached and cleared by failed caches, show errors and
     * dismissals.
     */
    private static boolean interstitialAvaliable = false;
    /**
     * The one interstitial, created on the first load and reused, since cache() refills it.
     */
    private static Interstitial interstitial = null;

    public static void initChartboost(){
        // A start error is only logged with its code, and no retry follows, so the flag stays false.
        Chartboost.startWithAppId(AppImpl.getAppContext(), APP_ID, APP_SIGNATURE, new StartCallback() {
            @Override
            public void onStartCompleted(StartError startError) {
                if (startError == null) {
                    MemeLog.d("chartboost onStartCompleted");
                    loadInterstitialAd();
                } else {
                    MemeLog.d("chartboost start-eeeee" + startError.getCode());
                }
            }
        });
    }

    private static synchronized void loadInterstitialAd(){
        if (interstitial == null) {
            interstitial = new Interstitial(LOCATION, new InterstitialCallback() {
                @Override
                public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                    if (cacheError == null) {
                        MemeLog.d("chartboost onAdLoaded");
                        interstitialAvaliable = true;
                        //通知广告来了
                        WebViewSingleton.getInstance().updateAdsAvailable("chartboost");
                    } else {
                        // A failed cache clears the flag and schedules another attempt in 3
                        // seconds, repeating while caching keeps failing.
                        MemeLog.d("chartboost load-eeeee" + cacheError.getCode());
                        interstitialAvaliable = false;
                        //重试请求
                        reloadLater();
                    }
                }

                @Override
                public void onAdRequestedToShow(ShowEvent showEvent) {
                    MemeLog.d("chartboost onAdRequestedToShow");
                }

                @Override
                public void onAdShown(ShowEvent showEvent, ShowError showError) {
                    if (showError != null) {
                        // A show error clears the flag and schedules a reload in 3 seconds.
                        MemeLog.d("chartboost show-eeeee" + showError.getCode());
                        interstitialAvaliable = false;
                        reloadLater();
                        return;
                    }
                    MemeLog.d("chartboost onAdShown");
                    //上报广告展示事件
                    // A view sends "ad_view" keyed "Chartboost" with value 1, then "ad_view_new"
                    // with channel_view set to "chartboost", the same shape as the other managers.
                    logAdEvent("ad_view", "Chartboost", 1);
                    //按渠道上报广告展示事件
                    logAdEvent("ad_view_new", "channel_view", "chartboost");
                }

                @Override
                public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                    if (clickError != null) {
                        MemeLog.d("chartboost click-eeeee" + clickError.getCode());
                        return;
                    }
                    MemeLog.d("chartboost onAdClicked");
                    //上报广告点击事件
                    // Clicks use the same two-event shape, with "ad_clicked" and "ad_clicked_new"
                    // and "channel_click" as the channel key.
                    logAdEvent("ad_clicked", "Chartboost", 1);
                    //按渠道上报广告点击事件
                    logAdEvent("ad_clicked_new", "channel_click", "chartboost");
                }

                @Override
                public void onAdDismiss(DismissEvent dismissEvent) {
                    MemeLog.d("chartboost onAdDismiss");
                    //播放完才拉取新的内容
                    interstitialAvaliable = false;
                    // A new cache is requested only after the ad is dismissed, with a 3-second
                    // delay.
                    reloadLater();
                }
            });
        }
        interstitial.cache();
    }

    public static boolean getInterstitialAdAvaliable(){
        return interstitialAvaliable;
    }

    public static void playInterstitialAd(){
        // If nothing is cached, nothing happens, no callback fires and the flag keeps its value.
        if (interstitial != null && interstitial.isCached()) {
            interstitial.show();
        }
    }

    /**
     * Passes one event with one parameter to firebaseLogEvent, key and value in one element.
     */
    private static void logAdEvent(String eventName, String paramsKey, Object paramsValue) {
        JSONObject param = new JSONObject();
        param.put("paramsKey", paramsKey);
        param.put("paramsValue", paramsValue);
        JSONArray params = new JSONArray();
        params.add(param);
        JSONObject event = new JSONObject();
        event.put("eventName", eventName);
        event.put("eventParams", params);
        WebViewSingleton.getInstance().firebaseLogEvent(event.toString());
    }

    /**
     * Asks for a new ad after 3 seconds.
     */
    private static void reloadLater() {
        new ScheduledThreadPoolExecutor(1).schedule(new Runnable() {
            @Override
            public void run() {
                loadInterstitialAd();
            }
        }, 3, TimeUnit.SECONDS);
    }
}
