package com.lorvefen.tmeme;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huantansheng.easyphotos.setting.Setting;
import com.lorvefen.tmeme.ffmpeg.FFmpegManager;
import com.lorvefen.tmeme.ffmpeg.FFmpegModel;
import com.lorvefen.tmeme.firebase.FireBaseManager;
import com.lorvefen.tmeme.mycommon.DeviceUuidFactory;
import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.mycommon.WebViewInstance;
import com.lorvefen.tmeme.utils.AudioRecordTools;
import com.lorvefen.tmeme.utils.EasyPhotosManager;
import com.lorvefen.tmeme.utils.IntentUtils;
import com.lorvefen.tmeme.utils.LoadingView;
import com.lorvefen.tmeme.utils.MemePermission;
import com.lorvefen.tmeme.utils.OkHttpUtils;
import com.lorvefen.tmeme.utils.TiSDKMeMeManager;
import com.lorvefen.tmeme.utils.Utils;
import com.lorvefen.tmeme.utils.VersionManager;
import com.lorvefen.tmeme.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifDrawable;

public class WebViewSingleton {
    /**
     * Created lazily by getInstance. JavascriptCall reads this field directly when it looks up
     * methods, which works because the bridge is only registered from getWebView, and that already
     * runs on an existing instance.
     */
    private static WebViewSingleton instance = null;
    /**
     * Assigned the first time getInstance creates the instance. It is static so that static
     * helpers such as handleImageOnKitKat callers and the download listeners can reach the content
     * resolver and the clipboard without holding an instance.
     */
    static Context appContext;

    private WebView webView;
    /**
     * Stays false until the page calls vueMounted. executeNeedDoAction, addKeyBoardListener,
     * reCheckNotificationPermission and updateAdsAvailable do nothing while it is false, so page
     * calls made before mounting are either queued (needDoAction) or dropped.
     */
    private boolean isVueMounted = false;
    /**
     * Holds at most one pending action. A second setNeedDoActionData before mounting replaces the
     * first, and the field is cleared right after the action is handed to the page.
     */
    private JSONObject needDoAction = null;
    /**
     * Set by HFWebChromeClient when a custom fullscreen view is shown and cleared when it hides;
     * exitFullScreen asks the page to leave fullscreen only while this is true.
     */
    private boolean isFullScreen = false;

    /**
     * Records that index.html was found and a load was started. Until it is true, every getWebView
     * call checks the file again, so the page appears as soon as the update files have been
     * written, without the view being rebuilt.
     */
    private boolean loadMainPageSuccess = false;

    /**
     * Set through setWebViewContainerActivity. Any method that shows a toast, starts an activity,
     * changes window flags or calls runOnUiThread dereferences it, so it must be set before such
     * calls arrive from the page.
     */
    public static MainActivity containerActivity;
    public static String pandoraPath;
    /**
     * Share-flow state: shareBySystem resets both fields at the start of each share,
     * cancelShareAction sets the flag and cancels any recorded download task, and the video
     * watermark completion returns early when the flag is set.
     */
    public boolean isStopShareAction = false;
    public String shareDownloadTask = null;
    /**
     * Maximum picked-file size in bytes. Zero means no limit, and each check that rejects a file
     * resets it to 0, so a limit from getMediaFromNative applies to one rejection at most.
     */
    public long limitSize = 0;

    /**
     * Keyboard height in pixels, recomputed on every global layout; it is converted to dip only at
     * the point where it is sent to the page.
     */
    public static int keyboardHeight = 0;

    /**
     * Text of the toast shown when a picked or captured file exceeds limitSize; set together with
     * limitSize by getMediaFromNative.
     */
    public String limitTips = "";
    /**
     * Single-Uri callback from the older openFileChooser overloads; answered once in
     * onActivityResult and then set to null.
     */
    static ValueCallback<Uri> uploadMessage;
    /**
     * Uri-array callback from onShowFileChooser; answered exactly once, either in
     * onActivityResultAboveL or on the worker thread it starts, and then set to null.
     */
    static ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Set to "image" or "video" just before a picker or camera is launched and read later by the
     * result handling to choose a file extension, a MediaStore column and the image or video
     * processing path. Case 0 of getMediaFromNative does not set it, so that pick uses whatever
     * value was left from the previous request.
     */
    static String needMediaType = "image";

    /**
     * Guards addOnSoftKeyBoardVisibleListener so the global-layout listener is registered at most
     * once, even though addKeyBoardListener is called from both setVueMounted and
     * setWebViewContainerActivity.
     */
    public boolean keyboardListened = false;
    /**
     * Created on first use in firebaseLogEvent and reused for later events.
     */
    public FirebaseAnalytics mFirebaseAnalytics = null;

    private WebViewSingleton() {
        //singleton
    }

    /**
     * Synchronized because the first call can come from the JavaScript bridge thread as well as
     * the main thread; without the lock two instances could be created and appContext assigned
     * twice.
     */
    public static synchronized WebViewSingleton getInstance() {
        if (instance == null) {
            instance = new WebViewSingleton();
            appContext = AppImpl.getAppContext();
        }

        return instance;
    }

