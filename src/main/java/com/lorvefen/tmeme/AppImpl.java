/*
 * Application entry point that stores itself in static fields and then starts every app-wide
 * service in one fixed sequence: billing, beauty settings, networking, ad networks, widget data,
 * attribution tracking, native face and segmentation libraries, and the FFmpeg working path. Other
 * classes reach the app context through getAppContext, and attribution results land in
 * appsFlyerInstallType.
 */
package com.lorvefen.tmeme;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.lorvefen.tmeme.ffmpeg.FFmpegManager;
import com.lorvefen.tmeme.firebase.FireBaseManager;
import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.ForegroundCheck;
import com.lorvefen.tmeme.utils.TiSDKMeMeManager;
import com.lorvefen.tmeme.utils.Utils;

import java.util.Map;

public class AppImpl extends Application {

    private String mCustomPath;
    private static final String TAG = "AppImpl";

    public static Context appContext;
    public static AppImpl self;


    public void onCreate() {
        super.onCreate();
        // This must come first, because isDebuggable just below and code such as the widget
        // provider read appContext, which is null until here.
        appContext = this;
        self = this;
        ForegroundCheck.init(this);
        MemeLog.setDebuggable(isDebuggable());
        Utils.getDiskCacheDir(getApplicationContext());
        FireBaseManager.getInstance().checkFirebaseToken();
        GoogleInAppBillingManager.getInstance().initBillingClient(this);
        GoogleInAppBillingManager.getInstance().startConnection();
        BeautyManager.getInstance();
        TiSDKMeMeManager.getInstance().initSDK();
        AndroidNetworking.initialize(getApplicationContext());
        VungleAdsManager.initVungle();
        ChartboostAdsManager.initChartboost();
        UnityAdsManager.initUnity();
        // Uses widget id 0 with no callback, so the result of this launch-time request is not
        // handled here.
        ClientManager.requestWidgetInfos(0, null);
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Non-organic maps to 1 and Organic to 0, and any other status leaves the previous
                // value.
                String status = (String)conversionData.get("af_status");
                if(status.equals("Non-organic")){
                    appsFlyerInstallType = 1;
                } else if (status.equals("Organic")) {
                    appsFlyerInstallType = 0;//自然安装
                }

            }

            @Override
            public void onConversionDataFail(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        }, this);

        // start sends the launch event, and the listener only logs whether the server accepted it.
        AppsFlyerLib.getInstance().start(getApplicationContext(), AF_DEV_KEY, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int i, String s) {
                Log.d(LOG_TAG, "Launch failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });
        AppsFlyerLib.getInstance().setDebugLog(true);

        OpencvJni.getInstance().initopencvfaceclassifier();
        DLibJni.getInstance().initShapePredictor();
        DLibJni.getInstance().initFaceDlib();

        ImageSegmentatorBridge.Companion.getSInstance().init();
        FFmpegManager.getInstance().setBasePath(Utils.getWritablePath());
    }


    public static Context getAppContext(){
        return appContext;
    }

    /**
     * Defaults to 0, so until the conversion callback arrives the install reads as organic.
     */
    public static int appsFlyerInstallType;
    private static final String LOG_TAG = "AppsFlyer";
    public final static String AF_DEV_KEY="YOUR_APPSFLYER_DEV_KEY";


    /**
     * Reads the FLAG_DEBUGGABLE bit from the app's own ApplicationInfo and returns false when the
     * package is not found. It needs appContext set, so it throws if called before onCreate.
     */
    public static boolean isDebuggable() {
        PackageManager pm =appContext.getPackageManager();
        ApplicationInfo appInfo = null;
        String packageName = appContext.getPackageName();
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
            return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
