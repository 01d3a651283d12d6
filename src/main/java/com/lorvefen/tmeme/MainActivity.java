/*
 * Makes the shared WebView fill this activity's screen and connects it to native services.
 * onCreate registers the activity with WebViewSingleton and EventBus, attaches the WebView through
 * initWebView, and starts the login, billing, recording and notification-permission setup.
 * onResume puts the WebView back if another parent has taken it. Native results (Google and
 * Facebook sign-in, album, file chooser, camera, photo picker) come back through onActivityResult
 * or the login response methods. They reach the page either through WebViewSingleton or as
 * javascript: calls to window.ocBridge_* functions. showSearchView can lay a search overlay on
 * top, and removeSearchView takes it away.
 */
package com.lorvefen.tmeme;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.game.hytc.anyeventbus.AnyEventBus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvefen.tmeme.firebase.FireBaseManager;
import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.AudioRecordTools;
import com.lorvefen.tmeme.utils.EasyPhotosManager;
import com.lorvefen.tmeme.utils.MemePermission;
import com.lorvefen.tmeme.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set by the first Back press in exit() and cleared by mHandler two seconds later. A second
     * press while it is true leaves the app.
     */
    boolean isExit = false;

    /**
     * Holds the parent the shared WebView has after initWebView: this activity's content when
     * initWebView attached it. onResume compares the WebView's current parent with it to decide
     * whether to reattach, and onDestroy takes the WebView out of it.
     */
    private ViewGroup webViewParent = null; //WebView的父视图，进入前台时需要重新添加webview

    /**
     * Holds the params of the last "syncRD_draft_id" event and stays empty until that event
     * arrives.
     */
    private String mDraftId = "";
    /**
     * Holds the overlay inflated by showSearchView. removeSearchView sets it back to null only if
     * the overlay was attached.
     */
    private View searchView = null;

    /**
     * onPause sets this to false and the end of onResume sets it to true again.
     */
    private boolean isInFront = true; // 是否在前台



    /**
     * Callback shape that receives a Context, a request code and the result Intent. The activity's
     * own onActivityResult dispatches by request code instead.
     */
    public interface ActivityResultHandler {
        void onActivityResult(Context context, int requestCode, Intent intent);
    }

    /**
     * Takes the WebView from WebViewSingleton, makes it visible and records its parent. Only a
     * WebView with no parent becomes the content view, because a View can have one parent and
     * setContentView throws for a view that is still attached elsewhere.
     */
    public void initWebView(){
        WebView webView = WebViewSingleton.getInstance().getWebView();
        webView.setVisibility(View.VISIBLE);
        webViewParent = (ViewGroup)webView.getParent();
        if (webViewParent == null){
            setContentView(webView);
            webViewParent = (ViewGroup)webView.getParent();
        }
    }

    // AnyEventBus事件
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(AnyEventBus event) {
        // Events are told apart by key string. With ThreadMode.POSTING this method runs on
        // whichever thread posted the event.
        if (event.getKey().equals("syncRD_draft_id")) {
            mDraftId = event.getParams();
        } else if (event.getKey().equals("RD_draft_change")) {
            // WebView calls must happen on the UI thread, so the page notification is posted to
            // the main looper instead of running on the posting thread.
            Handler noticeJSThread = new Handler(Looper.getMainLooper());
            noticeJSThread.post(new Runnable() {
                @Override
                public void run() {
                    WebView webView = WebViewSingleton.getInstance().getWebView();
                    // The page must define window.ocBridge_setRdDraftChange, which is called with
                    // no arguments.
                    String bridgeScript = "javascript:window.ocBridge_setRdDraftChange()";
                    webView.loadUrl(bridgeScript);
                }
            });
        }
    }
	
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an instance of this activity already exists. This
        // new one finishes at once and skips all setup below, so the running instance keeps the
        // WebView.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Keeps the screen on and lays content out behind the status and navigation bars, which
        // the next two lines make transparent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.TRANSPARENT); //设置透明导航栏
        getWindow().setStatusBarColor(Color.TRANSPARENT);//设置透明状态栏
        // The singleton is given this activity as its container before the WebView is attached and
        // the keyboard listener is added.
        WebViewSingleton.getInstance().setWebViewContainerActivity(this);
        EventBus.getDefault().register(this); // 添加AnyEventBus
        initWebView(); // 进行webview的初始化
        // 增加进行软键盘顶起webview
        WebViewSingleton.getInstance().addKeyBoardListener();
        getPayloadsData();

        // 注册权限
        MemePermission.setActivity(this);

        //初始化Google 登陆
        GoogleUtils.initGooglePlayLogin(this);
        // 初始化Google内部支付
        GoogleInAppBillingManager.getInstance().setBaseActivity(this);
        // Purchases are queried here and again in every onResume, so the query also runs each time
        // the app returns to the foreground.
        GoogleInAppBillingManager.getInstance().queryPurchases();
        //初始化 Facebook 登陆
        FacebookUtils.initFacebookLogin(this);
        // 初始化录制方法
        AudioRecordTools.getInstance().init();

        // 检测支持google服务 
        Utils.checkGoogleServices(false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AndroidBug5497Workaround.assistActivity(this);

        // The callback only logs whether notification permission was granted.
        FireBaseManager.getInstance().askNotificationPermission33(this, new FireBaseManager.notificationPermissionCallback() {
            @Override
            public void notificationPermissionCompletionHandler(Boolean isallowed) {
                MemeLog.d("XXXXXXXXXXX====="+isallowed);
            }
        },false);



    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getPayloadsData();
    }

    @Override
    public void finish() {
        super.finish();
    }

    //结束时的回调
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The shared WebView leaves this activity's content, so a recreated MainActivity can
        // attach it.
        if (webViewParent != null) {
            webViewParent.removeView(WebViewSingleton.getInstance().getWebView());
        }
        // Dismisses a dialog held in mDialog so its window does not outlive the activity, then
        // drops the reference.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        Log.e(TAG, "onDestroy: " + this);
    }

    /**
     * Any message it receives resets isExit. exit() sends one 2000 ms after the first Back press,
     * which closes the double-press window. It has no explicit Looper, so it binds to the thread
     * that creates the activity.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and never reaches the default finish(); exit() decides the
        // outcome.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first press shows a toast and schedules the reset. A second press within 2000 ms opens
     * the home screen and kills the process with System.exit(0), so no later lifecycle callback
     * runs. For example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s just show
     * the toast again.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), R.string.exit_program, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches are tried in order: 10000 goes to Google sign-in, then Facebook's codes, then
        // the WebView's album, file-chooser and camera codes, then the photo picker. Any other
        // code is ignored, and an IOException from the Google branch is only printed.
        if (requestCode == GoogleUtils.RC_SIGN_IN) {
            MemeLog.d("onActivityResult----------" + requestCode);
            try {
                GoogleUtils.onActivityResult(requestCode, resultCode, data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(FacebookUtils.checkFBRequestCode(requestCode)){
            FacebookUtils.onActivityResult(requestCode,resultCode,data);
        } else if (requestCode == REQUEST_CODE_ALBUM || requestCode == FILE_CHOOSER_RESULT_CODE || requestCode == REQUEST_CODE_CAMERA) {
            WebViewSingleton.getInstance().onActivityResult(requestCode, resultCode, data);

        }else if(requestCode == EASYPHOTOS_CODE){
            // 选择图片之后会被调任的方法
            EasyPhotosManager.easyPhotosActivityResult(requestCode, resultCode, data);

        }

    }

    /**
     * Runs on every return to the foreground, including right after onCreate.
     */
    protected  void onResume() {
        super.onResume();
        // clear outside share cch
        Utils.clearShareCache();

        // 检测当前的webview
        WebView webView = WebViewSingleton.getInstance().getWebView();
        // If the shared WebView now sits under a parent other than the one recorded in
        // initWebView, it is removed from that parent first, since setContentView throws for an
        // attached view. It is then made this activity's content again.
        ViewGroup mParent = (ViewGroup) webView.getParent();
        if ((webViewParent != null) && !webViewParent.equals(mParent)){
            if (mParent != null) {
                mParent.removeView(webView);
            }
            //如果当前不是之前的视图则重新添加
            setContentView(webView);
            webView.setVisibility(View.VISIBLE);
        }

        // 检测支持google服务 
        Utils.checkGoogleServices(false);

        WebViewSingleton.getInstance().exitFullScreen();

        GoogleInAppBillingManager.getInstance().queryPurchases();

        //当前在前台
        if (!isInFront) {
            //测试代码
            Log.d(TAG, "payload keys: " + "keyxxxxx");
        }
        isInFront = true;

        WebViewSingleton.getInstance().reCheckNotificationPermission();
    }


    @Override
    protected  void onPause() {
        super.onPause();
        //记录在后台
        isInFront = false;
    }

    private Dialog mDialog;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * These codes are routed in onActivityResult: the first three to WebViewSingleton and
     * EASYPHOTOS_CODE to EasyPhotosManager. They must differ from one another, from 10000 and from
     * Facebook's codes, because the first matching branch wins.
     */
    public static final int REQUEST_CODE_ALBUM = 520;
    public static final int FILE_CHOOSER_RESULT_CODE = 521;
    public static final int REQUEST_CODE_CAMERA = 530;
    public static final int EASYPHOTOS_CODE = 9129;
    /**
     * 根据条件处理当前需要的回调
     */
    void googleLoginResponse(String status, String uid, String token, String name, String profile_image){
        // Builds a flat map with the keys status, uid, token, name and image. On the UI thread it
        // turns the map into JSON and splices it unquoted into the script, so
        // window.ocBridge_googleSignInResponse receives an object literal rather than a string.
        // runOnUiThread lets this method be called from any thread.
        Map<String, String> sendData = new HashMap<String, String>();
        sendData.put("status", status);
        sendData.put("uid", uid);
        sendData.put("token", token);
        sendData.put("name", name);
        sendData.put("image", profile_image);
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                net.sf.json.JSONObject jsonObjectData = net.sf.json.JSONObject.fromObject(sendData);
                String sendMsg = jsonObjectData.toString();
                MemeLog.d(sendMsg);
                final WebView webView = WebViewSingleton.getInstance().getWebView();
                String bridgeScript = "javascript:window.ocBridge_googleSignInResponse(" + sendMsg + ")";
                webView.loadUrl(bridgeScript);

            }
        });
    }

    /**
     * 根据条件处理当前需要的回调
     */
    void facebookLoginResponse(String status, String uid, String token, String name, String profile_image){
        // Uses the same five keys and the same UI-thread hand-off as googleLoginResponse, but
        // targets window.ocBridge_facebookSignInResponse.
        Map<String, String> sendData = new HashMap<String, String>();
        sendData.put("status", status);
        sendData.put("uid", uid);
        sendData.put("token", token);
        sendData.put("name", name);
        sendData.put("image", profile_image);
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                net.sf.json.JSONObject jsonObjectData = net.sf.json.JSONObject.fromObject(sendData);
                String sendMsg = jsonObjectData.toString();
                MemeLog.d(sendMsg);
                final WebView webView = WebViewSingleton.getInstance().getWebView();
                String bridgeScript = "javascript:window.ocBridge_facebookSignInResponse(" + sendMsg + ")";
                webView.loadUrl(bridgeScript);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to MemePermission, which received this activity in onCreate.
        MemePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Inflates the search overlay and connects GoogleSearchView to its WebView, loading image and
     * mask. It then adds the overlay centred on top of the main content with addContentView,
     * leaving the shared WebView underneath. addContentView comes last, so any exception before it
     * is printed and no overlay is shown.
     */
    public void showSearchView(String searchword, String engine) {
        try {
            GoogleSearchView.setmainContext(this);
            searchView = View.inflate(this, R.layout.googlesearchview, null);
            GoogleSearchView.setSearchView(searchView.findViewById(R.id.googleSearchWebView));
            GoogleSearchView.configSearchView(this);
            //需要去填充inputTexView的内容
            EditText inputTextView = searchView.findViewById(R.id.editTextTextPersonName);
            // searchword must not be null. An empty string shows the engine's placeholder as a
            // hint instead of text.
            if (!searchword.equals("")) {
                inputTextView.setText(searchword);
            } else {
                //设置默认的placeholder
                inputTextView.setHint(GoogleSearchView.getPlaceHolder(engine));
            }

            //按钮添加事件
            inputTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's Search action starts a search. Returning false for other
                    // actions leaves them to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchAction(inputTextView, engine);
                        return true;
                    }
                    return false;
                }
            });

            Button searchButton = searchView.findViewById(R.id.search_button);
            ImageButton closeSearchViewButton = searchView.findViewById(R.id.closeSearchViewButton);
            ImageView searchLoadingImageView = searchView.findViewById(R.id.searchLoadingImageView);
            ImageView searchloadingmask = searchView.findViewById(R.id.searchloadingmask);
            GoogleSearchView.setGrayView(searchloadingmask);
            GoogleSearchView.setAnimImageView(searchLoadingImageView);
            //设置点击搜索按钮的方法
            if (searchButton != null) {
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchAction(inputTextView, engine);
                        MemeLog.d("============>click");
                    }
                });
            }

            if (closeSearchViewButton != null) {
                // The close button clears GoogleSearchView and detaches the overlay but leaves the
                // searchView field set, unlike removeSearchView.
                closeSearchViewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //清理 资源
                        GoogleSearchView.clear();
                        ((ViewGroup) searchView.getParent()).removeView(searchView);
                    }
                });
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            //加入到显示区域
            this.addContentView(searchView, params);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard first, then returns if the text is empty. Otherwise it writes the keyword
     * and engine into GoogleSearchView's static fields before calling loadRequest.
     */
    public void searchAction(TextView inputTextView, String engine){
        hideKeyBoard();
        String caption = inputTextView.getText().toString();
        if (caption == null || caption.equals("")) {
            return;
        }
        //加载页面
        GoogleSearchView.searchKeyword = caption;
        GoogleSearchView.engine = engine;
        GoogleSearchView.loadRequest();
    }

    /**
     * Hides the soft keyboard for the focused view, and does nothing if no view has focus or the
     * focused view has no window token. With HIDE_NOT_ALWAYS, a keyboard shown with SHOW_FORCED
     * stays open.
     */
    public void hideKeyBoard() {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && getCurrentFocus() != null) {
            //拿到view的token 不为空
            if (getCurrentFocus().getWindowToken() != null) {
                //表示软键盘窗口总是隐藏，除非开始时以SHOW_FORCED显示。
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Returns at once if there is no overlay. The field is cleared only when the overlay had a
     * parent, while GoogleSearchView.clear() runs in either case.
     */
    public void removeSearchView() {
        if (searchView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) searchView.getParent();
        if (parent != null) {
            parent.removeView(searchView);
            searchView = null;
        }
        GoogleSearchView.clear();
    }

    /**
     * 获取payload中额外的参数
     */
    private void getPayloadsData() {
        //Get payload
        net.sf.json.JSONObject jsonExtras = new net.sf.json.JSONObject();
        // Turns the launch intent's extras into a JSON payload for
        // WebViewSingleton.setNeedDoActionData, and sends nothing when there are no extras.
        // Bundle.getString returns null for non-String values, so such extras are skipped.
        net.sf.json.JSONObject jsonPayload = new net.sf.json.JSONObject();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBundle("WIDGET_CLICK") != null) bundle = bundle.getBundle("WIDGET_CLICK");
        boolean isDataPayLoad = false;
        if (bundle != null) {
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                //Check fcm payload
                if (keys.contains("title") && keys.contains("body")) {
                    isDataPayLoad = true;

                    // When both "title" and "body" are present, all other string extras go into
                    // "info". For example, title "open", body "42" and id "7" give
                    // {"key":"open","args":"42","info":{"id":"7"}}.
                    for (String key : keys) {
                        Log.d(TAG, "payload keys: " + key);
                        if (key.equals("title") || key.equals("body")) continue;

                        String value = bundle.getString(key);
                        if (key == null || value == null) continue;

                        jsonExtras.put(key, value);
                    }
                    
                    
                } else {
                    // Without both title and body, every string extra is copied and later sent
                    // flat at the top level of the payload.
                    for (String key : keys) {
                        Log.d(TAG, "payload keys: " + key);
                        String value = bundle.getString(key);
                        if (key == null || value == null) continue;
                        jsonExtras.put(key, value);
                    }
                }
            }

            //{"key":"","args":"","info":""}
            if (isDataPayLoad) {
                jsonPayload.put("key", bundle.getString("title"));
                jsonPayload.put("args", bundle.getString("body"));
                jsonPayload.put("info", jsonExtras);
            } else {
                // The flat case merges the extras directly into the payload, with no key, args or
                // info wrapper.
                jsonPayload.putAll(jsonExtras);
            }
            Log.d(TAG, "payload keys: " + jsonPayload);
            // 直接调用Webview进行配置
            WebViewSingleton.getInstance().setNeedDoActionData(jsonPayload);
        }
    }


}
