/*
 * Keeps a static app-events logger built from the main activity, and logEvent sends a fixed test
 * event through it. initFacebookLogin must run first, or logger is still null. checkSigned always
 * returns false, so facebookLogout never logs. facebookLogin only sets needResponsed.
 */
package com.lorvefen.tmeme;

import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.lorvefen.tmeme.mycommon.MemeLog;

public class FacebookUtils {
    static AppEventsLogger logger;
    public static void initFacebookLogin(MainActivity activity) {
        baseActivity = activity;
        logger = AppEventsLogger.newLogger(baseActivity);
    }

    public static void logEvent() {
        logger.logEvent("testEvent");
    }

    public static void onDestroy() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public static void facebookLogout() {
        if (checkSigned()) {
            MemeLog.d("start facebok logout----------");
        }
    }

    /**
     *  facebook 账号登录操作入口
     */
    public static  void facebookLogin() {

        needResponsed = true;
    }

    /**
     * Always false, so callers treat the user as never signed in.
     */
    public static boolean checkSigned() {
        return false;
    }

    public static boolean checkFBRequestCode(int requestCode) {
        return false;
    }

    private static MainActivity baseActivity;
    private static boolean needResponsed = false;
}
