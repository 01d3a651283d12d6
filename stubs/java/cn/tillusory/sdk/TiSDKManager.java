/*
 * Stand-in for the Tillusory beauty SDK's renderer cn.tillusory.sdk.TiSDKManager (not served).
 * Rendering is behind TiSDK's key check, which the stand-in always refuses, so the beauty settings
 * it is given have no effect and renderPixels leaves the pixels as they are. Called members only.
 */
package cn.tillusory.sdk;

import android.util.Log;

import cn.tillusory.sdk.bean.TiDistortionEnum;
import cn.tillusory.sdk.bean.TiRotation;

public class TiSDKManager {
    private static final String TAG = "TiSDKManager";

    private static TiSDKManager instance = null;

    public static synchronized TiSDKManager getInstance() {
        if (instance == null) {
            instance = new TiSDKManager();
        }
        return instance;
    }

    public void setBeautyEnable(boolean enable) {
    }

    public void renderEnable(boolean enable) {
    }

    /**
     * Filter name and strength.
     */
    public void setBeautyFilter(String filter, int progress) {
    }

    public void setDistortionEnum(TiDistortionEnum distortion) {
    }

    /**
     * Renders the current settings into pixels in place (format, size, rotation, mirroring and
     * the most faces to track as given). Unauthorised, the pixels are left as they are.
     */
    public void renderPixels(byte[] pixels, int format, int width, int height, TiRotation rotation, boolean isMirror, int faceNumber) {
        Log.w(TAG, "renderPixels: SDK not authorised, image left unchanged");
    }
}
