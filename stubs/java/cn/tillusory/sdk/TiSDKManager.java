/*
 * Stand-in for the Tillusory beauty SDK's renderer cn.tillusory.sdk.TiSDKManager (not served). It
 * keeps the beauty settings it is given; rendering is behind TiSDK's key check, which the
 * stand-in always refuses, so renderPixels leaves the pixels as they are. Called members only.
 */
package cn.tillusory.sdk;

import android.util.Log;

import cn.tillusory.sdk.bean.TiDistortionEnum;
import cn.tillusory.sdk.bean.TiRotation;

public class TiSDKManager {
    private static final String TAG = "TiSDKManager";

    private static TiSDKManager instance = null;

    private boolean beautyEnable = false;
    private boolean renderEnable = false;
    private String beautyFilter = "";
    private int beautyFilterProgress = 0;
    private TiDistortionEnum distortionEnum = TiDistortionEnum.NO_DISTORTION;

    public static synchronized TiSDKManager getInstance() {
        if (instance == null) {
            instance = new TiSDKManager();
        }
        return instance;
    }

    public void setBeautyEnable(boolean enable) {
        beautyEnable = enable;
    }

    public void renderEnable(boolean enable) {
        renderEnable = enable;
    }

    /**
     * Filter name and strength.
     */
    public void setBeautyFilter(String filter, int progress) {
        beautyFilter = filter == null ? "" : filter;
        beautyFilterProgress = progress;
    }

    public void setDistortionEnum(TiDistortionEnum distortion) {
        distortionEnum = distortion == null ? TiDistortionEnum.NO_DISTORTION : distortion;
    }

    /**
     * Renders the current settings into pixels in place (format, size, rotation, mirroring and
     * the most faces to track as given). Unauthorised or with rendering off, pixels are left as
     * they are.
     */
    public void renderPixels(byte[] pixels, int format, int width, int height, TiRotation rotation, boolean isMirror, int faceNumber) {
        if (!TiSDK.isAuthorized()) {
            Log.w(TAG, "renderPixels: SDK not authorised, image left unchanged");
            return;
        }
        if (!renderEnable) {
            return;
        }
        // Authorised rendering is the vendor's engine, which no key here can reach.
        Log.w(TAG, "renderPixels: no render engine for filter " + beautyFilter + " (" + beautyFilterProgress
                + "), " + distortionEnum + ", beauty " + beautyEnable);
    }
}