    /**
     * Only onFling acts. Every other callback returns false, so the touch listener reports most
     * events as unconsumed and the WebView keeps its own scrolling and tapping.
     */
    public void createGestureDetector() {
        detector = new GestureDetector(appContext, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent e1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A left swipe needs more than 120 px of leftward travel, less vertical than
                // horizontal travel, and a larger horizontal than vertical speed. For example,
                // start x=400 and end x=200 gives 200 > 120; with a vertical travel of 50 and a
                // mostly horizontal velocity, "left" is sent. The two branches cannot both fire,
                // because one needs a difference above 120 and the other below -120.
                if (e1.getX() - e2.getX() > 120 && Math.abs(e1.getY() - e2.getY()) < Math.abs(e1.getX() - e2.getX()) && Math.abs(velocityX) > Math.abs(velocityY)) {
                    swipeGestureResponse("left");
                }

                if (e1.getX() - e2.getX() < -120 && Math.abs(e1.getY() - e2.getY()) < Math.abs(e1.getX() - e2.getX()) && Math.abs(velocityX) > Math.abs(velocityY)) {
                    swipeGestureResponse("right");
                }

                // Returning false leaves the fling unconsumed, so the WebView still handles its
                // own momentum scrolling after the page is notified.
                return false;
            }
        });
    }

    /**
     * Posts to the main looper because WebView.loadUrl must run on the UI thread, while the
     * gesture callback and bridge calls may not. The direction string is inserted inside single
     * quotes, so the page receives window.ocBridge_swipeGestureResponse('left') or ('right').
     */
    public void swipeGestureResponse(final String where) {
        Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                String jsVal = String.format("javascript:window.ocBridge_swipeGestureResponse('%s')", where);
                WebViewSingleton.this.webView.loadUrl(jsVal);
            }
        });
    }

    /**
     * Built by createGestureDetector inside the first getWebView call, before the touch listener
     * that uses it is attached.
     */
    private GestureDetector detector = null;

    /**
     * Builds and configures the WebView only on the first call; later calls return the same view
     * and, until loadMainPageSuccess is true, retry loading index.html.
     */
    public WebView getWebView() {
        String jsPath = Utils.getWritablePath() + "/updates/Pandora/index.html";

        if (webView == null) {
            WebView wb = new WebView(appContext);
            // Static setting that enables remote debugging for every WebView in the process,
            // including the external page view.
            WebView.setWebContentsDebuggingEnabled(true);
            WebSettings webset = wb.getSettings();
            webset.setJavaScriptEnabled(true);
            webset.setLoadWithOverviewMode(true);
            webset.setUseWideViewPort(true);
            webset.setDefaultTextEncodingName("utf-8");
            webset.setLoadsImagesAutomatically(true);
            webset.setSupportZoom(false);
            webset.setBuiltInZoomControls(false);
            webset.setDomStorageEnabled(true);
            webset.setDatabaseEnabled(true);
            webset.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            webset.setAllowFileAccess(true);
            // This second setCacheMode call overrides the one two lines above, so pages load with
            // LOAD_NO_CACHE.
            webset.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webset.setAllowFileAccessFromFileURLs(true);
            webset.setAllowUniversalAccessFromFileURLs(true);
            webset.setMediaPlaybackRequiresUserGesture(false);

            // Navigation to a file inside the Pandora tree stays in this WebView; any other URL is
            // shown by openExternalUrl in the separate external page layout. Returning true in
            // both branches means the WebView never follows a link on its own.
            wb.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    if (isLocalContentUrl(url)) {
                        view.loadUrl(url);
                    } else {
                        openExternalUrl(url);
                    }
                    return true;
                }
            });
            wb.setWebChromeClient(new HFWebChromeClient());
            //透明背景
            wb.setBackgroundColor(0x00000000);

            // Loads the page only if index.html already exists; otherwise the view stays empty
            // until a later getWebView call finds the file, through the check further below.
            if (Utils.fileExistsAtPath(jsPath)) {
                loadMainPageSuccess = true;
                wb.loadUrl(getWebViewContentUrl());
            }

            // Page script reaches JavascriptCall as window.webkit, for example
            // window.webkit.doJavaFunc("vueMounted", "").
            wb.addJavascriptInterface(new JavascriptCall(), "webkit");
            webView =  wb;

            // Publishes the same WebView through WebViewInstance so other classes can reach it
            // without going through this object.
            WebViewInstance.setWebViewInstance(wb);

            createGestureDetector();

            webView.setClickable(true);
            // Every touch event goes through the gesture detector, and the listener returns the
            // detector's result, which stays false for the taps and scrolls the detector ignores.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    return detector.onTouchEvent(event);
                }
            });
        }

        // Retries the load on later calls when the file was missing at creation time, for example
        // when the front-end files arrive after the WebView is first requested.
        if (!loadMainPageSuccess) {
            if (Utils.fileExistsAtPath(jsPath)) {
                loadMainPageSuccess = true;

                String url = getWebViewContentUrl();
                webView.loadUrl(url);
            }
        }

        return webView;
    }

    /**
     * Treats a URL as local only if it uses the file scheme and its canonical path is the Pandora
     * directory or lies inside it. Canonical paths resolve ".." and symbolic links, so
     * "…/Pandora/../other.html" counts as outside. Adding the separator to the prefix stops a
     * sibling such as "…/PandoraX/a.html" from matching. Null, other schemes and IOException all
     * return false, which sends the URL to openExternalUrl.
     */
    private static boolean isLocalContentUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String base = new File(Utils.getWritablePath() + "/updates/Pandora").getCanonicalPath();
            String target = new File(uri.getPath()).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Installs the keyboard listener only when the page is mounted and an activity is known.
     * Because both setVueMounted and setWebViewContainerActivity call this method, whichever
     * happens second does the install, and keyboardListened keeps it to one registration.
     */
    public void addKeyBoardListener() {
        if (WebViewSingleton.getInstance().getVueMounted()) {
            WebViewSingleton instance = WebViewSingleton.getInstance();
            if (!instance.keyboardListened && containerActivity != null) {
                instance.keyboardListened = true;
                instance.addOnSoftKeyBoardVisibleListener();
            }
        }
    }

    /**
     * Asks the page to leave fullscreen; the page's own handling is then expected to end the
     * custom view, which lets onHideCustomView restore the WebView.
     */
    public void exitFullScreen() {
        if (isFullScreen) {
            containerActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getInstance().getWebView().loadUrl("javascript:window.ocBridge_exitFullScreen()");
                }
            });
        }
    }

    private static class JavascriptCall {
        @JavascriptInterface
        public void doJavaFunc(String funcName, String params) {
            Method myMethod = null;
            try {
                // Swaps a null argument for a placeholder text so the one-argument console(String)
                // method is found and still logs something.
                if (funcName.equals("console") && params == null) {
                    params = "console.log(<null>)";
                }

                // A null or empty params selects the no-argument overload; anything else selects
                // the overload taking one String. For example, ("vueMounted", "") reaches
                // vueMounted() and ("chooseMedia", "video") reaches chooseMedia(String). getMethod
                // only finds public methods, including those inherited from Object.
                if (params == null || params.isEmpty()) {
                    myMethod = instance.getClass().getMethod(funcName);
                } else {
                    myMethod = instance.getClass().getMethod(funcName, params.getClass());
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (myMethod != null) {
                try {
                    if (params == null || params.isEmpty()) {
                        // Exceptions thrown inside the target method arrive wrapped in
                        // InvocationTargetException and are only printed, so the page receives no
                        // error signal.
                        myMethod.invoke(getInstance());
                    } else {
                        myMethod.invoke(getInstance(), params);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            }
        }

        @JavascriptInterface
        public String doRetJavaFunc(String funcName, String params) {
            String result = null;
            Method myMethod = null;
            try {
                if (params.isEmpty()) {
                    myMethod = instance.getClass().getMethod(funcName);
                } else {
                    myMethod = instance.getClass().getMethod(funcName, params.getClass());
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (myMethod != null) {
                try {
                    if (params.isEmpty()) {
                        // String.valueOf turns each result into text: booleans become "true" or
                        // "false", ints become their digits, a JSONArray such as the one from
                        // getCartoonDraftList becomes its JSON text, and a void or null result
                        // becomes "null". When no method is found, or the call throws, the page
                        // receives null.
                        result = String.valueOf(myMethod.invoke(getInstance()));
                    } else {
                        result = String.valueOf(myMethod.invoke(getInstance(), params));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @JavascriptInterface
        public void ffmpegBiansheng(String pcmPath, String outPath, int scale) {
            // Passes the input path, output path and scale straight to
            // AudioRecordTools.soundTouchExecute; nothing is returned to the page here.
            AudioRecordTools.soundTouchExecute(pcmPath, outPath, scale);
        }

        @JavascriptInterface
        public String downloadToShareasset(String fileUrl, String userPath) {
            // Returns whatever downloadShareassetFile returns from
            // FileTransferManager.downloadFile, while progress and the outcome arrive later as
            // "downloadToShareasset-<identifier>" messages.
            return downloadShareassetFile(fileUrl, userPath);
        }

        @JavascriptInterface
        public void saveFFmpegResourceToCache(String fromPath, String toPath) {
            // Both paths arrive relative to the page and are resolved by formatJSPath. An existing
            // target is deleted and its parent directories are created before the copy, so the
            // copy always writes a fresh file.
            String fromFullPath = Utils.formatJSPath(fromPath);
            String toFullPath = Utils.formatJSPath(toPath);
            File toFile = new File(toFullPath);
            if(toFile.exists())
            {
                toFile.delete();
            }
            File fileP = toFile.getParentFile();
            fileP.mkdirs();
            Utils.copyFile(fromFullPath, toFullPath);
        }
    }
    
    /**
     * Setting true flushes any queued action, syncs the push token, installs the keyboard listener
     * if the activity is known, and notifies the billing manager. Setting false only clears the
     * flag, so nothing registered earlier is undone.
     */
    public void setVueMounted(boolean isMounted) {
        this.isVueMounted = isMounted;
        if (isMounted) {
            executeNeedDoAction();
            FireBaseManager.getInstance().syncApnsToken();
            addKeyBoardListener();
            GoogleInAppBillingManager.getInstance().vueMountedNotification();
        }
    }

    public boolean getVueMounted() {
        return this.isVueMounted;
    }

    /**
     * Stores the action first and then tries to deliver it. If the page is not mounted yet, the
     * action waits in needDoAction until setVueMounted(true) calls executeNeedDoAction again.
     */
    public void setNeedDoActionData(JSONObject jsonObject) {
        this.needDoAction = jsonObject;
        executeNeedDoAction();
    }

    /**
     * Delivery happens in a posted runnable, which reads needDoAction when it runs, not when it is
     * posted, so an action replaced in between is sent in its newer form. The object is wrapped in
     * a one-element array, so the page receives window.ocBridge_executeNeedDoAction([{...}]), and
     * the field is cleared after sending so the action runs once.
     */
    public void executeNeedDoAction() {
        if (this.isVueMounted && this.needDoAction != null)  {
            Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    JSONArray paramsArray = new JSONArray();
                    paramsArray.add(needDoAction);
                    webView.loadUrl("javascript:window.ocBridge_executeNeedDoAction("+paramsArray.toString()+")");

                    needDoAction = null;
                }
            });
        }
    }

    /**
     * Chrome client used by both the main WebView and the external page WebView. Its file-chooser
     * hooks store the page's callback in the static fields and open the image picker, and its
     * custom-view hooks move a fullscreen view into the WebView's parent in place of the WebView.
     */
    static class HFWebChromeClient extends WebChromeClient {
        /**
         * The view currently shown fullscreen, or null; onHideCustomView uses it to find the
         * parent to restore the WebView into.
         */
        private View mFullScreenView = null;
        private ViewGroup mContainer = null;

        public HFWebChromeClient() {
        }

        public Bitmap getDefaultVideoPoster() {
            // Returns a blank 1×1 bitmap as the video poster, which WebView shows before a video
            // element starts playing.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }


        public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
            WebViewSingleton.uploadMessage = uploadMsg;
            openImageChooserActivity();
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
            WebViewSingleton.uploadMessage = uploadMsg;
            openImageChooserActivity();
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            WebViewSingleton.uploadMessage = uploadMsg;
            openImageChooserActivity();
        }


        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            WebViewSingleton.uploadMessageAboveL = filePathCallback;
            openImageChooserActivity();

            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The shown view replaces the main WebView in the WebView's current parent, and the
            // window is set fullscreen. When the WebView has no parent, only the window flag and
            // isFullScreen change.
            super.onShowCustomView(view, callback);
            mFullScreenView = view;

            ViewGroup mMainContainer = (ViewGroup) getInstance().getWebView().getParent();
            if (mMainContainer != null) {
                mContainer = mMainContainer;
                mMainContainer.removeView(getInstance().getWebView());
                mMainContainer.addView(view);
            }

            containerActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN  ); //UI全屏

            getInstance().isFullScreen = true;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mFullScreenView != null) {
                ViewGroup mMainContainer = (ViewGroup) mFullScreenView.getParent();
                if (mMainContainer != null) {
                    mMainContainer.removeView(mFullScreenView);
                    mMainContainer.addView(getInstance().getWebView());
                }

                mFullScreenView = null;

                WindowManager.LayoutParams params = containerActivity.getWindow().getAttributes();
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

                containerActivity.getWindow().setAttributes(params);
                containerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

            getInstance().isFullScreen = false;
        }
    }

    /**
     * Same window-flag change as onShowCustomView, without swapping any views.
     */
    private void setFullScreen() {
        containerActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN  ); //UI全屏
    }

    private void quitFullScreen() {
        // Clears FLAG_FULLSCREEN through a copy of the window attributes and then drops
        // FLAG_LAYOUT_NO_LIMITS, the same steps onHideCustomView takes.
        WindowManager.LayoutParams params = containerActivity.getWindow().getAttributes();
        // 非全屏显示
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        containerActivity.getWindow().setAttributes(params);
        containerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * On API 33 and later the request adds READ_MEDIA_IMAGES and READ_MEDIA_VIDEO to the storage
     * permissions. When all are granted, the media type is set to "image" and the picker is
     * started with FILE_CHOOSER_RESULT_CODE, so the result is routed to the stored upload
     * callback. When any is refused, no picker opens and the stored callback stays unanswered.
     */
    private static void openImageChooserActivity() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
            @Override
            public void onPermissionsResult(boolean allGranted) {
                if (allGranted) {

                    needMediaType = "image";
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    containerActivity.startActivityForResult(Intent.createChooser(i, "Image Chooser"), MainActivity.FILE_CHOOSER_RESULT_CODE);
                }
            }
        }, permissions);
    }

    static String getWebViewContentUrl() {
        String path = Utils.getWritablePath() + "/updates/Pandora/index.html";
        File file = new File(path);
        String tmpPath = "file://" + file.getAbsolutePath();
        MemeLog.d("XXXXX=====path" + tmpPath);

        return tmpPath +  "?platform=android";
    }

    /**
     * Besides storing the activity, tries to install the keyboard listener, which covers the case
     * where the page mounted before the activity was known.
     */
    public static void setWebViewContainerActivity(MainActivity activity) {
        containerActivity = activity;
        getInstance().addKeyBoardListener();
    }

    public String getUtilsWritablePath() {
        return Utils.getWritablePath();
    }

    /**
     * Callers pass "image" or "video". Only "video" opens the video picker, while the raw string
     * is stored in needMediaType, and onActivityResult then treats every value other than "image"
     * as video when it processes the pick.
     */
    public static void openAlbumActivity(final String mediaType) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
            @Override
            public void onPermissionsResult(boolean allGranted) {
                if (allGranted) {
                    // The picker is started on the UI thread because the permission result may
                    // arrive on another thread.
                    containerActivity.runOnUiThread(new Runnable() {
                        public void run() {

                            needMediaType = mediaType;
                            Intent intent;

                            if (mediaType.equals("video")) {
                                intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("video/*");
                            } else {
                                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                            }

                            containerActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ALBUM);
                        }
                    });
                }
            }
        }, permissions);
    }

    /**
     * Renders a 544×308 thumbnail, writes it through base64 as a PNG named after the video, and
     * returns its absolute path, or "" when no frame could be read. For example,
     * ".../tmp/1700000000.mp4" gives ".../updates/Pandora/shareasset/tmp/1700000000.png". The
     * video file name must contain a dot; result handling appends ".mp4" to extensionless names
     * before calling this.
     */
    public String getThumbnailFromVideoPath(String videoPath) {
        Bitmap bitmap = Utils.getVideoThumbnail(videoPath, 544, 308);
        if (bitmap != null) {
            String base64 = Utils.getBitmapFileBase64(bitmap);

            File file = new File(videoPath);
            String name = file.getName();
            String timeString = name.substring(0, name.lastIndexOf("."));

            String imageName = timeString + ".png";

            String savePath = Utils.getWritablePath() + "/updates/Pandora/shareasset/tmp";
            Utils.base64ToFile(base64, imageName, savePath);

            return Utils.getWritablePath() + "/updates/Pandora/shareasset/tmp/" + imageName;
        }

        return "";
    }

    /**
     * Resolves a picked URI to a file path by its document authority. External-storage documents
     * such as "primary:DCIM/a.jpg" map to the external storage directory plus "/DCIM/a.jpg", while
     * non-primary volumes return "". Download documents are looked up by numeric id under
     * public_downloads, media documents such as "image:42" are queried by _ID in the matching
     * MediaStore table, and URIs that are not documents return their raw path.
     */
    public static String handleImageOnKitKat(Context context, Intent data) {
        Uri uri = data.getData();
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = docId.split(":");
                String id = split[0];
                if ("primary".equalsIgnoreCase(id)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    return path;
                }
                return "";
            } else if (!"com.android.providers.media.documents".equals(uri.getAuthority())) {
                if ("com.android.providers.media.downloads.documents".equals(uri.getAuthority())) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    path = getPath(context, contentUri, null);
                    return path;
                } else if ("content".equals(uri.getAuthority())) {
                    path = getPath(context, uri, null);
                    return path;
                } else {
                    return "";
                }
            } else {
                // The docId has the form "<type>:<id>". MediaStore.Images.Media._ID is the shared
                // "_id" column name, so the same selection serves images, audio and video. An
                // unrecognised type leaves contentUri null.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;

                String type = docId.split(":")[0];
                Uri contentUri = null;
                if (type != null) {
                    if (type.equalsIgnoreCase("image")) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if (type.equalsIgnoreCase("audio")) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else if (type.equalsIgnoreCase("video")) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                }

                path = getPath(context, contentUri, selection);
                return path;
            }
        } else {
            path = data.getData().getPath();
        }
        return path;
    }

    /**
     * Queries the URI directly for its data column, with no document-provider handling.
     */
    public static String handleImageBeforeKitKat(Context context, Intent data) {
        Uri uri = data.getData();
        String path = getPath(context, uri, null);
        return path;
    }

    /**
     * Reads the data column from the first row of the query and picks the video or the image
     * constant according to needMediaType. Returns null when the query gives no cursor, no rows or
     * no such column, and the cursor is closed on every path that opened one.
     */
    private static String getPath(Context context, Uri uri, String selection) {
        String path = null;
        Cursor cursor = null;
        cursor = context.getContentResolver().query(uri, null, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (needMediaType.equals("video")) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    if (dataIndex > -1) {
                        path = cursor.getString(dataIndex);
                    }
                } else {
                    int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (dataIndex > -1) {
                        path = cursor.getString(dataIndex);
                    }
                }
            }
            cursor.close();
        }

        return path;
    }

    /**
     * A null cursor falls back to the URI's own path. Otherwise the first row's DATA column is
     * returned, or null when there is no row or no column, which makes getPathFromIntent fall back
     * to handleImageOnKitKat.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = appContext.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        }
        boolean found = cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = (found && idx >= 0) ? cursor.getString(idx) : null;
        cursor.close();
        return path;
    }

    public String getPathFromIntent(Intent data) {
        String path = null;
        if (data.getDataString().contains("content")) {
            path = getRealPathFromURI(data.getData());
        } else {
            path = data.getDataString().replace("file://", "");
        }

        if (path == null) {
            path = handleImageOnKitKat(appContext, data);
        }

        if (path.startsWith("/raw/")) {
            path = path.replace("/raw/", "");
        }

        if (path.startsWith("/external_files/")) {
            path = path.replace("/external_files", "/storage/emulated/0");
        }

        return path;
    }

    /**
     * Dispatches on the request code: album picks are copied into shareasset/tmp and described to
     * the page under "receiveAlbamData", file-chooser results answer the stored WebView callback,
     * and camera results go through dealwithMedia or the extras thumbnail. needMediaType must
     * still hold the value set when the request was launched.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //相册选择回调
        if (requestCode == MainActivity.REQUEST_CODE_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
            String path = null;

            if (data != null) {
                path = getPathFromIntent(data);
            }

            // Makes sure shareasset/tmp exists before the copy below writes into it.
            String dirPath = Utils.getWritablePath() + "/updates/Pandora/shareasset/tmp";
            File fileP = new File(dirPath);
            if (!fileP.exists())
            {
                fileP.mkdirs();
            }

            File tmpFile = new File(path);
            // A path that does not resolve to an existing file ends handling with no message to
            // the page.
            if (!tmpFile.exists()) {
                return;
            }

            long fileLength = tmpFile.length();
            // For example, with limitSize 10485760 (10 MiB) and a 12 MiB pick: the toast shows
            // limitTips, the limit resets to 0, and the page receives an empty object under
            // "receiveAlbamData", so it can stop waiting.
            if (limitSize > 0 && fileLength > limitSize) {
                limitSize = 0;
                Toast.makeText(containerActivity, limitTips, Toast.LENGTH_LONG).show();
                doRegister2JavaScript("receiveAlbamData", new JSONObject());

                return;
            }

            String fileName = tmpFile.getName();
            // An extension is added only when the name has none, chosen from needMediaType. This
            // makes the thumbnail helper's name split and the MIME-based code downstream work on
            // extensionless provider names.
            if (fileName.lastIndexOf(".") == -1) {
                if (needMediaType.equals("video")) {
                    fileName = fileName + ".mp4";
                } else if (needMediaType.equals("image")) {
                    fileName = fileName + ".png";
                }
            }

            // The copy replaces any earlier file with the same name in shareasset/tmp.
            File saveFile = new File(fileP, fileName);
            if (saveFile.exists()) {
                saveFile.delete();
            }
            String dstPath = saveFile.getAbsolutePath();
            Utils.copyFile(path, dstPath);

            final String basePath = Utils.getWritablePath() + "/updates/Pandora/";
            final JSONObject info = new JSONObject();

            if (needMediaType.equals("image")) {
                // The EXIF-corrected image is written to rotate_tmp.png next to the copy, after
                // any older file of that name has been removed, so the reported path points at the
                // upright image.
                String rotatePath = dstPath.substring(0, dstPath.lastIndexOf("/")+1) + "rotate_tmp.png";
                Utils.deleteFile(rotatePath);

                Utils.rotateImageDegreeWithExif(dstPath, rotatePath, new Utils.onRotatePhotoCallback() {
                    @Override
                    public void rotateComplete(String rpath) {
                        // Paths sent to the page are relative to the Pandora root, so
                        // "…/updates/Pandora/shareasset/tmp/rotate_tmp.png" becomes
                        // "shareasset/tmp/rotate_tmp.png". "mediapath" and "path" carry the same
                        // value, and "size" is the length of the original picked file, not of the
                        // rotated output.
                        String tmpPath = rpath.replace(basePath, "");
                        info.put("mediapath", tmpPath);

                        Bitmap bitmap = Utils.getBitmapFromPath(rpath);
                        // When the rotated file cannot be decoded, nothing is sent for this pick.
                        if (bitmap != null) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            info.put("width", width);
                            info.put("height", height);
                            info.put("path", tmpPath);
                            info.put("size", fileLength);

                            doRegister2JavaScript("receiveAlbamData", info);
                        }
                    }
                });
            } else {
                String tmpPath = dstPath.replace(basePath, "");
                info.put("mediapath", tmpPath);

                // The thumbnail path from getThumbnailFromVideoPath is absolute, or "" when no
                // frame was read, and it is made relative to the Pandora root the same way as the
                // media path.
                String thumbnailPath = getThumbnailFromVideoPath(dstPath);
                info.put("thumbnailpath", thumbnailPath.replace(basePath, ""));

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Failures to open the copied video are only printed, and the metadata reads
                    // below then run on the retriever as it stands.
                    retriever.setDataSource(AppImpl.getAppContext(), Uri.parse(dstPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                int rotation = 0;
                if (videoRotation != null) {
                    rotation = Integer.parseInt(videoRotation);
                }

                // Rotation 90 or 270 swaps the reported dimensions; for example, a 1920×1080 clip
                // tagged 90 is reported as width 1080 and height 1920. Here the values are the
                // metadata strings, while dealwithMedia sends parsed integers.
                if (rotation == 90 || rotation == 270) {
                    info.put("width", videoHeight);
                    info.put("height", videoWidth);
                } else {
                    info.put("width", videoWidth);
                    info.put("height", videoHeight);
                }

                info.put("path", tmpPath);
                info.put("size", fileLength);
                doRegister2JavaScript("receiveAlbamData", info);
            }
        }
        //imageChooser选择回调
        else if (requestCode == MainActivity.FILE_CHOOSER_RESULT_CODE) {
            // Ignores chooser results when no callback is waiting.
            if (uploadMessage == null && uploadMessageAboveL == null) {
                return;
            }

            Uri result = null;

            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();

            }

            // The array callback takes priority and gets the full multi-select handling; the
            // single-Uri callback receives the picked URI, or null on cancel, and is then cleared
            // so it is answered only once.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        //相机拍摄回调
        else if (requestCode == MainActivity.REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                MemeLog.d("AAAAAA=====>activityResult");
                // A null intent follows an image capture that wrote to EXTRA_OUTPUT, so the file
                // is read from the temp path that getMediaFromNative handed to the camera, chosen
                // by needMediaType.
                if (data == null) {
                    String tmpPath;
                    if (needMediaType.equals("video")) {
                        tmpPath = Utils.getWritablePath() + "/camera_video_temp.mp4";
                    } else {
                        tmpPath = Utils.getWritablePath() + "/camera_image_temp.png";
                    }

                    dealwithMedia(tmpPath);
                } else {
                    // A returned URI is resolved to a file path first. Only when that fails are
                    // the extras read, where "data" holds a small bitmap from the camera.
                    if (data.getData() != null || data.getExtras() != null) { // recordVideo和takeImage时，分别取Data和Extras
                        String filePath = null;
                        Uri takeVideoUri = data.getData();
                        if (takeVideoUri != null) {
                            filePath = Utils.getFileAbsolutePath(appContext, takeVideoUri);
                        }

                        if (filePath != null) {
                            dealwithMedia(filePath);
                        } else {
                            Bundle extras = data.getExtras();

                            if (extras != null) {
                                JSONObject info = new JSONObject();
                                if (needMediaType.equals("video")) {
                                    extras.get("data");

                                    Utils.formatJSPath("shareasset/tmp/" + String.valueOf(System.currentTimeMillis()) + ".mp4");
                                } else if (needMediaType.equals("image")) {
                                    Bitmap bitmap = (Bitmap) extras.get("data");

                                    //保存并压缩一下
                                    double imgScaleRate = (double) 720/Math.max(bitmap.getWidth(), bitmap.getHeight());
                                    // Scales so the longer side becomes 720 px, upscaling small
                                    // camera bitmaps too. For example, 160×120 gives a rate of 4.5
                                    // and a 720×540 result.
                                    int tmpWidth = (int) (imgScaleRate * bitmap.getWidth());
                                    int tmpHeight = (int) (imgScaleRate * bitmap.getHeight());

                                    bitmap = Utils.scaleImage(bitmap, tmpWidth, tmpHeight);

                                    int w = bitmap.getWidth();
                                    int h = bitmap.getHeight();

                                    MemeLog.d("BBBAAAAA=====>w="+w+",h="+h);

                                    // This is the in-memory size of the scaled bitmap, not a file
                                    // size; a 720×540 bitmap at 4 bytes per pixel is 1,555,200
                                    // bytes, and that number is what gets compared with limitSize
                                    // and reported as "size".
                                    long byteCount = bitmap.getAllocationByteCount();
                                    if (limitSize > 0 && byteCount > limitSize) {
                                        limitSize = 0;
                                        Toast.makeText(containerActivity, limitTips, Toast.LENGTH_LONG).show();
                                        doRegister2JavaScript("receiveAlbamData", new JSONObject());

                                        return;
                                    }

                                    // A millisecond timestamp names each capture, so successive
                                    // captures do not overwrite each other. The relative path is
                                    // what the page receives, and formatJSPath turns it into the
                                    // absolute save location.
                                    String relativePath = "shareasset/tmp/" + String.valueOf(System.currentTimeMillis()) + ".png";
                                    Utils.saveBitmap(bitmap, Utils.formatJSPath(relativePath));

                                    info.put("width", w);
                                    info.put("height", h);
                                    info.put("path", relativePath);
                                    info.put("size", byteCount);
                                }

                                doRegister2JavaScript("receiveAlbamData", info);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles camera files found on disk. Images are EXIF-rotated, scaled to a 720 px longest side
     * and saved into shareasset/tmp. Videos are copied there and described with a thumbnail plus
     * rotation-corrected dimensions. Both report to "receiveAlbamData" with paths relative to the
     * Pandora root.
     */
    public void dealwithMedia(String filePath) {
        String dirPath = Utils.getWritablePath() + "/updates/Pandora/shareasset/tmp";
        File fileP = new File(dirPath);
        if (!fileP.exists())
        {
            fileP.mkdirs();
        }

        final long fileLength;
        final String basePath = Utils.getWritablePath() + "/updates/Pandora/";
        File tmpFile = new File(filePath);
        // A missing capture file ends handling with no message to the page.
        if (!tmpFile.exists()) {
            return;
        } else {
            fileLength = tmpFile.length();
        }

        // Same one-shot limit rule as album picks: toast, reset to 0 and an empty
        // "receiveAlbamData" message.
        if (limitSize > 0 && fileLength > limitSize) {
            limitSize = 0;
            Toast.makeText(containerActivity, limitTips, Toast.LENGTH_LONG).show();
            doRegister2JavaScript("receiveAlbamData", new JSONObject());

            return;
        }

        String fileName = tmpFile.getName();
        if (fileName.lastIndexOf(".") == -1) {
            if (needMediaType.equals("video")) {
                fileName = fileName + ".mp4";
            } else if (needMediaType.equals("image")) {
                fileName = fileName + ".png";
            }
        }

        // The destination is built by string joining, so the relative path later cut from it
        // (destFilePath minus basePath) matches the form the page expects, e.g.
        // "shareasset/tmp/camera_image_temp.png".
        String destFilePath = dirPath + "/" + fileName;
        final JSONObject info = new JSONObject();

        if (needMediaType.equals("image")) {
            String rotatePath = dirPath + "/rotate_result.png";
            // Rotation writes into the shared rotate_result.png, and the scaled copy is then saved
            // to destFilePath, which is what the page receives.
            Utils.rotateImageDegreeWithExif(filePath, rotatePath, new Utils.onRotatePhotoCallback() {
                @Override
                public void rotateComplete(String rpath) {
                    Bitmap bitmap = Utils.getBitmapFromPath(rpath);
                    // For example, a 4000×3000 photo gives a rate of 0.18 and a 720×540 bitmap;
                    // the reported width and height are those of the scaled bitmap.
                    double imgScaleRate = (double) 720/Math.max(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = Utils.scaleImage(bitmap, (int)(imgScaleRate*bitmap.getWidth()), (int)(imgScaleRate*bitmap.getHeight()));

                    // The old destination is removed before saving so the file the page reads is
                    // always the new one.
                    Utils.deleteFile(destFilePath);
                    int tmpWidth = bitmap.getWidth();
                    int tmpHeight = bitmap.getHeight();

                    Utils.saveBitmapImage(bitmap, AppImpl.getAppContext(), destFilePath);

                    String tmpPath = destFilePath.replace(basePath, "");
                    info.put("mediapath", tmpPath);

                    info.put("width", tmpWidth);
                    info.put("height", tmpHeight);
                    info.put("path", tmpPath);
                    info.put("size", fileLength);

                    doRegister2JavaScript("receiveAlbamData", info);
                }
            });
        } else {
            Utils.copyFile(filePath, destFilePath);

            String tmpPath = destFilePath.replace(basePath, "");
            info.put("mediapath", tmpPath);

            // FileProvider.getUriForFile needs this authority to match a provider declared for the
            // app and the file to lie under one of its configured paths, otherwise it throws. The
            // URI points at the original capture, while the thumbnail is made from the copy.
            Uri uri = FileProvider.getUriForFile(AppImpl.getAppContext(), "com.lorvefen.tmeme.fileProvider", new File(filePath));
            String thumbnailPath = getThumbnailFromVideoPath(destFilePath);
            info.put("thumbnailpath", thumbnailPath.replace(basePath, ""));

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(AppImpl.getAppContext(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            int rotation;
            if (videoRotation == null) {
                rotation = 0;
            } else {
                rotation = Integer.parseInt(videoRotation);
            }

            // Missing width or height metadata is reported as 0 rather than left out.
            int width = videoWidth == null ? 0 : Integer.parseInt(videoWidth);
            int height = videoHeight == null ? 0 : Integer.parseInt(videoHeight);

            if (rotation == 90 || rotation == 270) {
                info.put("width", height);
                info.put("height", width);
            } else {
                info.put("width", width);
                info.put("height", height);
            }

            info.put("path", tmpPath);
            info.put("size", fileLength);
            doRegister2JavaScript("receiveAlbamData", info);
        }
    }

    /**
     * Answers the Uri-array chooser callback. Multi-select URIs from ClipData are collected first.
     * With a single data string, the file's EXIF rotation decides the route: rotated images are
     * fixed (or videos copied) on a worker thread behind a loading spinner, while unrotated picks
     * return the original URI at once. Cancel or failure answers with null.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.FILE_CHOOSER_RESULT_CODE && uploadMessageAboveL != null) {
            boolean dealwithCallback = false;
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null) {
                    final String mPath = getPathFromIntent(data);
                    int degree = Utils.getBitmapDegree(mPath);

                    if (degree != 0) {
                        Point outSize = new Point();
                        containerActivity.getWindowManager().getDefaultDisplay().getRealSize(outSize);
                        int screenWidth = outSize.x;
                        // The spinner is a sixth of the physical screen width and centred; for
                        // example, a 1080 px wide screen gives 180 px.
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth/6, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        final LoadingView loading = Utils.showLoading(appContext);
                        // The spinner is added to the WebView's parent so it sits over the page
                        // while the worker thread runs.
                        final ViewGroup parent = (ViewGroup) getInstance().getWebView().getParent();
                        parent.addView(loading, layoutParams);

                        // File work runs off the main thread. Removing the spinner is posted back
                        // to the UI thread, and the callback is answered from the worker thread
                        // after that post.
                        new Thread(new Runnable() {
                            public void run() {
                                String dirPath = Utils.getWritablePath() + "/updates/Pandora/shareasset/tmp";
                                File fileP = new File(dirPath);
                                if (!fileP.exists())
                                {
                                    fileP.mkdirs();
                                }

                                File tmpFile = new File(mPath);
                                if (!tmpFile.exists()) {
                                    return;
                                }

                                String fileName = tmpFile.getName();
                                if (fileName.lastIndexOf(".") == -1) {
                                    if (needMediaType.equals("video")) {
                                        fileName = fileName + ".mp4";
                                    } else if (needMediaType.equals("image")) {
                                        fileName = fileName + ".png";
                                    }
                                }

                                File saveFile = new File(fileP, fileName);
                                if (saveFile.exists()) {
                                    saveFile.delete();
                                }
                                String dstPath = saveFile.getAbsolutePath();

                                if (needMediaType.equals("image")) {
                                    Utils.rotateImageDegreeWithExif(mPath, dstPath, new Utils.onRotatePhotoCallback() {
                                        @Override
                                        public void rotateComplete(String rpath) {
                                            Uri[] results = new Uri[]{Uri.fromFile(new File(rpath))};

                                        containerActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.stopLoading(loading);
                                                parent.removeView(loading);
                                            }
                                        });

                                            uploadMessageAboveL.onReceiveValue(results);
                                            uploadMessageAboveL = null;
                                        }
                                    });
                                } else {
                                    Utils.copyFile(mPath, dstPath);
                                    Uri[] results = new Uri[]{Uri.fromFile(new File(dstPath))};

                                    containerActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.stopLoading(loading);
                                            parent.removeView(loading);
                                        }
                                    });
                                    uploadMessageAboveL.onReceiveValue(results);
                                    uploadMessageAboveL = null;
                                }
                            }
                        }).start();

                    } else {
                        // For an unrotated pick the single URI replaces any ClipData results, so
                        // the page receives just that one entry.
                        results = new Uri[]{Uri.parse(dataString)};
                        dealwithCallback = true;
                    }
                } else {
                    // With no data string, the ClipData URIs collected above, or null when there
                    // were none, are handed back as they are.
                    dealwithCallback = true;
                }
            } else {
                results = null;
                dealwithCallback = true;
            }

            // Every branch except the rotated one answers here, so the callback is answered
            // exactly once in each case.
            if (dealwithCallback) {
                uploadMessageAboveL.onReceiveValue(results);
                uploadMessageAboveL = null;
            }
        }
    }

    /**
     * Runs on the UI thread and calls window.ocBridge_doRegistAction with the JSON text inserted
     * as a JavaScript object literal. For example, key "saveFileToPhotoLibraryResult" with params
     * true produces ocBridge_doRegistAction({"key":"saveFileToPhotoLibraryResult","params":true}).
     * A null params leaves the "params" field out.
     */
    public static void doRegister2JavaScript(final String key, final Object params) {
        containerActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", key);

                    if (params != null) {
                        jsonObject.put("params", params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
            }
        });
    }

    /**
     * Same message format as doRegister2JavaScript, but params is typed as String, so the page
     * always receives a JSON string value.
     */
    public static void doRegister2JavaScriptwith1Params(final String key, final String params) {
        containerActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", key);

                    if (params != null) {
                        jsonObject.put("params", params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
            }
        });
    }

    /**
     * Posts through a main-looper Handler instead of the activity, so it works even when called
     * from a permission callback on another thread. params is the boolean grant result.
     */
    public static void onAlbumPermissionsResponse(final String key, final boolean agree) {
        Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", key);
                    jsonObject.put("params", agree);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
            }
        });
    }

    public void chooseMedia(String orientation) {
        // The argument is passed on as the media type, so "video" opens the video picker and any
        // other value opens the image picker.
        openAlbumActivity(orientation);
    }

    public void console(String text) {
        // Target of the page's console forwarding; doJavaFunc maps a null text to a placeholder
        // before it gets here.
        MemeLog.d(text);
    }

    //social relating
    public void googleSignIn() {
        MemeLog.d("XXXXX google login----------");
        GoogleUtils.googleLogin();
    }

    public void googleSignOut() {
        GoogleUtils.googleLogout();
    }

    public void facebookSignIn() {
        MemeLog.d("XXXXX google login----------");
        FacebookUtils.facebookLogin();
    }

    public void facebookSignOut() {
        FacebookUtils.facebookLogout();
    }

    public void RDshootVideo() {
        // Only logs; no activity or recorder is started.
        MemeLog.d("XXXXX rd video----------");
    }

    public void openDraftBox() {
        // Only logs; no draft screen is opened.
        MemeLog.d("XXXXX rd openDraftBox----------");
    }

    public void closeBeautyUI() {
        // Hides the main WebView on the UI thread. INVISIBLE keeps its layout space and state, so
        // showing it again needs no reload.
        Handler mMainThreadHandler =  new Handler(Looper.getMainLooper());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().webView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void notifyStandPropRendered() {
        MemeLog.d("XXXXX notifyStandPropRendered----------");
        // Posts a plain String event on the default EventBus, so only subscribers accepting String
        // events receive it.
        EventBus.getDefault().post("notifyStandPropRendered");
    }

    public String getBeautyConfig() {
        // Returns the current beauty settings as JSON text for doRetJavaFunc.
        JSONObject configJson = BeautyManager.getInstance().getBeautyConfig();
        return configJson.toString();
    }

    public void updateBeautyConfig(String configString) {
        // Parses the page's JSON text and hands the whole object to BeautyManager, replacing what
        // was set before.
        JSONObject configJson = JSONObject.fromObject(configString);
        BeautyManager.getInstance().setBeautyConfig(configJson);
    }

    /**
     * The identifier is inserted without quotes, so it is read as a JavaScript expression; a
     * numeric id such as "17" becomes ocBridge_uploadCancel(17).
     */
    public void cancelUploadFileWithIdentifier(final String identifier) {
        FileTransferManager.getInstance().canceluploadTask(identifier);

        containerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.getWebView().loadUrl("javascript:window.ocBridge_uploadCancel("+identifier+")");
            }
        });
    }

    /**
     * Returns a PNG data URL of a 544×308 frame, or "" when no frame can be read.
     */
    public String getVideoThumbnail(String videoPath) {
        Bitmap bitmap = Utils.getVideoThumbnail(videoPath, 544, 308);

        if (bitmap != null) {
            return "data:image/png;base64," + Utils.getBitmapFileBase64(bitmap);
        } else {
            return "";
        }
    }

    public String getRecordFileBase64() {
        // Reads the exported recording written by generateSimpleVideo and returns it whole as one
        // data URL string.
        String fileStr = Utils.getWritablePath() + "/updates/Pandora/shareasset/rdAsset/exportVideoFile.mp4";
        String base64 = Utils.fileToBase64(fileStr);

        return "data:video/mp4;base64,"+base64;
    }

    /**
     * Writes the base64 video to a fixed tmp_video.mp4, takes its thumbnail, and deletes the file
     * again. Returns null when the file was not written, "" when no frame was found, and otherwise
     * a PNG data URL.
     */
    public String getThumbnailFromVideoData(String base64) {
        String tmpPath = Utils.getWritablePath() +"/updates/Pandora/shareasset/tmp_video.mp4";
        Utils.deleteFile(tmpPath);

        Utils.base64ToFile(base64, "tmp_video.mp4", Utils.getWritablePath() +"/updates/Pandora/shareasset");

        File file = new File(tmpPath);
        String result = null;

        if (file.exists()) {
            result = getVideoThumbnail(tmpPath);
            Utils.deleteFile(tmpPath);
        }

        return result;
    }

    /**
     * Expects JSON with "text", "url", "watermark" and "video". A loading overlay with a cancel
     * action is shown first. The file is then shared as it is, or after watermarking: GIF and
     * video through FFmpeg, images through a bitmap. The text is placed on the clipboard before
     * the plain share and the watermarked video share.
     */
    public void shareBySystem(String action) {
        // Each share starts with a cleared cancel flag and no recorded download task, so a cancel
        // from a previous share does not stop this one.
        getInstance().isStopShareAction = false;
        getInstance().shareDownloadTask = null;

        JSONObject actionJSON = JSONObject.fromObject(action);
        final String text = actionJSON.getString("text");
        String shareUrl = actionJSON.getString("url");
        boolean withWatermark = actionJSON.getBoolean("watermark");
        final JSONObject shareVideoJson = (JSONObject) actionJSON.get("video");

        containerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingVisible("+true+")");
                instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingText('preparing...')");
                instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingCancelEnabled("+true+")");
                instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingCancelShareAction()");
            }
        });

        String shortPath = Utils.formatJSPath(shareUrl);
        // When the resolved file does not exist, the overlay is hidden and nothing is shared.
        if (!Utils.fileExistsAtPath(shortPath)) {
            containerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingVisible("+false+")");
                }
            });
            return;
        }

        String tmpDirPath = Utils.getWritablePath() + "/shareFile";
        if (!Utils.fileExistsAtPath(tmpDirPath)) {
            File fileP = new File(tmpDirPath);
            fileP.mkdirs();
        }

        if (!withWatermark) {
            File file = new File(shortPath);
            containerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingVisible("+false+")");
                }
            });

            ClipboardManager cmb = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("simple text", text);
            cmb.setPrimaryClip(mClipData);

            String mimeType = Utils.getMimeType(file);
            // Videos and anything with "gif" in its MIME type use the video share; "image/" types
            // use the image share; other types only hide the overlay.
            if (mimeType.startsWith("video/") || mimeType.toLowerCase().contains("gif")) {
                IntentUtils.shareVideo(containerActivity, file, text);
            } else if (mimeType.startsWith("image/")) {
                IntentUtils.shareImage(containerActivity, file, text);
            }
        } else {
            // GIF output goes to share.gif. If FFmpeg reports success but produced no file, the
            // original GIF is copied there so the share still goes ahead; on an error only the
            // message is logged and the overlay stays visible.
            if (shortPath.toLowerCase().endsWith(".gif")) {
                String toFilePath = Utils.getWritablePath() + "/share.gif";
                FFmpegModel ffmpegModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                    @Override
                    public void runCmdProgress(float maxDur, float proDur) {
                    }

                    @Override
                    public void runCmdCompletion(FFmpegModel fmodel, Error error) {
                        if (error != null) {
                            MemeLog.d(error.getMessage());

                            error.printStackTrace();
                        } else {
                            if (!Utils.fileExistsAtPath(toFilePath)) {
                                Utils.copyFile(shortPath, toFilePath);
                            }

                            containerActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingVisible("+false+")");
                                }
                            });

                            File tmpFile = new File(toFilePath);
                            IntentUtils.shareVideo(containerActivity, tmpFile, text);
                        }
                    }
                });

                ffmpegModel.inputPath = shortPath;
                ffmpegModel.outputPath = toFilePath;

                Utils.deleteFile(ffmpegModel.outputPath);
                FFmpegManager.getInstance().addVideoWatermark(appContext, ffmpegModel);
            } else {
                boolean isVideo = true;

                // Only all-lowercase or all-uppercase jpg, png and jpeg endings count as images;
                // every other ending takes the video path.
                if (shortPath.endsWith(".jpg") || shortPath.endsWith(".png") || shortPath.endsWith(".jpeg")
                        || shortPath.endsWith(".JPG") || shortPath.endsWith(".PNG") || shortPath.endsWith(".JPEG")) {
                    isVideo = false;
                }

                // The output is share.mp4 or share.jpg in the writable root, deleted first so that
                // an existing file afterwards means this run produced it.
                String toFilePath = Utils.getWritablePath() + "/share." + (isVideo ? "mp4" : "jpg");
                Utils.deleteFile(toFilePath);

                if (!isVideo) {
                    Bitmap bitmap = Utils.imageAddWaterMark(appContext, shortPath);

                    Utils.saveBitmapImage(bitmap, appContext, toFilePath);
                    IntentUtils.shareImage(containerActivity, new File(toFilePath), text);
                    containerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingVisible("+false+")");
                        }
                    });
                } else {
                    {
                        FFmpegModel ffmpegModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                            @Override
                            public void runCmdProgress(float maxDur, float proDur) {
                                containerActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress is shown as a percentage with one decimal; for
                                        // example, proDur 3.0 of maxDur 12.0 gives
                                        // "preparing:25.0%".
                                        String tmp = String.format("%.1f", (double) 100 * proDur / maxDur);
                                        tmp += "%";
                                        tmp = "preparing:" + tmp;
                                        instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingText('"+tmp+"')");
                                    }
                                });
                            }

                            @Override
                            public void runCmdCompletion(FFmpegModel fmodel, Error error) {
                                // The cancel flag is checked only here, at completion, so a
                                // cancelled share still lets FFmpeg finish but skips the share
                                // sheet and leaves the overlay as the page set it.
                                if (getInstance().isStopShareAction) {

                                    return;
                                }
                                containerActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        instance.getWebView().loadUrl("javascript:window.ocBridge_setLoadingVisible("+false+")");
                                    }
                                });
                                if (error != null) {
                                    // On an error any partial output is removed, and the next step
                                    // copies the original instead, so the video is shared without
                                    // a watermark.
                                    if (Utils.fileExistsAtPath(toFilePath)) {
                                        Utils.deleteFile(toFilePath);
                                    }
                                }

                                if (!Utils.fileExistsAtPath(toFilePath)) {
                                    Utils.copyFile(shortPath, toFilePath);
                                }

                                File tmpFile = new File(toFilePath);
                                ClipboardManager cmb = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData mClipData = ClipData.newPlainText("simple text", text);
                                cmb.setPrimaryClip(mClipData);
                                IntentUtils.shareVideo(containerActivity, tmpFile, text);
                            }
                        });

                        ffmpegModel.inputPath = shortPath;
                        ffmpegModel.outputPath = toFilePath;

                        FFmpegManager.getInstance().setBasePath(Utils.getWritablePath());
                        FFmpegManager.getInstance().setFullCmdsNums(2);
                        FFmpegManager.getInstance().addVideoWatermark(AppImpl.getAppContext(), ffmpegModel);
                    }
                }
            }
        }
    }

    /**
     * Expects a JSON array, e.g. ["pro_month","pro_year"], and passes each element as a string, in
     * order, to the billing manager.
     */
    public void setProductList(String products) {
        GoogleInAppBillingManager iapManager = GoogleInAppBillingManager.getInstance();

        List<String> productList = new ArrayList<>();

        JSONArray productArray = JSONArray.fromObject(products);
        for (int i=0; i<productArray.size(); i++) {
            productList.add(productArray.get(i).toString());
        }
        iapManager.setProductList(productList);
    }

    public void inappPurchaseWithProductId(String productId) {
        // Product ids are lowercased before the purchase starts, so the page may send ids in any
        // case.
        String goodId = productId.toLowerCase();
        GoogleInAppBillingManager.getInstance().purchaseWithProductId(goodId);
    }

    public void restorePurchase() {
        GoogleInAppBillingManager.getInstance().restoreCompletedTransactions();
    }

    public void ReceiptVerifyResponse(String data) {
        // Each element of the JSON array becomes a string; object elements become their JSON text.
        JSONArray jsonArray = JSONArray.fromObject(data);

        List<String> dataList = new ArrayList<>();
        for (Object tmp: jsonArray) {
            dataList.add(tmp.toString());
        }

        GoogleInAppBillingManager.getInstance().serverVerifyReceiptResponse(dataList);
    }

    public String  requestAudioAuthorization() {
        // Only checks the current audio permission and returns "true" or "false" as text for
        // doRetJavaFunc.
        if (MemePermission.checkAudioPermission()) {
            return "true";
        } else {
            return "false";
        }
    }

    public String startRecord() {
        // Recording is never started without audio permission; the page gets "false" in that case
        // as well as when the recorder fails to start.
        if (!MemePermission.checkAudioPermission()) {
            return "false";
        }

        return AudioRecordTools.getInstance().startRecord() ? "true":"false";
    }

    public String stopRecord() {
        return AudioRecordTools.getInstance().stopRecord();
    }

    public String downloadFileWithInfo(String infoString) {
        return downloadFileWithInfos(infoString);
    }

    /**
     * The file name is the last URL path segment, e.g. ".../v/clip.mp4" gives "clip.mp4", saved in
     * the writable root after any older copy is removed. After the download, images are saved to
     * the album; videos get an ending added by FFmpeg when "headpic" and "nickname" are both
     * non-empty and are saved as they are otherwise. Each outcome is sent as
     * "downloadToShareasset-<identifier>".
     */
    static String downloadFileWithInfos(String infoString) {
        final JSONObject info = JSONObject.fromObject(infoString);

        final String url = info.getString("fileUrl");
        final String tmpPath = Utils.getWritablePath();

        String fName = url.substring(url.lastIndexOf("/")+1);
        Utils.deleteFile(tmpPath + "/" + fName);

        return FileTransferManager.getInstance().downloadFile(url, tmpPath, fName, new FileTransferManager.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(final File file, final String identifier) {
                // Album saving and the FFmpeg setup run on a new thread so the download listener
                // returns at once.
                new Thread(new Runnable() {
                    public void run() {
                        String tmpType = Utils.getMimeType(file);
                        if (tmpType.startsWith("image/")) {
                            Utils.saveFile2Album(AppImpl.getAppContext(), file.getAbsolutePath());

                            JSONObject param = new JSONObject();
                            param.put("type", "success");

                            WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
                        } else if (tmpType.startsWith("video/")) {
                            String headPath = null;
                            String nickname = null;
                            final String outPutPath = tmpPath + "/outputFile.mp4";

                            if (info.get("headpic") != null) {
                                headPath = info.getString("headpic");
                            }

                            if (info.get("nickname") != null) {
                                nickname = info.getString("nickname");
                            }

                            if (headPath == null || headPath.isEmpty() || nickname == null || nickname.isEmpty()) {
                                Utils.saveFile2Album(appContext, file.getAbsolutePath());
                                JSONObject param = new JSONObject();
                                param.put("type", "success");

                                WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
                            } else {
                                Utils.deleteFile(outPutPath);

                                FFmpegModel ffmpegModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                                    @Override
                                    public void runCmdProgress(float maxDur, float proDur) {
                                    }

                                    @Override
                                    public void runCmdCompletion(FFmpegModel fmodel, Error error) {
                                        // If FFmpeg fails, the plain download is saved instead,
                                        // and the page is told "success" either way.
                                        if (error == null) {
                                            Utils.saveFile2Album(appContext, outPutPath);
                                        } else {
                                            Utils.saveFile2Album(appContext, file.getAbsolutePath());
                                        }

                                        JSONObject param = new JSONObject();
                                        param.put("type", "success");
                                        WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
                                    }
                                });

                                ffmpegModel.inputPath = file.getAbsolutePath();
                                ffmpegModel.outputPath = outPutPath;

                                FFmpegManager.getInstance().setBasePath(Utils.getWritablePath());
                                FFmpegManager.getInstance().addVideoEndwithParams(appContext, ffmpegModel, info);
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onDownloading(long totalBytes, long downloadBytes, String identifier) {
                // Percentage computed in double before truncation; for example, 5242880 of
                // 10485760 bytes gives 50.
                int progress = (int) ((double) 100 * downloadBytes / totalBytes);
                MemeLog.d("===========onDownloading:" + progress + "%");

                JSONObject param = new JSONObject();
                param.put("type", "process");
                param.put("process", progress);
                WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
            }

            @Override
            public void onDownloadFailed(Exception e, String identifier) {
                JSONObject param = new JSONObject();
                param.put("type", "failed");
                WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
            }
        });
    }

    /**
     * userPath is relative to the page and resolved by formatJSPath; the old file is deleted and
     * parent directories are created before the download. The path is split at its last slash,
     * e.g. ".../shareasset/x/a.png" gives the directory ".../shareasset/x" and the name "a.png".
     */
    static String downloadShareassetFile(String fileUrl, String userPath) {
        String savePath = Utils.formatJSPath(userPath);
        Utils.deleteFile(savePath);

        File fileP = new File(savePath).getParentFile();
        fileP.mkdirs();

        String dirPath = savePath.substring(0, savePath.lastIndexOf("/"));
        String fileName = savePath.substring(savePath.lastIndexOf("/") + 1);

        return FileTransferManager.getInstance().downloadFile(fileUrl, dirPath, fileName, new FileTransferManager.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file, String identifier) {
                JSONObject param = new JSONObject();
                param.put("type", "success");
                WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
            }

            @Override
            public void onDownloading(long totalBytes, long downloadBytes, String identifier) {
                JSONObject param = new JSONObject();
                param.put("type", "process");
                param.put("process", (int) ((double) 100 * downloadBytes / totalBytes));
                WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
            }

            @Override
            public void onDownloadFailed(Exception e, String identifier) {
                JSONObject param = new JSONObject();
                param.put("type", "failed");
                WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
            }
        });
    }

    /**
     * The "cancel" message is sent right after asking the manager to cancel, without waiting for
     * the task to stop.
     */
    public void cancelDownloadFileWithIdentifier(final String identifier) {
        FileTransferManager.getInstance().canceldownloadTask(identifier);

        JSONObject param = new JSONObject();
        param.put("type", "cancel");
        WebViewSingleton.doRegister2JavaScript("downloadToShareasset-" + identifier, param);
    }

    /**
     * 保存material角色原型到缓存
     * @param jsonInfo
     */
    public void saveMKRoleCache(String jsonInfo) {
        // Expects JSON with "name", "base64" and "type" (an integer). When the cache manager
        // reports completion, the page receives "saveMKRoleCache" with no params.
        JSONObject mkroleJson = JSONObject.fromObject(jsonInfo);
        String roleName = mkroleJson.getString("name");
        String baseString = mkroleJson.getString("base64");
        int roleType = mkroleJson.getInt("type");

        MKRoleCacheManager.getInstance().saveMKRoleCache(roleName, baseString, roleType, new MKRoleCacheManager.OnSaveMKRoleCacheCallback() {
            @Override
            public void saveMKRoleCacheCallback() {
                doRegister2JavaScript("saveMKRoleCache", null);
            }
        });
    }

    public void deleteMKRoleCache(String mkroleCacheName) {
        MKRoleCacheManager.getInstance().deleteMKRoleCache(mkroleCacheName);
    }

    public void updateMKRoleSort(String projectListJson) {
        // The page's JSON array is handed over whole as the new saved role order.
        JSONArray currentMKRoleList = JSONArray.fromObject(projectListJson);
        MKRoleCacheManager.getInstance().saveRoleCacheList(currentMKRoleList);
    }

    public String getShareassetFile(String projectType) {
        return MKRoleCacheManager.getInstance().getShareassetFile(projectType);
    }

    public String getLanguage() {
        return Utils.getAppLanguage();
    }

    /**
     * Shared buffer keyed by path. getFFmpegResourceBase64 fills it for chunked reads by the page,
     * and saveFileToDocument appends incoming chunks to it, so the two must not use the same key
     * at the same time.
     */
    HashMap<String, String> tmpBase64 = new HashMap<>();
    /**
     * Reads a file under the writable root, adds a data-URL header chosen by extension (.wav,
     * .mp3, otherwise mp4), caches the string, and returns how many 10000-character chunks it
     * holds. For example, 25001 characters give 3 chunks; 0 means the file could not be read.
     */
    public int getFFmpegResourceBase64(String pathName) {
        String fullPath = Utils.getWritablePath()+"/"+pathName;
        String result = Utils.fileToBase64(fullPath);
        if (result == null) {
            return 0;
        }

        if (fullPath.endsWith(".wav")) {
            result = "data:audio/x-wav;base64," + result;
        } else if (fullPath.endsWith(".mp3")) {
            result = "data:audio/mp3;base64," + result;
        } else {
            result = "data:video/mp4;base64," + result;
        }

        tmpBase64.put(pathName, result);
        return (int) Math.ceil((double) result.length()/10000);
    }

    /**
     * JSON form of the chunk read, {"pathName":...,"index":n}, because the bridge passes only one
     * string argument.
     */
    public String getFFmpegResourceBase64ByIndex(String jsonString) {
        JSONObject jsonObject = JSONObject.fromObject(jsonString);
        return getFFmpegResourceBase64ByIndex(jsonObject.getString("pathName"), jsonObject.getInt("index"));
    }

    /**
     * Index 0 returns characters 0 to 9999, and so on. The last index returns the remainder and
     * also drops the cached entry. For example, with 25001 characters, index 2 returns the final
     * 5001 characters. Any later request, or an index out of range, returns "", so the last chunk
     * must be fetched last.
     */
    public String getFFmpegResourceBase64ByIndex(String pathName, int index) {
        String ret = "";

        String result = tmpBase64.get(pathName);
        if (result != null && result.length()  >  0) {
            int len = result.length();
            int sliceNum = (int) Math.ceil((double) result.length()/10000);
            if (index < sliceNum && index >= 0) {
                if (index == sliceNum-1) {
                    ret = result.substring(index*10000, len);
                    tmpBase64.remove(pathName);
                } else {
                    ret = result.substring(index*10000, (index+1)*10000);
                }
            }
        }

        return ret;
    }

    /**
     * 删除指定的文档
     * @param pathName
     */
    public void deleteResourceCache(String pathName) {
        // The path is relative to the writable root itself, not to the Pandora directory.
        Utils.deleteFile(Utils.getWritablePath() + "/" + pathName);
    }

    public void saveResourceCacheListSort(String jsonString) {
        // The order file lives inside ffmpegResourceCache, where getResourceCacheList recognises
        // it by name and keeps it out of the listing.
        String listFilePath = Utils.getWritablePath() + "/ffmpegResourceCache/listJson.json";

        File tmpFile = new File(listFilePath);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        File fileP = tmpFile.getParentFile();
        fileP.mkdirs();

        Utils.writeJson2File(jsonString, listFilePath);
    }

    /**
     * 返回ffmpegResourceCache内部的文件列表
     * @return
     */
    public String getResourceCacheList() {
        // Lists the file names in ffmpegResourceCache and applies any saved order. Names present
        // in listJson.json come first, in saved order; files not in it follow in listing order;
        // saved names with no file are left out. For example, files [c, a, b] with saved order
        // ["b", "x", "a"] give ["b", "a", "c"].
        String listPath = Utils.getWritablePath() + "/ffmpegResourceCache";
        File fileP = new File(listPath);
        if (!fileP.exists()) {
            fileP.mkdir();
        }

        JSONArray resultArray = new JSONArray();
        String sortListPath = "";
        List<String> files = Utils.getAllFile(listPath, false);

        for (String fullPath: files) {
            String lastName = fullPath.substring(fullPath.lastIndexOf("/")+1);
            if (lastName != null) {
                if (lastName.equals("listJson.json")) {
                    sortListPath = fullPath;
                } else {
                    resultArray.add(lastName);
                }
            }
        }

        // An empty sortListPath means no order file was found, so the plain listing order is
        // returned.
        if (sortListPath.equals("")) {
            return resultArray.toString();
        } else {
            JSONArray sorList = JSONArray.fromObject(Utils.readJsonFile(sortListPath));
            JSONArray returnArray = new JSONArray();

            for (Object t: sorList) {
                if (resultArray.contains(t)) {
                    returnArray.add(t);
                    resultArray.remove(t);
                }
            }

            for (Object t: resultArray) {
                returnArray.add(String.valueOf(t));
            }

            return returnArray.toString();
        }
    }

    public void stopFFmpegRecordAndTranslateToText(String authCode) {
        // Only stops the recorder, and its return value is discarded.
        AudioRecordTools.getInstance().stopRecord();
    }

    /**
     * In text mode the "base64" value is written as it is, as the file's content. Otherwise each
     * call appends one chunk under the path, and nothing is written until "index" reaches "length"
     * - 1. The joined text then has its newlines and any data-URL header removed and is decoded to
     * the file. For example, with length 3, calls with index 0 and 1 only buffer, and index 2
     * writes. Chunks must arrive in order because they are appended.
     */
    public void saveFileToDocument(String jsonString) {
        JSONObject jsonInfo = JSONObject.fromObject(jsonString);
        String path = jsonInfo.getString("path");

        boolean isText = false;
        if (jsonInfo.get("istext") != null) {
            isText = Boolean.valueOf(jsonInfo.get("istext").toString());
        }

        if (isText) {
            String base64 = jsonInfo.getString("base64");
            String toPath = Utils.formatJSPath(path);
            if (Utils.fileExistsAtPath(toPath)) {
                Utils.deleteFile(toPath);
            }

            String toDirPath = Utils.stringByDeletingLastPathComponent(toPath);

            if (!Utils.fileExistsAtPath(toDirPath)) {
                Utils.createDirectoryAtPath(toDirPath);
            }

            Utils.writeJson2File(base64, toPath);
        } else {
            String tmpInfo = (tmpBase64.get(path) == null) ? "":tmpBase64.get(path);
            tmpBase64.put(path, tmpInfo + jsonInfo.getString("base64"));

            long dataLength = jsonInfo.getLong("length");
            if (jsonInfo.getInt("index") < (dataLength - 1)) {
                return;
            }

            String base64 = tmpBase64.get(path);
            base64 = base64.replaceAll("\n", "");
            tmpBase64.remove(path);

            String toPath = Utils.formatJSPath(path);
            if (Utils.fileExistsAtPath(toPath)) {
                Utils.deleteFile(toPath);
            }

            String toDirPath = Utils.stringByDeletingLastPathComponent(toPath);
            if (!Utils.fileExistsAtPath(toDirPath)) {
                Utils.createDirectoryAtPath(toDirPath);
            }

            // Removes the data-URL header, so "data:image/png;base64,AAAA" leaves "AAAA".
            if (base64.startsWith("data:")) {
                String[] split = base64.split("base64,");
                String headString = split[0]+"base64,";

                base64 = base64.substring(headString.length());
            }

            Utils.base64ToFile(base64, Utils.getNameFromPath(toPath), toDirPath);
        }
    }

    public void deleteFileInDocument(String documentPath) {
        Utils.deleteFile(Utils.formatJSPath(documentPath));
    }

    /**
     * Does nothing when the source is missing. The target is created as a directory when absent,
     * and a dot in the source's last segment decides between copying a file and copying a folder,
     * e.g. ".../a.png" is copied as a file and ".../frames" as a folder.
     */
    public void copyFileInDocument(String jsonString) {
        JSONObject jsonInfo = JSONObject.fromObject(jsonString);

        String from = Utils.formatJSPath(jsonInfo.getString("from"));
        String to = Utils.formatJSPath(jsonInfo.getString("to"));
        if (!Utils.fileExistsAtPath(from)) {
            return;
        }

        if (!Utils.fileExistsAtPath(to)) {
            Utils.createDirectoryAtPath(to);
        }

        String name = from.substring(from.lastIndexOf("/"));
        if (name.indexOf(".") != -1) {
            Utils.copyFile(from, to);
        } else {
            Utils.copyFolder(from, to);
        }
    }

    public String isFileExist(String path) {
        // Returns "true" or "false" as text so doRetJavaFunc hands the page a plain string.
        return Utils.fileExistsAtPath(Utils.formatJSPath(path))?"true":"false";
    }

    /**
     * Expects JSON whose "out" is a page-relative output path; the rest is passed to
     * FFmpegManager. The old output is deleted and its directory created first, so an existing
     * file after the run means this run produced it. The page receives "runFFmpegWithParams" with
     * true or false.
     */
    public void ffmpegRunCmd(String cmdString) {
        JSONObject jsonInfo = JSONObject.fromObject(cmdString);
        final String finalOut = Utils.formatJSPath(jsonInfo.getString("out"));

        if (Utils.fileExistsAtPath(finalOut)) {
            Utils.deleteFile(finalOut);
        }

        String dirPath = finalOut.substring(0, finalOut.lastIndexOf("/"));
        if (!Utils.fileExistsAtPath(dirPath)) {
            File fileP = new File(dirPath);
            fileP.mkdirs();
        }

        FFmpegModel ffmpegModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
            @Override
            public void runCmdProgress(float maxDur, float proDur) {

            }

            @Override
            public void runCmdCompletion(FFmpegModel model, Error error) {
                // Image-sequence outputs are checked through their first frame; for example,
                // "frames/img%d.png" is checked as "img1.png" and "frames/f%2d.png" as "f01.png".
                String tmp = finalOut.replaceAll("%d", "1");
                tmp = tmp.replaceAll("%2d", "01");

                if (error != null || !Utils.fileExistsAtPath(tmp)) {
                    doRegister2JavaScript("runFFmpegWithParams", false);
                } else {
                    doRegister2JavaScript("runFFmpegWithParams", true);
                }
            }
        });

        try {
            FFmpegManager.getInstance().doFFmpegCmdWithModelParams(ffmpegModel, jsonInfo);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to start the command is reported as false at once, since no completion
            // callback will follow.
            doRegister2JavaScript("runFFmpegWithParams", false);
        }
    }

    public String getGifInfo(String path) {
        String jsPath = Utils.formatJSPath(path);

        GifDrawable gifFromFile = null;
        try {
            gifFromFile = new GifDrawable( jsPath );
        } catch (Exception e) {
            e.printStackTrace();
        }

        int frames = gifFromFile.getNumberOfFrames();
        int width = gifFromFile.getIntrinsicWidth();
        int height = gifFromFile.getIntrinsicHeight();

        int duration = gifFromFile.getDuration();
        if (frames == 1) {
            duration = 100;
        }

        // Frames per second is frames divided by duration in seconds; for example, 20 frames over
        // 2000 ms gives 10.0. A single frame is given 100 ms, which also gives 10.0.
        double fps = frames / ((double) duration / 1000);

        JSONObject info = new JSONObject();
        info.put("width", width);
        info.put("height", height);
        info.put("fps", fps);
        info.put("num", frames);

        return info.toString();
    }

    /**
     * Sends progress 0, then on a worker thread writes every resource from "reslist" into
     * ffmpegGenerate, replaces the resource names and the {in}/{out} placeholders in each
     * "cmdstrs" entry, and queues all commands as one FFmpeg model. On completion the output is
     * copied to rdAsset/exportVideoFile.mp4 with a cover PNG and reported under
     * "ffmpegGenerateVideoSuccess", or null is reported after a toast.
     */
    public void generateSimpleVideo(final String paramsJson) {
        containerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject processInfo = new JSONObject();
                processInfo.put("process", (double) 0);
                doRegister2JavaScript("ffmpegGenerateVideoProcess", processInfo);
            }
        });
        new Thread(new Runnable() {
            public void run() {
                MemeLog.d("Thread.currentThread().getName()="+Thread.currentThread().getName());

                final JSONObject info = JSONObject.fromObject(paramsJson);
                JSONArray resList = info.getJSONArray("reslist");

                String savePath = Utils.getWritablePath() + "/ffmpegGenerate/";
                // The whole ffmpegGenerate directory is removed and recreated so files from an
                // earlier run cannot be picked up by name.
                if (Utils.fileExistsAtPath(savePath)) {
                    Utils.deleteFile(savePath);
                }

                if (!Utils.fileExistsAtPath(savePath)) {
                    Utils.createDirectoryAtPath(savePath);
                }

                String absolutePath = Utils.getWritablePath() + "/updates/Pandora/";
                List<HashMap<String, String>> replaceList = new ArrayList<HashMap<String, String>>();
                for (Object obj: resList) {
                    JSONObject object = (JSONObject) obj;

                    final String name = object.getString("name");
                    String base64 = object.getString("base64");
                    String type = object.getString("type");

                    String toPath = savePath + name;
                    if (Utils.fileExistsAtPath(toPath)) {
                        Utils.deleteFile(toPath);
                    }

                    HashMap<String, String> tmpMap = new HashMap<String, String>();
                    tmpMap.put("name", name);
                    tmpMap.put("path", toPath);
                    replaceList.add(tmpMap);

                    // Role resources and values starting with "shareasset/" are paths relative to
                    // the Pandora root and are copied; only image resources copied this way get
                    // their EXIF rotation fixed.
                    if (type.equals("role") || base64.startsWith("shareasset/")) {
                        Utils.copyFile(absolutePath+base64, toPath);

                        if (type.equals("image")) {
                            Utils.fixImageDegree(toPath);
                        }
                    } else if (type.equals("subtitle")) {
                        // Subtitle resources render the "base64" field as text into a bitmap,
                        // using the given size, width, x, y and line spacing, centred.
                        Utils.createTextBitmap(object.getString("base64"), object.getInt("size"), object.getInt("width"), object.getInt("x"), object.getInt("y"), object.getString("linespace"), "center", toPath);
                    } else {
                        // Any other resource is inline base64; a data-URL header before ";base64,"
                        // is removed before decoding.
                        String[] split = base64.split(";base64,");
                        if (split.length == 2) {
                            base64 = split[1];
                        }

                        Utils.base64ToFile(base64, new File(toPath).getName(), toPath.substring(0, toPath.lastIndexOf("/")));
                    }
                }

                String inputPath = Utils.getWritablePath() +"/ffmpegFile_input.mp4";
                if (Utils.fileExistsAtPath(inputPath)) {
                    Utils.deleteFile(inputPath);
                }

                String outPath = Utils.getWritablePath() +"/ffmpegFile_output.mp4";
                if (Utils.fileExistsAtPath(outPath)) {
                    Utils.deleteFile(outPath);
                }

                JSONArray cmdstrsArray = info.getJSONArray("cmdstrs");

                FFmpegModel ffmpegModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                    @Override
                    public void runCmdProgress(float maxDur, float proDur) {
                        containerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject processInfo = new JSONObject();
                                // Progress here is a fraction from 0 to 1 rather than a
                                // percentage; for example, proDur 6 of maxDur 12 sends 0.5.
                                processInfo.put("process", (double) proDur/maxDur);

                                doRegister2JavaScript("ffmpegGenerateVideoProcess", processInfo);
                            }
                        });
                    }

                    @Override
                    public void runCmdCompletion(FFmpegModel model, Error error) {
                        containerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success is judged only by the output file existing, not by the
                                // error argument.
                                if (new File(model.outputPath).exists()) {
                                    MemeLog.d("ffmpeg文件生成成功");
                                    String tmpPath = model.outputPath;
                                    String exportFilePath = Utils.getWritablePath() +"/updates/Pandora/shareasset/rdAsset/exportVideoFile.mp4";
                                    Utils.createDirectoryAtPath(Utils.getWritablePath() +"/updates/Pandora/shareasset/rdAsset/");
                                    Utils.deleteFile(exportFilePath);
                                    Utils.copyFile(tmpPath, exportFilePath);

                                    Bitmap bitmap = Utils.getVideoThumbnail(exportFilePath, 544, 308);

                                    String bitPath = Utils.getWritablePath() +"/updates/Pandora/shareasset/rdAsset/exportVideoFileCover.png";
                                    Utils.deleteFile(bitPath);
                                    Utils.saveBitmap(bitmap, bitPath);

                                    String coverBase64 = "";
                                    if (bitmap != null) {
                                        coverBase64 = "data:image/png;base64,"+Utils.getBitmapFileBase64(bitmap);
                                    }

                                    JSONObject coverInfo = new JSONObject();
                                    coverInfo.put("coverbase64", coverBase64);
                                    coverInfo.put("time", info.getString("time"));

                                    doRegister2JavaScript("ffmpegGenerateVideoSuccess", coverInfo);
                                } else {
                                    MemeLog.d("ffmpeg文件生成失败");

                                    Toast.makeText(containerActivity, "Video generation failed", Toast.LENGTH_LONG).show();
                                    doRegister2JavaScript("ffmpegGenerateVideoSuccess", null);
                                }
                            }
                        });
                    }
                });
                // The model writes into ffmpegGenerate/temp.mp4, and completion copies it to the
                // export path the rest of the code reads.
                ffmpegModel.outputPath = savePath+"temp.mp4";

                for (Object object: cmdstrsArray) {
                    String cmdstr = String.valueOf(object);

                    String finalCmdStr = "";
                    Iterator<HashMap<String, String>> itT = replaceList.iterator();
                    while (itT.hasNext()) {
                        HashMap<String, String>baseObject = itT.next();
                        // replaceAll reads each resource name as a regular expression and each
                        // path as a replacement string.
                        cmdstr = cmdstr.replaceAll(baseObject.get("name"), baseObject.get("path"));
                    }
                    finalCmdStr = cmdstr;

                    finalCmdStr = finalCmdStr.replaceAll("\\{in\\}", inputPath);
                    finalCmdStr = finalCmdStr.replaceAll("\\{out\\}", outPath);

                    MemeLog.d("XXX=>" + finalCmdStr);

                    ffmpegModel.addCmdStr(finalCmdStr);
                    MemeLog.d("XXX=>addCmdSuccess");
                }

                MemeLog.d("XXX=>prepareRunCmd");
                FFmpegManager.getInstance().setBasePath(Utils.getWritablePath());
                // The command count given to the manager equals the number of commands in this
                // model.
                FFmpegManager.getInstance().setFullCmdsNums(ffmpegModel.getCmdsList().size());

                FFmpegManager.getInstance().addModel(ffmpegModel);

                MemeLog.d("XXX=>addModelSuccess");
            }
        }).start();
    }

    /**
     * Replaces the activity's content with the externalpage layout and loads the URL there. The
     * close button blanks that WebView and puts the main WebView back as the content view, so the
     * main page keeps its state.
     */
    public void openExternalUrl(final String url) {
        Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                View wbView = containerActivity.getLayoutInflater().inflate(R.layout.externalpage, null);
                containerActivity.setContentView(wbView);

                final WebView wb = getExternalWebView(containerActivity);
                wb.loadUrl(url);

                ImageButton closeButton = containerActivity.findViewById(R.id.externalclosebtn);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wb.loadUrl("about:blank");

                        containerActivity.setContentView(getInstance().getWebView());
                    }
                });
            }
        });
    }

    /**
     * Unlike the main WebView, this one allows zoom and does not allow file URLs to reach other
     * files or origins, and every link it follows stays inside it.
     */
    static WebView getExternalWebView(Activity activity) {
        WebView wb = activity.findViewById(R.id.externalpagewebview);
        WebSettings webset = wb.getSettings();

        webset.setJavaScriptEnabled(true);
        webset.setLoadWithOverviewMode(true);
        webset.setUseWideViewPort(true);
        webset.setDefaultTextEncodingName("utf-8");
        webset.setLoadsImagesAutomatically(true);
        webset.setSupportZoom(true);
        webset.setBuiltInZoomControls(true);
        webset.setDomStorageEnabled(true);
        webset.setDatabaseEnabled(true);
        webset.setCacheMode(WebSettings.LOAD_CACHE_ONLY);

        webset.setAllowFileAccess(true);
        webset.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webset.setAllowFileAccessFromFileURLs(false);
        webset.setAllowUniversalAccessFromFileURLs(false);
        webset.setMediaPlaybackRequiresUserGesture(false);
        wb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }
        });
        wb.setWebChromeClient(new HFWebChromeClient());

        return wb;
    }

    /**
     * Entry point the page calls through doJavaFunc with no argument once it is ready.
     */
    public void vueMounted() {
       WebViewSingleton.getInstance().setVueMounted(true);
    }

    public String getJSVersion() {
        return VersionManager.JSVersion;
    }

    /**
     * spdString is trimmed and parsed as a float and passed to the GIF generator. A produced GIF
     * is copied to rdAsset/exportGifFile.gif and sent as a data URL under
     * "generateRecordVideoGifSuccess"; "" is sent when no GIF was made.
     */
    public void generateRecordVideoGif(String spdString) {
        float spd = Float.parseFloat(spdString.trim());
        final String documentPath = Utils.getWritablePath();
        String videoPath = documentPath +"/updates/Pandora/shareasset/rdAsset/exportVideoFile.mp4";
        FFmpegManager.getInstance().generatePreviewGif(appContext, Utils.getWritablePath(), videoPath, spd, new FFmpegManager.onGeneratePreviewGifListener() {
            @Override
            public void generateComplete(String gifPath) {
                String base64 = "";

                if (gifPath != null && Utils.fileExistsAtPath(gifPath)) {
                    String exportFilePath = documentPath +"/updates/Pandora/shareasset/rdAsset/exportGifFile.gif";

                    if (Utils.fileExistsAtPath(exportFilePath)) {
                        Utils.deleteFile(exportFilePath);
                    }
                    Utils.copyFile(gifPath, exportFilePath);

                    base64 = "data:image/gif;base64,"+Utils.fileToBase64(exportFilePath);
                }

                final String finalbase64 = base64;
                containerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("key", "generateRecordVideoGifSuccess");
                            jsonObject.put("params", finalbase64);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
                    }
                });
            }
        });
    }

    public String getOpenCVDetectedResult(String actionJson) {
        JSONObject action = JSONObject.fromObject(actionJson);

        // "type" defaults to "all"; "path" is passed as the face photo path and "base64" as the
        // mask image argument.
        String type = "all";
        if (action.get("type") != null) {
            type = action.getString("type");
        }

        String maskImagePath = "";
        String facePhotoCutImagePath = "";

        if (action.get("path") != null) {
            facePhotoCutImagePath = action.getString("path");
        }

        if (action.get("base64") != null) {
            maskImagePath = action.getString("base64");
        }

        JSONObject result = OpencvJni.getInstance().getOpenCVDetectedResult(type, null, facePhotoCutImagePath, maskImagePath);
        return result.toString();
    }

    public void rdDraftUploadSuccess(String id) {
        // Integer.valueOf throws for a non-numeric id, so the page is asked to refresh its drafts
        // only for numeric ids.
        int tmpID = Integer.valueOf(id);

        containerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().getWebView().loadUrl("javascript:window.ocBridge_setRdDraftChange()");
            }
        });
    }

    public void saveRDVideoToAlbum(String withWaterMarkString) {
        // Accepts "true" in any case or "1", after trimming, as a request for the watermark.
        boolean withWaterMark = "true".equalsIgnoreCase(withWaterMarkString.trim()) || "1".equals(withWaterMarkString.trim());
        FFmpegManager.getInstance().setBasePath(Utils.getWritablePath());

        String exportFilePath = Utils.getWritablePath() +"/updates/Pandora/shareasset/rdAsset/exportVideoFile.mp4";
        // Does nothing when no exported video exists.
        if (Utils.fileExistsAtPath(exportFilePath)) {
            if (!withWaterMark) {
                Utils.saveFile2Album(appContext, exportFilePath);
            } else {
                FFmpegModel ffmpegModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                    @Override
                    public void runCmdProgress(float maxDur, float proDur) {

                    }

                    @Override
                    public void runCmdCompletion(FFmpegModel model, Error error) {
                        // When the watermarked file is missing, the unwatermarked export is saved
                        // instead.
                        if (Utils.fileExistsAtPath(Utils.getWritablePath() +"/exportFFFile.mp4")) {
                            Utils.saveFile2Album(appContext, Utils.getWritablePath() +"/exportFFFile.mp4");
                        } else {
                            Utils.saveFile2Album(appContext, exportFilePath);
                        }
                    }
                });

                ffmpegModel.inputPath = exportFilePath;

                String exportFFFilePath = Utils.getWritablePath() +"/exportFFFile.mp4";
                if (Utils.fileExistsAtPath(exportFFFilePath)) {
                    Utils.deleteFile(exportFFFilePath);
                }

                ffmpegModel.outputPath = exportFFFilePath;
                FFmpegManager.getInstance().addVideoWatermark(appContext, ffmpegModel);
            }
        }
    }

    public String getCacheSize() {
        String cacheFolder = Utils.formatJSPath("shareasset/temp");

        long cacheBytes = Utils.getSizeOfDirectory(cacheFolder);
        // Bytes converted to kilobytes; for example, 2048000 bytes gives 2000.0.
        double cacheKB = (double)cacheBytes/1024;
        JSONObject cacheInfo = new JSONObject();
        cacheInfo.put("cache", cacheKB);

        return cacheInfo.toString();
    }

    public void clearCache() {
        // The folder is deleted and recreated empty, then the page is asked to query the size
        // again.
        String cacheFolder = Utils.formatJSPath("shareasset/temp");
        Utils.deleteFile(cacheFolder);
        Utils.createDirectoryAtPath(cacheFolder);

        doRegister2JavaScript("getCacheSizeAgain", new JSONObject());
    }

    public String getDraftBoxInfo() {
        // Returns an empty JSON object as text.
        return "{}";
    }

    public void setLanguage(String language)
    {
    }

    public void saveCartoonDraft(String draftJson) {
        JSONObject actionJson = JSONObject.fromObject(draftJson);

        FFmpegManager.getInstance().saveGenerateVideoDraft(actionJson);
    }

    public void deleteCartoonDraft(String draftId) {
        FFmpegManager.getInstance().deleteGenerateVideoDraft(draftId);
    }

    public void unpackCartoonDraft(String draftId) {
        FFmpegManager.getInstance().unpackGenerateVideoDraft(draftId);
    }

    public JSONArray getCartoonDraftList() {
        // Returned through doRetJavaFunc, where String.valueOf turns the array into its JSON text.
        return FFmpegManager.getInstance().getGenerateVideoDraftList();
    }

    public int checkNotificationPermission() {
        // Returns 1 or 0 so the page receives a numeric string through doRetJavaFunc.
        Boolean result = FireBaseManager.getInstance().checkPermission();
        if (result) {
            return 1;
        } else {
            return 0;
        }
    }

    public void openNotificationPermission() {
        // The grant result arrives in a callback and is posted to the page as
        // "openNotificationPermissionResponse" with a boolean.
        FireBaseManager.getInstance().openNotificationPermission(containerActivity, new FireBaseManager.notificationPermissionCallback() {
            @Override
            public void notificationPermissionCompletionHandler(final Boolean suc) {
                Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("key", "openNotificationPermissionResponse");
                            jsonObject.put("params", suc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
                    }
                });
            }
        });
    }

    public void reCheckNotificationPermission() {
        // Only a mounted page is asked to re-check.
        if (isVueMounted) {
            Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    getInstance().getWebView().loadUrl("javascript:window.ocBridge_reCheckNotificationPermission()");
                }
            });
        }
    }

    public void cancelShareAction() {
        // Sets the flag that the video watermark completion checks, and cancels a recorded share
        // download if there is one.
        getInstance().isStopShareAction = true;

        if (getInstance().shareDownloadTask != null) {
            FileTransferManager.getInstance().canceldownloadTask(getInstance().shareDownloadTask);
            getInstance().shareDownloadTask = null;
        }
    }

    /**
     * Uses checkMemePermission and answers "checkAlbumPermissions"; getAlbumPermissions below uses
     * getMemePermission and answers "getAlbumPermissions", so the page can tell the two replies
     * apart.
     */
    public void checkAlbumPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
            @Override
            public void onPermissionsResult(boolean allGranted) {
                WebViewSingleton.onAlbumPermissionsResponse("checkAlbumPermissions", allGranted);
            }
        }, permissions);
    }

    public void getAlbumPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        MemePermission.getMemePermission(new MemePermission.onMemePermissionsResult() {
            @Override
            public void onPermissionsResult(boolean allGranted) {
                WebViewSingleton.onAlbumPermissionsResponse("getAlbumPermissions", allGranted);
            }
        }, permissions);
    }

    public String getDeviceUUID() {
        return DeviceUuidFactory.getUUID(appContext);
    }

    public void showAlbumPermissionsTips() {
        Utils.showAlbumPermissionsTips();
    }

    public String isSystemDarkStyle() {
        int uiMode = AppImpl.getAppContext().getResources().getConfiguration().uiMode;
        // Masks uiMode down to its night bits, so the result depends only on dark mode and not on
        // other mode flags.
        boolean isDark = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return isDark?"true":"false";
    }

    public void exitApp() {
        // Sends the user to the home screen first, then ends the process with System.exit(0).
        Intent start = new Intent(Intent.ACTION_MAIN);
        start.addCategory(Intent.CATEGORY_HOME);
        containerActivity.startActivity(start);
        System.exit(0);
    }

    /**
     * Does nothing when the source is missing. The old archive is deleted, and the target is split
     * into directory and file name at its last slash; zip errors are only printed.
     */
    public void zipPathToZipFile(String json) {
        JSONObject action = JSONObject.fromObject(json);
        String shortPath = Utils.formatJSPath(action.getString("path"));
        if (!Utils.fileExistsAtPath(shortPath)) {
            return;
        }

        String toFile = Utils.formatJSPath(action.getString("zipfile"));
        Utils.deleteFile(toFile);

        String fileName = toFile.substring(toFile.lastIndexOf("/")+1);
        String dirUrl = toFile.substring(0, toFile.lastIndexOf("/"));

        try {
            ZipUtils.zip(shortPath, dirUrl, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After unzipping, "existfile" names a path expected inside the result. If it exists, the
     * archive is treated as already laid out correctly. If not, the archive is treated as wrapping
     * its contents in one top folder, which is moved up. For example, an archive holding
     * "pack/a.png" unzipped into X with existfile "X/a.png" ends with X/a.png.
     */
    public void unzipFileToPath(String json) {
        JSONObject action = JSONObject.fromObject(json);
        String zipFile = Utils.formatJSPath(action.getString("zipfile"));
        String unzipPath = Utils.formatJSPath(action.getString("path"));

        if (!Utils.fileExistsAtPath(unzipPath)) {
            Utils.createDirectoryAtPath(unzipPath);
        }

        Utils.deleteFile(unzipPath);
        try {
            ZipUtils.unzip(zipFile, unzipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //需要剥离
        if (action.getString("existfile") == null) {
            return;
        }

        if (Utils.fileExistsAtPath(Utils.formatJSPath(action.getString("existfile")))) {
            return;
        }

        String tmpDirPath = Utils.formatJSPath("unzipCache");
        Utils.deleteFile(tmpDirPath);

        // The first entry listed in the unzip folder is taken as that single top-level folder and
        // copied out through unzipCache before the folder is rebuilt.
        List<String> filelist = Utils.getAllFilesAtFolderPath(unzipPath);
        String sourcePath = filelist.get(0);
        Utils.copyFolder(sourcePath, tmpDirPath);

        Utils.deleteFile(unzipPath);
        Utils.copyFolder(tmpDirPath, unzipPath);
        Utils.deleteFile(tmpDirPath);
    }

    /**
     * A missing file reports false. Images ending in jpg, png or jpeg (all-lowercase or
     * all-uppercase) are saved with or without a watermark and report true. Everything else is
     * treated as GIF or video: saved directly, or watermarked by FFmpeg into share.gif or
     * share.mp4 first, and then reported true.
     */
    public void saveFileToPhotoLibrary(String json) {
        JSONObject action = JSONObject.fromObject(json);
        final String filePath = Utils.formatJSPath(action.getString("path"));
        if (!Utils.fileExistsAtPath(filePath)) {
            doRegister2JavaScript("saveFileToPhotoLibraryResult", false);

            return;
        }

        boolean withWatermark = false;
        if (action.has("watermark") && action.getBoolean("watermark")) {
            withWatermark = true;
        }

        if (filePath.endsWith(".jpg") || filePath.endsWith(".png") || filePath.endsWith(".jpeg")
                || filePath.endsWith(".JPG") || filePath.endsWith(".PNG") || filePath.endsWith(".JPEG")) {
            if (withWatermark) {
                Utils.saveImageWithWatermarkToAlbum(appContext, filePath);
            } else {
                Utils.saveFile2Album(appContext, filePath);
            }
            doRegister2JavaScript("saveFileToPhotoLibraryResult", true);
        } else {
            boolean isGif = false;
            if (filePath.endsWith(".gif") || filePath.endsWith(".GIF")) {
                isGif = true;
            }
            final String toFilePath = Utils.getWritablePath() + "/share." + (isGif ? "gif" : "mp4");

            if (Utils.fileExistsAtPath(filePath)) {
                if (!withWatermark) {
                    Utils.saveFile2Album(appContext, filePath);

                    doRegister2JavaScript("saveFileToPhotoLibraryResult", true);
                } else {

                    {
                        FFmpegModel ffmpegModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                            @Override
                            public void runCmdProgress(float maxDur, float proDur) {
                            }

                            @Override
                            public void runCmdCompletion(FFmpegModel fmodel, Error error) {
                                // When FFmpeg left no output, the original is copied to the share
                                // path so an album copy is still saved.
                                if (!Utils.fileExistsAtPath(toFilePath)) {
                                    Utils.copyFolder(filePath, toFilePath);
                                }

                                Utils.saveFile2Album(AppImpl.getAppContext(), toFilePath);
                                doRegister2JavaScript("saveFileToPhotoLibraryResult", true);
                            }
                        });
                        ffmpegModel.inputPath = filePath;
                        ffmpegModel.outputPath = toFilePath;

                        FFmpegManager.getInstance().addVideoWatermark(appContext, ffmpegModel);
                    }
                }
            }
        }
    }

    //faceSwap
    public void  faceSwap(String json) {
        // Expects JSON with "path", "template" and "rect"; the work runs on a new thread, and
        // nothing is reported from this method.
        JSONObject action = JSONObject.fromObject(json);

        final String path = Utils.formatJSPath(action.getString("path"));
        final JSONObject template = (JSONObject) action.get("template");
        final JSONObject rect = (JSONObject) action.get("rect");

        new Thread(new Runnable() {
            public void run() {
                DLibJni.getInstance().faceSwapingwithTemplateInfo(path, template, rect);
            }
        }).start();
    }

    public void  headSwap(String json) {
        // Same input and threading as faceSwap, calling the head variant.
        JSONObject action = JSONObject.fromObject(json);

        final String path = Utils.formatJSPath(action.getString("path"));
        final JSONObject template = (JSONObject) action.get("template");
        final JSONObject rect = (JSONObject) action.get("rect");

        new Thread(new Runnable() {
            public void run() {
                DLibJni.getInstance().headSwapingwithTemplateInfo(path, template, rect);
            }
        }).start();
    }

    public void getImageHead(String json) {
        JSONObject action = JSONObject.fromObject(json);

        // The bitmap is decoded on the calling thread before the worker starts, and "removebg" is
        // passed through as a Boolean.
        String orPath = action.getString("path");
        Boolean isRemove = action.getBoolean("removebg");

        String orFullPath = Utils.formatJSPath(orPath);
        final Bitmap input = Utils.getBitmapFromPath(orFullPath);
        new Thread(new Runnable() {
            public void run() {
                DLibJni.getInstance().getImageHead(input, isRemove);
            }
        }).start();
    }

    public void showGoogleSearch(String json) {
        // Reads "keyword" and "engine" and hands them to the activity's search view on the main
        // thread.
        JSONObject action = JSONObject.fromObject(json);
        final String keyword = action.getString("keyword");
        final String engine = action.getString("engine");

        Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                containerActivity.showSearchView(keyword, engine);
            }
        });
    }

    /**
     * Returns the entry names only, not full paths, in the order File.list gives them.
     */
    public String getFileList(String path) {
        String fPath = Utils.formatJSPath(path);

        String[] str = new File(fPath).list();

        JSONArray result = new JSONArray();
        for (String s: str) {
            result.add(s);
        }

        return result.toString();
    }

    public void createEmptyImage(String json) {
        JSONObject action = JSONObject.fromObject(json);

        int width = action.getInt("width");
        int height = action.getInt("height");
        String saveUrl = Utils.formatJSPath(action.getString("path"));

        // A new ARGB_8888 bitmap has all pixels transparent, so the saved image is an empty
        // transparent canvas of the given size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Utils.saveBitmapImage(bitmap, AppImpl.getAppContext(), saveUrl);
    }

    public String detectFaceWithImage(String imagePath) {
        String fPath = Utils.formatJSPath(imagePath);
        Bitmap imageBitmap = Utils.getBitmapFromPath(fPath);

        // Returns "true" as soon as the detector finds any face rectangle.
        HashMap<String, org.opencv.core.Rect> result = OpencvJni.getInstance().getDetectedRect("face", imageBitmap, "", null);

        if (!result.isEmpty()) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * Stores the size limit and tip, then acts on "type": 4 opens the video picker, 3 the image
     * picker, 2 video capture, 1 photo capture to camera_image_temp.png, and 0 the image picker
     * without setting needMediaType. Any other type only updates the limit. Album picks and
     * captures come back through onActivityResult.
     */
    public void getMediaFromNative(String jsonString) {
        JSONObject action = JSONObject.fromObject(jsonString);
        int type = action.getInt("type");

        long limit = action.getLong("limit");
        String tips = action.getString("tips");

        getInstance().limitSize = limit;
        getInstance().limitTips = tips;

        String[] permissions;

        switch (type) {
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later, the video picker adds READ_MEDIA_VIDEO to the storage
                    // permissions, and the image picker below adds READ_MEDIA_IMAGES.
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_VIDEO};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
                    @Override
                    public void onPermissionsResult(boolean allGranted) {
                        if (allGranted) {
                            needMediaType = "video";
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("video/*");
                            containerActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ALBUM);
                        }
                    }
                }, permissions);
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
                    @Override
                    public void onPermissionsResult(boolean allGranted) {
                        if (allGranted) {

                            needMediaType = "image";
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            containerActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ALBUM);
                        }
                    }
                }, permissions);
                break;
            case 2:
                MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
                    @Override
                    public void onPermissionsResult(boolean allGranted) {
                        if (allGranted) {
                            needMediaType = "video";

                            String tmpPath = Utils.getWritablePath() + "/camera_video_temp.mp4";

                            File vFile = new File(tmpPath);
                            Uri outPutUri = FileProvider.getUriForFile(AppImpl.getAppContext(), "com.lorvefen.tmeme.fileProvider", vFile);
                            // No EXTRA_OUTPUT is attached to this video-capture intent, so the
                            // result URI or extras come back in the result intent and
                            // onActivityResult reads them from there.
                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                            containerActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_CAMERA);
                        }
                    }
                }, MemePermission.getPermissionsForKey(MemePermission.CAMERA_PERMISSION));

                break;
            case 1:
                MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
                    @Override
                    public void onPermissionsResult(boolean allGranted) {
                        if (allGranted) {
                            needMediaType = "image";


                            String tmpPath = Utils.getWritablePath() + "/camera_image_temp.png";
                            File hFile = new File(tmpPath);
                            Uri outPutUri = FileProvider.getUriForFile(AppImpl.getAppContext(), "com.lorvefen.tmeme.fileProvider", hFile);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // With EXTRA_OUTPUT set, the full-size photo is written to
                            // camera_image_temp.png. Camera apps often return no intent data in
                            // that case, which is the data == null branch in onActivityResult.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);

                            containerActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_CAMERA);
                        }
                    }
                }, MemePermission.getPermissionsForKey(MemePermission.CAMERA_PERMISSION));
                break;
            case 0:
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                    } else {
                        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    }
                    MemePermission.checkMemePermission(new MemePermission.onMemePermissionsResult() {
                        @Override
                        public void onPermissionsResult(boolean allGranted) {
                            if (allGranted) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                containerActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ALBUM);
                            }
                        }
                    }, permissions);
                }
                break;
        }    
    }

    public void renderImageWithTiSDK(String json) {
        JSONObject action = JSONObject.fromObject(json);
        TiSDKMeMeManager.getInstance().renderImageWithBeautyParams(action);
    }

    public void appsFlyerLoggingEvents(String param) {
        // Every field of the page's JSON becomes an event value except "eventName", which is
        // removed after being read as the event name. On API 24 and later it is removed only if
        // the stored value equals that name.
        JSONObject params = JSONObject.fromObject(param);

        String eventName = params.getString("eventName");
        Map<String, Object> eventValues = new HashMap<>();

        Utils.JSONObjectToHashMap(params, eventValues);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            eventValues.remove("eventName", eventName);
        } else {
            eventValues.remove("eventName");
        }

        AppsFlyerLib.getInstance().logEvent(appContext, eventName, eventValues);
    }

    public void showAppCommentReview() {
        GoogleUtils.showInAppReview();
    }

    public int getActivationType() {
        // Returns the install type stored statically on AppImpl.
        return AppImpl.appsFlyerInstallType;
    }

    /**
     * Expects JSON with "image" and "mask". On success the result is saved as
     * shareasset/temp/result_<ms>.png and its relative path is sent as "magicEraserResult"; on
     * failure the same key carries "".
     */
    public void magicEraser(String json) {
        JSONObject action = JSONObject.fromObject(json);

        String sourcePath = action.getString("image");
        String maskPath = action.getString("mask");
       OkHttpUtils.magicEraser(sourcePath, maskPath, new OkHttpUtils.onMagicEraserCallback() {
           @Override
           public void onSuccess(Bitmap bitmap) {
               String pPath = "shareasset/temp/result_"+String.valueOf(System.currentTimeMillis())+".png";
               Utils.saveBitmap(bitmap, Utils.formatJSPath(pPath));

               Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
               mMainThreadHandler.post(new Runnable() {
                   @Override
                   public void run() {
                       JSONObject jsonObject = new JSONObject();
                       try {
                           jsonObject.put("key", "magicEraserResult");
                           jsonObject.put("params", pPath);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }

                       getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
                   }
               });
           }

           @Override
           public void onFailed() {
               Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
               mMainThreadHandler.post(new Runnable() {
                   @Override
                   public void run() {
                       JSONObject jsonObject = new JSONObject();
                       try {
                           jsonObject.put("key", "magicEraserResult");
                           jsonObject.put("params", "");
                       } catch (Exception e) {
                           e.printStackTrace();
                       }

                       getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
                   }
               });
           }
       });
    }

    public void setWebviewHeightChangeByKeyboard(String val) {
        // Boolean.valueOf gives true only for "true" in any letter case; every other string,
        // including null, gives false.
        AndroidBug5497Workaround.webviewHeightNeedChangeByKeyboard = Boolean.valueOf(val);
    }

    public void openUrlInSafari(String url) {
        // Fires a plain ACTION_VIEW intent for the URI, so the system chooses the app that opens
        // it.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        containerActivity.startActivity(intent);
    }

    // 转义后放入JS单引号字符串
    private static String escapeJsString(String value) {
        // Escapes the backslash first so the escapes added afterwards are not doubled. For
        // example, a'b\ becomes a\'b\\, and a newline becomes the two characters \n. Null stays
        // null, which String.format prints as "null".
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Expects JSON with "filePath" (page-relative), "serverUrl" and "userToken", and also passes
     * the whole object to the manager. Progress and the result reach the page through
     * ocBridge_uploadSuccess, ocBridge_syncUploadProgress and ocBridge_uploadFailed, each keyed by
     * the task id.
     */
    public String uploadFileWithInfo(final String infoString) {
        final JSONObject info = JSONObject.fromObject(infoString);
        MemeLog.d("AAA-upload=>" + info.getString("filePath"));

        String filePath = info.getString("filePath");
        String serverUrl = info.getString("serverUrl");
        String userToken = info.getString("userToken");

        filePath = Utils.formatJSPath(filePath);
        File file = new File(filePath);

        return FileTransferManager.getInstance().uploadFile(file, serverUrl, userToken, info, new FileTransferManager.OnUploadListener() {
                @Override
                public void onUploadSuccess(final String taskid, final String result) {
                    containerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The server response is escaped so that quotes or newlines in it
                            // cannot end the single-quoted JavaScript string early.
                            String jsVal = String.format("javascript:window.ocBridge_uploadSuccess('%s','%s')", taskid, escapeJsString(result));
                            instance.getWebView().loadUrl(jsVal);
                        }
                    });
                }

                @Override
                public void onUploading(final String taskid, final double progress) {
                    containerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // %f prints six decimals, so a progress of 0.5 is sent as 0.500000.
                            String jsVal = String.format("javascript:window.ocBridge_syncUploadProgress('%s',%f)", taskid, progress);
                            instance.getWebView().loadUrl(jsVal);
                        }
                    });
                }

                @Override
                public void onUploadFailed(final String taskid, String error) {
                    containerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String jsVal = String.format("javascript:window.ocBridge_uploadFailed('%s','%s')", taskid, escapeJsString(error));
                            instance.getWebView().loadUrl(jsVal);
                        }
                    });
                }
            });
    }

    /**
     * Expects {"eventName":..., "eventParams":[{"paramsKey":..., "paramsValue":...}]}. An object
     * value becomes a nested Bundle of strings, an array of objects becomes an ArrayList of such
     * Bundles, and anything else becomes a string. Any parsing failure is only printed and no
     * event is logged.
     */
    public void firebaseLogEvent(String infoJson) {
        try {
            JSONObject info = JSONObject.fromObject(infoJson);

            String eventName = info.getString("eventName");
            if (eventName == null) {
                eventName = "invalid_event";
            }

            JSONArray eventParams = info.getJSONArray("eventParams");
            if (eventParams == null) {
                eventParams = new JSONArray();
            }

            Bundle bundle = new Bundle();
            for (Object param : eventParams) {
                Object paramsValue = ((JSONObject) param).get("paramsValue");

                if (paramsValue instanceof Map) {
                    Bundle paramBundle = new Bundle();
                    JSONObject paramObject = (JSONObject) paramsValue;

                    for (Object key : paramObject.keySet()) {
                        paramBundle.putString((String) key, paramObject.getString((String) key));
                    }

                    bundle.putBundle(((JSONObject) param).getString("paramsKey"), paramBundle);
                } else if (paramsValue instanceof List) {
                    ArrayList<Bundle> bundles = new ArrayList<>();

                    for (Object item : (JSONArray) paramsValue) {
                        Bundle paramBundle = new Bundle();
                        JSONObject paramObject = (JSONObject) item;

                        for (Object key : paramObject.keySet()) {
                            paramBundle.putString((String) key, paramObject.getString((String) key));
                        }

                        bundles.add(paramBundle);
                    }
                    bundle.putParcelableArrayList(((JSONObject) param).getString("paramsKey"), bundles);
                } else {
                    bundle.putString(((JSONObject) param).getString("paramsKey"), paramsValue.toString());
                }
            }

            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics =  FirebaseAnalytics.getInstance(AppImpl.getAppContext());
            }

            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Watches layout changes on the decor view and treats the keyboard as shown when the visible
     * height falls below 80% of the decor height. For example, a decor height of 2340 with a
     * visible frame from 80 to 1480 gives 1400/2340 ≈ 0.60, so the keyboard counts as shown, and
     * its height is 2340 − 1400 − 80 = 860 px. The page is told only when the shown or hidden
     * state changes.
     */
    public void addOnSoftKeyBoardVisibleListener() {
        final View decorView = containerActivity.getWindow().getDecorView();
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.bottom - rect.top;

                int height = decorView.getHeight();

                double ratio = (double)displayHeight/height;

                boolean visible = (ratio < 0.8);
                int statusBarHeight = 0;
                try {
                    Rect rect1 = new Rect();
                    containerActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect1);
                    // The status bar height is taken as the top of the same visible frame and
                    // subtracted, so only the keyboard's share of the lost height is reported.
                    statusBarHeight = rect1.top;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (visible) {
                    keyboardHeight = height-displayHeight;
                    keyboardHeight = keyboardHeight - statusBarHeight;
                } else {
                    keyboardHeight = 0;
                }

                // keyboardHeight is refreshed on every layout, but the page is notified only on a
                // change of state, so height changes while the keyboard stays open are not
                // re-sent.
                if (visible == isVisibleForLast) {
                    return;
                }

                Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (visible) {
                            webView.loadUrl(String.format("javascript:window.ocBridge_setKeyboardExist('%d')", 1));
                            // The height is converted from px to dip before sending, the unit the
                            // page uses for layout.
                            webView.loadUrl(String.format("javascript:window.ocBridge_updateKeyboardHeight('%d')", Utils.px2dip(appContext, keyboardHeight)));
                        } else {
                            webView.loadUrl(String.format("javascript:window.ocBridge_setKeyboardExist('%d')", 0));
                            webView.loadUrl(String.format("javascript:window.ocBridge_updateKeyboardHeight('%d')", 0));
                        }
                    }
                });
                isVisibleForLast = visible;
            }
        };

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Last state sent to the page. It starts false, so the first layout with the keyboard shown is
     * reported and an initial hidden state is not.
     */
    boolean isVisibleForLast = false;
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

    /**
     * Returns a JSON array naming the channels whose interstitial is ready, in the fixed order
     * vungle, chartboost, unity; for example, ["chartboost"] when only that one is ready.
     */
    public String getAdsAvaliable() {
        JSONArray jsonArray = new JSONArray();

        if (VungleAdsManager.getInterstitialAdAvaliable()) {
            jsonArray.add("vungle");
        }

        if (ChartboostAdsManager.getInterstitialAdAvaliable()) {
            jsonArray.add("chartboost");
        }

        if (UnityAdsManager.getInterstitialAdAvaliable()) {
            jsonArray.add("unity");
        }

        return jsonArray.toString();
    }

    public void playAds(String type) {
        // Names other than the three channel strings are ignored.
        if (type.equals("vungle")) {
            VungleAdsManager.playVungleAd();
        } else if (type.equals("chartboost")) {
            ChartboostAdsManager.playInterstitialAd();
        } else if (type.equals("unity")) {
            UnityAdsManager.playInterstitialAd();
        }
    }

    public void updateAdsAvailable(final String channel) {
        // Notifies only a mounted page, inserting the channel name in single quotes.
        if (isVueMounted) {
            Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    String js = String.format("javascript:window.ocBridge_updateAvailableAds('%s')", channel);
                    webView.loadUrl(js);
                }
            });
        }
    }

    /**
     * "mediaType" defaults to "image" and "maxsec" to 0. The ids arrive in a callback and are sent
     * as "getLeastMediaResult" with the array turned into a JSON string, so the page must parse
     * params.
     */
    public void getLeastMediaWithType(String params) {
        JSONObject action = JSONObject.fromObject(params);
        String mediaType;
        if (action.get("mediaType") != null) {
            mediaType = action.getString("mediaType");
        } else {
            mediaType = "image";
        }

        int maxSec = 0;
        if (action.get("maxsec") != null) {
            maxSec = action.getInt("maxsec");
        }

        EasyPhotosManager.getLeastMediaWithType(mediaType, maxSec, new EasyPhotosManager.EasyPhotoManagerCallback() {
            @Override
            public void getLeastMediaSuccess(JSONArray ids) {
                Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("key", "getLeastMediaResult");
                            jsonObject.put("params", ids.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
                    }
                });
            }
        });
    }

    /**
     * "maxnum" (default 1) is written to the static Setting.selCount before the gallery opens, so
     * it applies to this gallery session. "defaultIdfs" preselects items and defaults to an empty
     * array. The selection is sent as "openGallrtyResult" with the array as a JSON string.
     */
    public void openGallrty(String params) {
        JSONObject action = JSONObject.fromObject(params);
        String mediaType = action.getString("mediaType");

        int selectCount = 1;
        if (action.get("maxnum") != null) {
            selectCount = action.getInt("maxnum");
        }

        int maxSec = 0;
        if (action.get("maxsec") != null) {
            maxSec = action.getInt("maxsec");
        }

        JSONArray defaultIds = null;
        if (action.get("defaultIdfs") != null) {
            defaultIds = action.getJSONArray("defaultIdfs");
        }

        if (defaultIds == null) {
            defaultIds = new JSONArray();
        }

        Setting.selCount = selectCount;
        EasyPhotosManager.openEasyGallery(mediaType, defaultIds, maxSec, new EasyPhotosManager.EasyPhotoManagerSelectCallback() {
            @Override
            public void selectMediaSuccess(final JSONArray result) {
                MemeLog.d("xxxxxxxxxx"+result.toString());
                Handler mMainThreadHandler =  new android.os.Handler(Looper.getMainLooper());
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("key", "openGallrtyResult");
                            jsonObject.put("params", result.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction("+jsonObject+")");
                    }
                });
            }
        });
    }

    public String getDebug() {
        // Always returns "false".
        return "false";
    }
}
