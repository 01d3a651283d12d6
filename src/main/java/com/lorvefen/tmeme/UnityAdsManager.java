/*
 * Keeps one Unity Ads interstitial loaded for the WebView page. initUnity starts the SDK and, once
 * it is ready, calls loadInterstitialAd. A successful load sets the shared interstitialAvaliable
 * flag and tells WebViewSingleton that "unity" has an ad. Callers check getInterstitialAdAvaliable
 * and call playInterstitialAd, which reports views and clicks to Firebase through
 * WebViewSingleton. When a show ends or fails, the flag is cleared and a new load starts three
 * seconds later, so the load, show, reload cycle keeps itself going.
 */
package com.lorvefen.tmeme;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UnityAdsManager {
    private static String GAME_ID = "YOUR_UNITY_GAME_ID";
    /**
     * Placement used for both load and show, so the ad that was loaded is the one played.
     */
    private static String adUnitId = "Interstitial_Android";
    /**
     * Static flag written from SDK callbacks. It is true from onUnityAdsAdLoaded until a load
     * fails or a show fails or completes.
     */
    private static boolean interstitialAvaliable = false;
    /** Runs every delayed reload on its one thread. */
    private static final ScheduledThreadPoolExecutor reloadExecutor = new ScheduledThreadPoolExecutor(1);

    public static void initUnity(){
        // The false argument turns test mode off. A failed initialization is only logged, with no
        // load or retry, so the flag stays false.
        UnityAds.initialize(AppImpl.getAppContext(), GAME_ID, false,new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                MemeLog.d("onInitializationComplete");
                loadInterstitialAd();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                MemeLog.d("onInitializationFailed");
            }
        });
    }

    public static void loadInterstitialAd(){
        UnityAds.load(adUnitId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                MemeLog.d("onUnityAdsAdLoaded");
                interstitialAvaliable = true;
                //通知广告来了
                WebViewSingleton.getInstance().updateAdsAvailable("unity");
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                // A failed load clears the flag and schedules another load in 3 seconds on the
                // class's one reload thread. These retries continue for as long as loads keep
                // failing.
                MemeLog.d("onUnityAdsFailedToLoad"+error.toString());
                MemeLog.d("err"+message);
                //广告加载失败的回调
                interstitialAvaliable = false;
                // 启动重新请求的逻辑
                reloadExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitialAd();
                    }
                }, 3, TimeUnit.SECONDS);
            }
        });
    }

    public static boolean getInterstitialAdAvaliable(){
        return interstitialAvaliable;
    }

    public static void playInterstitialAd(){
        // Shows in WebViewSingleton.containerActivity, the activity that MainActivity.onCreate
        // registers. The flag is not checked here; a failed show clears it and triggers a reload.
        UnityAds.show(WebViewSingleton.containerActivity, adUnitId, new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                MemeLog.d("onUnityAdsShowFailure"+error.toString());
                MemeLog.d("err"+message);
                interstitialAvaliable = false;
                reloadExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitialAd();
                    }
                }, 3, TimeUnit.SECONDS);
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                MemeLog.d("onUnityAdsShowStart");
                //上报广告展示事件
                JSONObject jsonObjectKey = new JSONObject();
                // Each view sends two events as JSON strings. The first is "ad_view" with
                // {"paramsKey":"Unity","paramsValue":1}. The second is "ad_view_new" with
                // {"paramsKey":"channel_view","paramsValue":"unity"}. Key and value sit in one
                // element, as firebaseLogEvent reads them.
                jsonObjectKey.put("paramsKey","Unity");
                jsonObjectKey.put("paramsValue",1);
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(jsonObjectKey);
                jsonArray.add(jsonObjectKey);
                JSONObject jsonObjectTotal = new JSONObject();
                jsonObjectTotal.put("eventName","ad_view");
                jsonObjectTotal.put("eventParams",jsonArray);
                WebViewSingleton.getInstance().firebaseLogEvent(jsonObjectTotal.toString());
                //按渠道上报广告展示事件
                JSONObject js = new JSONObject();
                js.put("paramsKey","channel_view");
                js.put("paramsValue","unity");
                JSONArray ja = new JSONArray();
                ja.add(js);
                ja.add(js);
                JSONObject jso = new JSONObject();
                jso.put("eventName", "ad_view_new");
                jso.put("eventParams", ja);
                WebViewSingleton.getInstance().firebaseLogEvent(jso.toString());
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                MemeLog.d("onUnityAdsShowClick");
                //上报广告点击事件
                JSONObject jsonObjectKey = new JSONObject();
                // Clicks use the same two-event shape, with "ad_clicked" and "ad_clicked_new" and
                // "channel_click" as the channel key.
                jsonObjectKey.put("paramsKey","Unity");
                jsonObjectKey.put("paramsValue",1);
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(jsonObjectKey);
                jsonArray.add(jsonObjectKey);
                JSONObject jsonObjectTotal = new JSONObject();
                jsonObjectTotal.put("eventName","ad_clicked");
                jsonObjectTotal.put("eventParams",jsonArray);
                WebViewSingleton.getInstance().firebaseLogEvent(jsonObjectTotal.toString());
                //按渠道上报广告点击事件
                JSONObject js = new JSONObject();
                js.put("paramsKey","channel_click");
                js.put("paramsValue","unity");
                JSONArray ja = new JSONArray();
                ja.add(js);
                ja.add(js);
                JSONObject jso = new JSONObject();
                jso.put("eventName", "ad_clicked_new");
                jso.put("eventParams", ja);
                WebViewSingleton.getInstance().firebaseLogEvent(jso.toString());
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                MemeLog.d("onUnityAdsShowComplete");
                // The completion state is not inspected, so a skipped ad and a finished ad both
                // clear the flag and reload after 3 seconds.
                interstitialAvaliable = false;
                //播放完成后延时重新加载广告
                reloadExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitialAd();
                    }
                }, 3, TimeUnit.SECONDS);
            }
        });
    }
}
