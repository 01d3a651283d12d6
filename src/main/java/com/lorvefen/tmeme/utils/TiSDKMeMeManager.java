/*
 * Queues image beauty renders driven by JSON from the web layer and runs them one at a time
 * through the TiSDK. renderImageWithBeautyParams turns the JSON into a RenderTaskItem and drops
 * every waiting item that is not rendering. It then calls executeTask, which renders the head item
 * synchronously and saves the result as a new file beside the source. On the main looper it then
 * notifies JavaScript through "TiRenderImageCallback" and starts the next item. initSDK must
 * succeed before renders produce SDK output.
 */
package com.lorvefen.tmeme.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import cn.tillusory.sdk.TiSDK;
import cn.tillusory.sdk.TiSDKManager;
import cn.tillusory.sdk.bean.TiDistortionEnum;
import cn.tillusory.sdk.bean.TiRotation;

import com.lorvefen.tmeme.AppImpl;
import com.lorvefen.tmeme.OpencvJni;
import com.lorvefen.tmeme.WebViewSingleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONObject;

public class TiSDKMeMeManager {
    public static String TI_KEY = "YOUR_TI_KEY";
    private static TiSDKMeMeManager instance = null;
    /**
     * A lazily created singleton; synchronized so two threads on first use cannot create two
     * instances.
     */
    public static synchronized TiSDKMeMeManager getInstance() {
        if (instance == null) {
            instance = new TiSDKMeMeManager();
        }
        return instance;
    }
    /**
     * Exceptions are printed and swallowed, so callers are not told when initialization fails.
     */
    public void initSDK() {
        try {
            TiSDK.initSDK(TI_KEY, AppImpl.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private    List<RenderTaskItem> taskQueue = null;
    public  void renderImageWithBeautyParams(JSONObject jsonObject)
    {
        if(taskQueue == null)
            taskQueue = new ArrayList<>();

        String path = jsonObject.optString("path", null);
        if(path == null)
            return;
        // Requests without a path, or whose file is missing, are dropped without any JavaScript
        // callback.
        if(!Utils.fileExistsAtPath(Utils.formatJSPath(path)))
            return;
        String filterStr = jsonObject.optString("filter", null);
        if(filterStr == null)
        {
            filterStr = "";
        }

        String distortionKey = jsonObject.optString("distortion", null);
        TiDistortionEnum distort = TiDistortionEnum.NO_DISTORTION;
        // Unknown or empty distortion keys fall back to NO_DISTORTION.
        if(distortionKey != null && distortionKey.length() > 0)
        {
            switch (distortionKey){
                case "fangfanglian": //fangfanglian
                    distort = TiDistortionEnum.SQUARE_FACE_DISTORTION;
                    break;
                case "lililian": //lililian
                    distort = TiDistortionEnum.PEAR_FACE_DISTORTION;
                    break;
                case "shoushoulian": //shoushoulian
                    distort = TiDistortionEnum.SLIM_FACE_DISTORTION;
                    break;
                case "waixingren": //waixingren
                    distort = TiDistortionEnum.ET_DISTORTION;
                    break;
                default:
                    distort = TiDistortionEnum.NO_DISTORTION;
                    break;
            }
        }

        RenderTaskItem item = new RenderTaskItem(path,filterStr,distort);
        // Waiting requests are replaced, not queued, so only the newest one runs after the current
        // render. For example, the queue [A rendering, B waiting] plus a new C becomes [A, C].
        if(taskQueue.size() > 0)
        {
            Iterator<RenderTaskItem> iterator = taskQueue.iterator();
            while(iterator.hasNext())
            {
                RenderTaskItem taskItem = iterator.next();
                if(!taskItem.isRendering)
                {
                    iterator.remove();
                }
            }
        }
        taskQueue.add(item);
        executeTask();
    }
    /**
     * Renders at most one item at a time. If any item is rendering it returns, and the main-looper
     * runnable later removes that item and calls here again.
     */
    public  void executeTask()
    {
        boolean hasTask = false;
        if(taskQueue.size() > 0)
        {
            for(RenderTaskItem taskItem : taskQueue)
            {
                if(taskItem.isRendering)
                {
                    hasTask = true;
                    break;
                }
            }
        }
        if(hasTask || taskQueue.size() == 0)
        {
            return;
        }

        RenderTaskItem currentTask = taskQueue.get(0);

        String sPath = currentTask.srcPath;
        String sFilterStr = currentTask.filterName;
        TiDistortionEnum distort = currentTask.distortion;

        Bitmap bitmap = Utils.getBitmapFromPath(Utils.formatJSPath(sPath));
        // The item is marked before the pixel work, so a request arriving meanwhile keeps it in
        // the queue instead of pruning it.
        currentTask.isRendering = true;
        byte[] data = Utils.bitmapToRgba(bitmap);
        // renderPixels writes into dataNew in place, and dataNew is rebuilt into retBitmap at the
        // input's width and height.
        byte[] dataNew = new byte[data.length];
        System.arraycopy(data, 0, dataNew, 0, data.length);

        int inputWidth = bitmap.getWidth();
        int inputHeight = bitmap.getHeight();
        TiSDKManager.getInstance().setBeautyEnable(true);
        TiSDKManager.getInstance().renderEnable(true);
        TiSDKManager.getInstance().setBeautyFilter(sFilterStr,200);
        TiSDKManager.getInstance().setDistortionEnum(distort);
        try {
            TiSDKManager.getInstance().renderPixels(dataNew, 3, inputWidth, inputHeight, TiRotation.CLOCKWISE_ROTATION_0, false, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap retBitmap = Utils.bitmapFromRgba(inputWidth, inputHeight, dataNew);
        retBitmap = clearTiBackgroundwithOriginalImage(retBitmap,bitmap);
        
        // The output goes beside the source with the same extension and a millisecond name, so
        // "/dir/pic.jpg" becomes "/dir/<millis>.jpg" and the source file stays untouched.
        String postfix = sPath.substring(sPath.lastIndexOf(".") + 1);
        String name = String.valueOf(System.currentTimeMillis());
        String  newPath = sPath.substring(0,sPath.lastIndexOf("/")) +  String.format("/%s.%s", name, postfix);
        Utils.saveBitmap(retBitmap, Utils.formatJSPath(newPath));
        // Removal, the JavaScript callback and the next executeTask run on the main thread after
        // this method returns. That is what lets the next waiting item start.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                taskQueue.remove(currentTask);
                WebViewSingleton.doRegister2JavaScript("TiRenderImageCallback", newPath);
                executeTask();
            }
        });
    }
    /**
     * When neither image has an alpha channel, the OpenCV step is skipped and the rendered bitmap
     * is returned unchanged.
     */
    private Bitmap clearTiBackgroundwithOriginalImage(Bitmap inputImage, Bitmap originalImage)
    {
        if(!inputImage.hasAlpha() && !originalImage.hasAlpha())
        {
            return inputImage;
        }
        return OpencvJni.clearTiBackgroundwithOriginalImage(inputImage,originalImage);
    }
}
