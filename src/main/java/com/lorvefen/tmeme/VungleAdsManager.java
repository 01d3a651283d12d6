/*
 * Runs the same cycle as the Unity manager for a Vungle placement. initVungle starts the SDK, and
 * its onSuccess calls loadVungleAd. Availability can arrive through onAutoCacheAdAvailable or
 * onAdLoad, and each sets the shared flag and tells WebViewSingleton about "vungle". playVungleAd
 * plays only when the SDK reports the placement playable, and it logs views and clicks to Firebase
 * through WebViewSingleton. Reloads are scheduled three seconds after a failed load, after the
 * one-argument onAdEnd, or after a play error.
 */
package com.lorvefen.tmeme;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class VungleAdsManager {
    private static String APP_ID = "YOUR_VUNGLE_APP_ID";
    /**
     * This single placement is used for loading, the canPlayAd check and playing.
     */
    private static String PLACEMENT_ID = "YOUR_VUNGLE_PLACEMENT_ID";
    /**
     * Static flag set by either availability callback and cleared by failed loads, play errors and
     * both onAdEnd variants.
     */
    private static boolean interstitialAvaliable = false;
    /** Runs every delayed reload on its one thread. */
    private static final ScheduledThreadPoolExecutor reloadExecutor = new ScheduledThreadPoolExecutor(1);

    public static void initVungle(){
        // An initialization error is only logged with its exception code, and no retry follows.
        Vungle.init(APP_ID, AppImpl.getAppContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                loadVungleAd();
            }

            @Override
            public void onError(VungleException throwable) {
                //初始化出现错误
                //可以使用 getExceptionCode() 检查错误代码
                MemeLog.d("init-eeeee"+throwable.getExceptionCode());
            }

            // Auto-cached ads report availability the same way a completed loadAd does.
            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                //单个广告可用时返回的回调
                interstitialAvaliable = true;
                //广告准备好播放了
                WebViewSingleton.getInstance().updateAdsAvailable("vungle");
            }
        });
    }

    public static void loadVungleAd(){
        // Before the SDK is initialized this call does nothing and schedules no retry, so a load
        // requested too early is dropped.
        if(Vungle.isInitialized()){
            Vungle.loadAd(PLACEMENT_ID, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementId) {
                    //当广告素材已成功从服务器获取
                    //并存储在设备上时被调用
                    //已可使用 canPlayAd(String) 检查广告是否可播放
                    MemeLog.d("load success-eeeee");
                    interstitialAvaliable = true;
                    //广告准备好播放了
                    WebViewSingleton.getInstance().updateAdsAvailable("vungle");
                }

                @Override
                public void onError(String placementId, VungleException throwable) {
                    //请求和缓存广告时返回的加载广告错误回调
                    //以便您可以使用 getExceptionCode() 检查这些错误代码
                    MemeLog.d("load-eeeee"+throwable.getExceptionCode());
                    // A failed load clears the flag and schedules another attempt in 3 seconds,
                    // repeating while loads keep failing.
                    interstitialAvaliable = false;
                    //重试请求
                    reloadExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            loadVungleAd();
                        }
                    }, 3, TimeUnit.SECONDS);
                }
            });
        }
    }

    public static boolean getInterstitialAdAvaliable(){
        return interstitialAvaliable;
    }

    public static void playVungleAd(){
        // If the SDK says the placement cannot play, nothing happens, no callback fires and the
        // flag keeps its value.
        if(Vungle.canPlayAd(PLACEMENT_ID)){
            final AdConfig adConfig = new AdConfig();
            adConfig.setAdOrientation(2);
            Vungle.playAd(PLACEMENT_ID,adConfig,new PlayAdCallback() {
                @Override
                public void creativeId(String creativeId) {

                }

                @Override
                public void onAdStart(String placementId) {

                }

                @Override
                public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
                    // This variant only clears the flag. Only the one-argument onAdEnd and onError
                    // schedule a reload, so whether a new ad is fetched depends on which callbacks
                    // the SDK invokes.
                    interstitialAvaliable = false;
                }

                @Override
                public void onAdEnd(String placementId) {
                    //播放完才拉取新的内容
                    interstitialAvaliable = false;
                    // A new load is requested only after playback ends, with a 3-second delay.
                    reloadExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            loadVungleAd();
                        }
                    }, 3, TimeUnit.SECONDS);
                }

                @Override
                public void onAdClick(String placementId) {
                    //上报广告点击事件
                    JSONObject jsonObjectKey = new JSONObject();
                    // Sends the same two-event shape as the Unity manager: "ad_clicked" keyed
                    // "Vungle", then "ad_clicked_new" with channel_click set to "vungle".
                    jsonObjectKey.put("paramsKey","Vungle");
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
                    js.put("paramsValue","vungle");
                    JSONArray ja = new JSONArray();
                    ja.add(js);
                    ja.add(js);
                    JSONObject jso = new JSONObject();
                    jso.put("eventName", "ad_clicked_new");
                    jso.put("eventParams", ja);
                    WebViewSingleton.getInstance().firebaseLogEvent(jso.toString());

                }

                @Override
                public void onError(String placementId, VungleException throwable) {
                    // A play error clears the flag and schedules a reload in 3 seconds.
                    interstitialAvaliable = false;
                    reloadExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            loadVungleAd();
                        }
                    }, 3, TimeUnit.SECONDS);
                }

                @Override
                public void onAdLeftApplication(String placementId) {

                }

                @Override
                public void onAdViewed(String placementId) {
                    //广告播放开始，上报广告展示事件
                    JSONObject jsonObjectKey = new JSONObject();
                    // A view sends "ad_view" keyed "Vungle" with value 1, then "ad_view_new" with
                    // channel_view set to "vungle".
                    jsonObjectKey.put("paramsKey","Vungle");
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
                    js.put("paramsValue","vungle");
                    JSONArray ja = new JSONArray();
                    ja.add(js);
                    ja.add(js);
                    JSONObject jso = new JSONObject();
                    jso.put("eventName", "ad_view_new");
                    jso.put("eventParams", ja);
                    WebViewSingleton.getInstance().firebaseLogEvent(jso.toString());
                }

                @Override
                public void onAdRewarded(String placementId) {

                }
            });
        }
    }
}
