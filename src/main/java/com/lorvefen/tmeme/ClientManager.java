/*
 * Fetches the meme the home-screen widget shows from the widget server and keeps it in the
 * "widget_info" preferences that AdopterWidget reads: type, path and videoid for the tap, icon for
 * the image URL and base64 for the image itself, so the widget can draw it without the network.
 * The server answers GET <Widget_Server_Url>/widget/info?widgetId=<id> with a JSON object holding
 * those four fields; a relative icon is taken against the server URL. Both requests run on a worker
 * thread, and the callback, when given, is called on the main thread with isFinish true once the
 * preferences hold the new values, or false when the fetch failed and they were left as they were.
 */
package com.lorvefen.tmeme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.VersionManager;

import net.sf.json.JSONObject;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ClientManager {

    public interface OnWidgetInfoCallback {
        void onWidgetInfo(int widgetId, boolean isFinish);
    }

    private static final OkHttpClient client = new OkHttpClient();

    public static void requestWidgetInfos(final int widgetId, final OnWidgetInfoCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean finish = false;
                try {
                    finish = fetchWidgetInfo(widgetId);
                } catch (Exception e) {
                    MemeLog.d("requestWidgetInfos failed: " + e);
                }
                if (callback != null) {
                    final boolean isFinish = finish;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onWidgetInfo(widgetId, isFinish);
                        }
                    });
                }
            }
        }).start();
    }

    // Stores nothing unless both the info and its image arrived.
    private static boolean fetchWidgetInfo(int widgetId) throws Exception {
        HttpUrl infoUrl = HttpUrl.get(VersionManager.Widget_Server_Url + "/widget/info").newBuilder()
                .addQueryParameter("widgetId", String.valueOf(widgetId)).build();
        JSONObject info;
        try (Response response = client.newCall(new Request.Builder().url(infoUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                return false;
            }
            info = JSONObject.fromObject(response.body().string());
        }
        String icon = info.optString("icon", "");
        HttpUrl iconUrl = icon.isEmpty() ? null : infoUrl.resolve(icon);
        if (iconUrl == null) {
            return false;
        }
        byte[] image;
        try (Response response = client.newCall(new Request.Builder().url(iconUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                return false;
            }
            image = response.body().bytes();
        }
        SharedPreferences preferences = AppImpl.getAppContext().getSharedPreferences("widget_info", Context.MODE_PRIVATE);
        preferences.edit()
                .putString("type", info.optString("type", ""))
                .putString("path", info.optString("path", ""))
                .putString("videoid", info.optString("videoid", ""))
                .putString("icon", iconUrl.toString())
                .putString("base64", Base64.encodeToString(image, Base64.NO_WRAP))
                .commit();
        return true;
    }
}
