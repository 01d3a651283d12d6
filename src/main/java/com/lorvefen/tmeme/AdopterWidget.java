/*
 * Home-screen widget provider that shows a meme image and, when tapped, opens the app with that
 * meme's details. On each update it reads the stored widget values and shows an image at once,
 * taken from a base64 string or from the local cache by URL. It then asks ClientManager for fresh
 * data and, once that finishes, rereads the same values and redraws on a worker thread.
 * widgetBeforeUpdate attaches a click broadcast carrying type, path and videoid and pushes the
 * views, and onReceive turns that broadcast into an activity launch.
 */
package com.lorvefen.tmeme;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorvefen.tmeme.utils.LocalCacheUtils;
import com.lorvefen.tmeme.utils.Utils;

/**
 * Implementation of App Widget functionality.
 */
public class AdopterWidget extends AppWidgetProvider {

    /**
     * Ties the click PendingIntent to the check in onReceive, so both must use this same string.
     */
    private static final String ACTION_CLICK = "ACTION_CLICK_WIDGET";
    /**
     * Relies on AppImpl having set its static context, because the prefs and cache are opened
     * through AppImpl.getAppContext() rather than the passed context.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        //读取表情包数据
        SharedPreferences preferences= AppImpl.getAppContext().getSharedPreferences("widget_info",Context.MODE_PRIVATE);
        String base64 = preferences.getString("base64",""); //读取base64字符串,拉取更新前先试试这个
        String url = preferences.getString("icon",""); //读取存储Url地址字符串
        String path = preferences.getString("path","");//读取存储Path
        String videoid = preferences.getString("videoid","");//读取存储VideoId
        String type = preferences.getString("type","");//读取存储Type
        LocalCacheUtils localCacheUtils = new LocalCacheUtils(AppImpl.getAppContext());

        Bitmap bitmap = null;
        // The base64 string wins, and the URL cache is only tried when there is no string or it
        // decodes to null.
        if (!base64.isEmpty()) {
            bitmap = Utils.base64ToBitmap(base64);
        }
        if(bitmap == null) {
            try{
                bitmap = localCacheUtils.getBitmapFromLocal(url);
            }catch(Exception exception) {
                exception.printStackTrace();
            }

        }

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.adopter_widget);
        // With no image yet nothing is pushed here, and the widget waits for the refresh below.
        if (bitmap!=null){
            remoteViews.setImageViewBitmap(R.id.imageView,bitmap); //设置界面bitmap
            widgetBeforeUpdate( context,  appWidgetManager, appWidgetId,  remoteViews, path, type, videoid);
        }
        // The callback may fire with isFinish false, and only the finished call redraws. It reuses
        // the same RemoteViews, so if the new image fails to load the earlier bitmap stays set.
        ClientManager.requestWidgetInfos(appWidgetId,(widgetId,isFinish)->{
            if(!isFinish) return;
            String newType = preferences.getString("type",""); //读取存储Type
            String newVideoid = preferences.getString("videoid",""); //读取存储VideoId
            String imgUrl = preferences.getString("icon",""); //读取存储Url地址字符串
            String newPath = preferences.getString("path",""); //读取存储Path
            String base64new = preferences.getString("base64",""); //读取base64字符串,拉取更新前先试试这个
            // An empty URL skips the redraw entirely, even when a base64 string is stored.
            if(!imgUrl.isEmpty()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        if (!base64new.isEmpty()) {
                            bitmap = Utils.base64ToBitmap(base64new);
                        }
                        if(bitmap == null)
                            bitmap = localCacheUtils.getBitmapFromLocal(imgUrl);
                        if (bitmap!=null){
                            remoteViews.setImageViewBitmap(R.id.imageView,bitmap); //设置界面bitmap
                        }
                        widgetBeforeUpdate( context,  appWidgetManager, widgetId,  remoteViews, newPath, newType, newVideoid);
                    }
                }).start();
            }
        });
    }

    public static void widgetBeforeUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews,String path,String type,String videoid){
        //点击事件
        Intent intentClick = new Intent(context, AdopterWidget.class);
        Bundle wl_bundle = new Bundle();
        wl_bundle.putString("type", type);
        wl_bundle.putString("path",path);
        wl_bundle.putString("videoid",videoid);
        Bundle bundle = new Bundle();
        bundle.putBundle("WIDGET_CLICK",wl_bundle);
        intentClick.putExtras(bundle);
        intentClick.addCategory(Intent.CATEGORY_LAUNCHER);
        intentClick.setAction(ACTION_CLICK);
        intentClick.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget instance the same
        // PendingIntent, so the extras from the latest update replace those of all earlier ones.
        // FLAG_IMMUTABLE is needed because Android 12 and later require a mutability flag.
        PendingIntent pendingIntentC = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        //此处是添加点击事件代码
        remoteViews.setOnClickPendingIntent(R.id.imageView, pendingIntentC);
        appWidgetManager.updateAppWidget(appWidgetId,remoteViews);

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still routes the standard widget broadcasts, such as updates, to
        // onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.d("TAG", "payload keys: onReceive-----"+action);
        if (action.equals(ACTION_CLICK)) {
            Bundle extras = intent.getExtras();
            Class mainActivityClass;
            // Falls back to LaunchActivity when the check reports no MainActivity, and either way
            // the extras, including the WIDGET_CLICK bundle, are forwarded.
            if (Utils.isExistMainActivity(context,MainActivity.class)){
                mainActivityClass=MainActivity.class;
            }else{
                mainActivityClass=LaunchActivity.class;
            }
            Intent launchIntent = new Intent(context, mainActivityClass);
            launchIntent.putExtras(extras);
            // NEW_TASK is required because a receiver context has no task to start an activity in.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent,extras);
        }
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

}
