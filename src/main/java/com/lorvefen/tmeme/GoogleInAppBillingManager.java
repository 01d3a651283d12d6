/*
 * Runs Google Play Billing for purchases started from a WebView page. It connects the client,
 * loads product details and pushes their prices to JavaScript, launches the purchase flow, and
 * hands each completed purchase to the page as its original JSON and signature joined by "||" for
 * server checking. Purchases from the purchase listener or from purchase queries are cached in
 * purchaseList and sent one at a time, and only after the page reports that it is mounted;
 * postedPurchaseList records how many have gone out. When the server's answer comes back through
 * serverVerifyReceiptResponse, each matching order is acknowledged (ids ending in "card") or
 * consumed, then dropped from both lists.
 */
package com.lorvefen.tmeme;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.LoadingDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONObject;

public class GoogleInAppBillingManager {
    static GoogleInAppBillingManager instance;
    public static synchronized GoogleInAppBillingManager getInstance() {
        if(instance == null){
            instance = new GoogleInAppBillingManager();
        }
        return instance;
    }

    /**
     * Called once the page has mounted. It retries sending the cached purchases, which
     * postReceiptToServer holds back until this point.
     */
    public void vueMountedNotification(){
        postReceiptToServer();
    }

    Context ctx = null;
    BillingClient mBillingClient;
    /**
     * -1 means not connected and 0 means setup finished OK. Callbacks set it, and billing entry
     * points check it, reconnect and return early while it is -1.
     */
    int connectStatus = -1;
    boolean mGooglePlayServicesAvailable = true;

    List<String> productIds;
    /**
     * Maps product id to its details and is filled by the query in setProductList. While it is
     * empty, the retry timer keeps running and purchase and restore refuse to proceed.
     */
    Map<String, ProductDetails> productDetailsList;

    //由于有些交易是在app运行间买的,因此需要在准备好上传js回调前缓存下来
    List<Purchase> purchaseList;
    /**
     * Holds the leading part of purchaseList that has already been sent; its size is the index of
     * the next purchase to send.
     */
    List<Purchase> postedPurchaseList;

    /**
     * Posts the check to the main thread, so the flag changes some time after this method returns.
     * When services are missing and an activity is set, it asks Play services to make itself
     * available and, for resolvable errors, shows the resolution dialog with request code 200.
     */
    private void onCheckGooglePlayServicesAvailable() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppImpl.getAppContext());
                if (isAvailable == ConnectionResult.SUCCESS) {
                    mGooglePlayServicesAvailable = true;
                } else {
                    mGooglePlayServicesAvailable = false;
                    if (baseActivity != null) {
                        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(baseActivity);
                        if (GoogleApiAvailability.getInstance().isUserResolvableError(isAvailable)) {
                            GoogleApiAvailability.getInstance().getErrorDialog(baseActivity, isAvailable, 200).show();
                        }
                    }
                }
            }
        });
    }
    /**
     * Creates both lists on first use and adds the purchase only if no equal one is cached, so a
     * purchase reported by both the listener and a query is queued once.
     */
    public void put2PurchaseList(Purchase p){
        if(purchaseList == null){
            purchaseList = new ArrayList<>();
        }
        if(postedPurchaseList == null){
            postedPurchaseList = new ArrayList<>();
        }
        if(!purchaseList.contains(p)){
            purchaseList.add(p);
        }
    }
    /**
     * Must run before startConnection, which does nothing without a client. Only PURCHASED
     * purchases are cached and sent; pending and other states are ignored. Every non-OK code
     * closes the loading dialog, and ITEM_ALREADY_OWNED queries owned purchases so an item that
     * was never consumed gets processed.
     */
    public void initBillingClient(Context c) {
        ctx = c;
        mBillingClient = BillingClient.newBuilder(c).setListener(new PurchasesUpdatedListener() {
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        String token = purchase.getPurchaseToken();
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                            put2PurchaseList(purchase);
                            postReceiptToServer();//如果post给网页，需要调用vueMountedNotification通知
                        }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){

                        } else {

                        }
                    }

                } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    LoadingDialog.removeLoading();
                    Toast.makeText(c, R.string.user_cancel, Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                    LoadingDialog.removeLoading();
                    //补充 方式4
                    queryPurchases();
                } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                    // Marks the client disconnected and reconnects; the setup callback then
                    // queries purchases again.
                    LoadingDialog.removeLoading();
                    //建议连接服务，连接成功之后，在调用补充 方式3
                    connectStatus = -1;
                    startConnection();
                }else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED){
                    LoadingDialog.removeLoading();
                    //告诉用户更新google服务
                    Toast.makeText(c, R.string.update_google, Toast.LENGTH_SHORT).show();
                }else {
                    LoadingDialog.removeLoading();
                    Toast.makeText(c, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }).enablePendingPurchases().build();

    }


    /**
     * On OK it marks the client connected and queries owned purchases, so purchases left over from
     * earlier sessions still get sent. A disconnect resets the status and reconnects immediately,
     * with no delay between attempts.
     */
    public void startConnection() {
        if(mBillingClient != null) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        connectStatus = 0;
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connectStatus = -1;
                    startConnection();
                }
            });
        }
    }

    /**
     * Ids are stored in lowercase only on the first non-empty call; later calls query that first
     * stored list whatever ids they are given. The "card" suffix test looks at each id in its
     * original case.
     */
    public void setProductList(List<String> products){
        if(connectStatus == -1){
            startConnection();
        }
        if(products != null && products.size() > 0){
            if(productIds == null){
                productIds = new ArrayList<>();
                for (String item : products){
                    MemeLog.d("AAAAA===>item:"+item.toLowerCase());
                    productIds.add(item.toLowerCase());
                }
            }


            //google新加了一个概念 订阅分类
            List<String> subcriptionProducts = new ArrayList<>();
            List<String> normalProducts = new ArrayList<>();
            for (String item : products){
                MemeLog.d("AAAAA===>item:"+item.toLowerCase());
                if(item.endsWith("card")){
                    subcriptionProducts.add(item.toLowerCase());
                }else{
                    normalProducts.add(item.toLowerCase());
                }
            }



            if (productDetailsList == null){
                productDetailsList = new HashMap<>();
            }
            // Cleared before the query so that old details do not count; the timer sees an empty
            // map until the new response fills it.
            productDetailsList.clear();

            // The timer calls this method again every 6 seconds until some details have arrived.
            startTimer();
            // Without a client this call only builds one; the query itself happens on a later
            // timer tick.
            if(mBillingClient == null){
                initBillingClient(ctx);
            }else {
                // Every stored id is requested as INAPP, and ids ending in "card" are also
                // requested as SUBS, so a subscription id appears in both groups.
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String product:productIds) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }
                if(subcriptionProducts.size() > 0){
                    for (String product:subcriptionProducts) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(product)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());
                    }
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(
                                    BillingResult billingResult,
                                    List<ProductDetails> productDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                        productDetailsList != null) {
                                    for (ProductDetails details:productDetailsList) {
                                        // Goes through GoogleInAppBillingManager.this because the
                                        // callback parameter shadows the field of the same name.
                                        GoogleInAppBillingManager.this.productDetailsList.put(details.getProductId(), details);
                                    }
                                    dealWithSkuDetailsResponse(GoogleInAppBillingManager.this.productDetailsList);
                                }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                                    //建议连接服务，连接成功之后，在调用补充 方式3
                                    connectStatus = -1;
                                    startConnection();
                                }
                            }
                        }
                );
            }
        }
    }

    Timer timer = null;
    /**
     * The first call creates the timer, which fires after 6000 ms and then every 6000 ms on its
     * own thread, calling setProductList with the stored productIds.
     */
    public void startTimer(){
        if (timer == null){
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (productDetailsList.size() > 0) {
                        stopTimer();
                    }else{
                        setProductList(productIds);
                    }
                }
            }, 6000, 6000);
        }
    }

    /**
     * Cancels the timer but keeps the reference, so a later startTimer sees a non-null timer and
     * schedules nothing.
     */
    public void stopTimer(){
        if(timer != null) {
            timer.cancel();
        }
    }
    /**
     * Builds a JSON object from product id to formatted price, skipping items that have no
     * one-time offer, and passes it to window.ocBridge_notifyInAppPurchasePriceInfo on the main
     * thread, where WebView calls have to run.
     */
    public void dealWithSkuDetailsResponse(Map<String, ProductDetails> skuDetailsList) {
        final JSONObject priceInfo = new JSONObject();
        Collection<ProductDetails> collection = skuDetailsList.values();
        for (ProductDetails item : collection){
            String productId = item.getProductId();

            // 订阅商品没有一次性购买价格
            if (item.getOneTimePurchaseOfferDetails() == null) {
                continue;
            }
            String price = item.getOneTimePurchaseOfferDetails().getFormattedPrice();
            MemeLog.d("AAAAA===>"+productId+"|"+price);
            priceInfo.put(productId, price);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewSingleton.getInstance().getWebView()
                        .loadUrl("javascript:window.ocBridge_notifyInAppPurchasePriceInfo("+priceInfo.toString()+")");
            }
        });
    }

    Activity baseActivity;
    /**
     * This activity is used both to launch the billing flow and to show the Play services dialog,
     * so it has to be set before a purchase.
     */
    public void setBaseActivity(Activity activity){
        baseActivity = activity;
    }
    /**
     * Three guards each show a toast and return: services unavailable; not connected, which also
     * starts a connection so a later attempt can succeed; and no details for the id, which also
     * queries them again. productId must match a key in productDetailsList exactly.
     */
    public void purchaseWithProductId(String productId) {
        onCheckGooglePlayServicesAvailable();
        if(!mGooglePlayServicesAvailable){
            //使用post
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebViewSingleton.containerActivity, R.string.google_unavailable, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (connectStatus == -1){
            startConnection();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebViewSingleton.containerActivity, R.string.google_not_connect, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
      ProductDetails skuDetails = productDetailsList.get(productId);
      //根据productId找到SkuDetails
      if (skuDetails != null) {
          // The loading dialog opened here is closed by the purchase listener on a non-OK code, or
          // by serverVerifyReceiptResponse.
          LoadingDialog.addLoading(WebViewSingleton.getInstance().containerActivity);
          List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                  new ArrayList<>();
          productDetailsParamsList.add(
                  // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                  BillingFlowParams.ProductDetailsParams.newBuilder()
                          .setProductDetails(skuDetails)
                          .build()
          );

          BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(productDetailsParamsList)
                  .build();

          // The result of the purchase arrives in onPurchasesUpdated; the returned code only tells
          // whether the flow was launched.
          BillingResult billingResult = mBillingClient.launchBillingFlow(baseActivity, billingFlowParams);
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

          } else {
              billingResult.getDebugMessage();
          }
      } else {
          setProductList(productIds);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
              @Override
              public void run() {
                  Toast.makeText(WebViewSingleton.containerActivity, R.string.product_list_null, Toast.LENGTH_SHORT).show();
              }
          });
      }
    }


    /**
     * Uses the same guards as purchaseWithProductId and also needs product details to be loaded.
     * Only SUBS history is queried. Each record goes straight to the page in the same
     * "json||signature" form as a new purchase, without passing through purchaseList.
     */
    public void restoreCompletedTransactions() {
        //使用post
        onCheckGooglePlayServicesAvailable();
        if(!mGooglePlayServicesAvailable){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebViewSingleton.containerActivity, R.string.google_unavailable, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (connectStatus == -1){
            startConnection();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebViewSingleton.containerActivity, R.string.google_not_connect, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        //方式1： 补充 方式1
        if (productDetailsList.size() <= 0){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebViewSingleton.containerActivity, R.string.product_list_null, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        LoadingDialog.addLoading(WebViewSingleton.getInstance().containerActivity);
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                int responseCode = billingResult.getResponseCode();
                String info = billingResult.getDebugMessage();
                if (responseCode == BillingClient.BillingResponseCode.OK){
                    for (PurchaseHistoryRecord record : list){
                        String purchaseResponse = record.getOriginalJson() +"||"+record.getSignature();
                        //此处交互方式待定
                        confirmVerifyPayment(purchaseResponse);
                    }
                }else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is removed only on this error path; after a successful
                            // query it waits for the server's reply.
                            LoadingDialog.removeLoading();
                            Toast.makeText(WebViewSingleton.containerActivity, AppImpl.getAppContext().getString(R.string.restore_error)+info, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    //用于上传购买校验凭据
    private void postReceiptToServer() {//必须在js接口的vueMounted后才可以
        // Sends at most one purchase per call, the one at index postedPurchaseList.size(). For
        // example, with 3 cached and 1 posted it sends purchaseList.get(1) and the posted count
        // becomes 2. confirmVerifyPayment calls back here, so the rest follow one by one. Equal
        // sizes mean everything has been sent. If the page is not mounted, purchases stay queued
        // until vueMountedNotification.
        if(purchaseList != null && purchaseList.size() > 0){//有未发送的数据
            if(purchaseList.size() == postedPurchaseList.size()){
                //都发送了 等回调
                return;
            }else{
                //未全发送
                boolean isRequesting = WebViewSingleton.getInstance().getVueMounted();
                if(isRequesting){//最好再加个锁处理 多线程时来不及切换值
                    //开始发送
                    Purchase purchase = purchaseList.get(postedPurchaseList.size());
                    postedPurchaseList.add(purchase);

                    verifyPayment(purchase);
                }else{
                    return;
                }
            }
        }
    }
    /**
     * The receipt sent to the page is the purchase's original JSON, then "||", then its signature.
     */
    private void verifyPayment(Purchase purchase) {
        //向服务器进行校验
        String finalPurchaseToken = purchase.getOriginalJson()+"||"+purchase.getSignature();
        confirmVerifyPayment(finalPurchaseToken);
    }
    /**
     * The token is placed inside a single-quoted JavaScript string literal. After the page call,
     * it runs postReceiptToServer on the main thread to send the next queued purchase.
     */
    private void confirmVerifyPayment(final String finalPurchaseToken) {
        MemeLog.d("AAAAA====>" + finalPurchaseToken);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                //网络请求webview 执行回调接口
                WebViewSingleton.getInstance().getWebView()
                        .loadUrl("javascript:window.ocBridge_notifyInAppPurchaseReceipt('" + finalPurchaseToken + "')");
                postReceiptToServer();
            }
        });
    }
    /**
     * Receives the order ids the server confirmed. Each matching cached purchase is acknowledged
     * or consumed, then removed from both lists so the posted count stays in step. Ids with no
     * match are ignored.
     */
    public void serverVerifyReceiptResponse(List<String> orderIds) {
        LoadingDialog.removeLoading();
        //关键：由服务器回调间接触发
        for (Object o : orderIds) {
            String orderId = String.valueOf(o);
            for (Purchase p : purchaseList) {
                if (orderId.equals(p.getOrderId())) {
                    MemeLog.d("AAAAA====>服务器校验结果");
                    purchaseAcknowledged(p);
                    purchaseList.remove(p);
                    postedPurchaseList.remove(p);//减一份
                    // Leaving the inner loop right after the removal stops the for-each from going
                    // on over the list it just changed.
                    break;
                }
            }
        }
    }


    /**
     * While disconnected it only starts a connection, whose setup callback calls this method
     * again. INAPP and SUBS are queried separately, and each answer passes through
     * queryPurchasesResponse on its own.
     */
    public void queryPurchases(){
        if(connectStatus == -1){
            startConnection();
            return;
        }
        //方式4： 补充4
        if (mBillingClient != null && mBillingClient.isReady()){
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            queryPurchasesResponse(list);
                        }
            });
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            queryPurchasesResponse(list);
                        }
            });
        }
    }
    /**
     * Caches and sends only PURCHASED entries; put2PurchaseList drops any that are already queued.
     */
    public void queryPurchasesResponse(List<Purchase> list) {
        for (int i = 0; i < list.size(); i++) {
            Purchase thisPurchase = list.get(i);
            if (thisPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                //按下主页后 不能交付 只能缓存下来
                MemeLog.d("AAAAA====>queryPurchasesResponse" + thisPurchase.getPurchaseToken());
                put2PurchaseList(thisPurchase);
                postReceiptToServer();//如果post给网页，需要调用vueMountedNotification通知
            }
        }
    }

    /**
     * Returns false only when the first product id ends in "card" and the purchase is already
     * acknowledged; all other cases, including an empty product list, return true.
     */
    public boolean needVerify(Purchase purchase) {
        List<String> pproducts = purchase.getProducts();
        if (pproducts.size() > 0 && pproducts.get(0).endsWith("card") && purchase.isAcknowledged()){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Chooses by the first product id: a "card" suffix gets acknowledged once, when PURCHASED and
     * not yet acknowledged; anything else, including a purchase with no ids, is consumed.
     */
    public void purchaseAcknowledged(Purchase purchase){
        List<String> pproducts = purchase.getProducts();
        String mproductID = null;
        if (pproducts.size() > 0){
            mproductID = pproducts.get(0);
        }
        if (mproductID != null && mproductID.endsWith("card")){//订阅制商品特殊处理
            if (!purchase.isAcknowledged()){
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            MemeLog.d("AAAAA====>订阅确认成功");
                        }
                    });
                }
            }
        }else{
            consume(purchase);
        }
    }

    /**
     * While disconnected it starts a connection and returns without consuming. It also does
     * nothing if the client is missing or not ready.
     */
    public void consume(Purchase purchase) {
        //进行消耗 只有消耗了之后 才能再次购买同款
        if(connectStatus == -1){
            startConnection();
            return;
        }
        String purchaseToken =  purchase.getPurchaseToken();

        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                //消耗
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            MemeLog.d("AAAAA====>消耗成功");
                        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                            // On a disconnect it reconnects but does not retry this consume.
                            startConnection();
                        }
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            }
        }
    }


    /**
     * Ends the connection only when the client exists and reports ready.
     */
    public void onDestroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }


    /**
     * 商品列表回调接口
     */
    public interface onSkuDetailsResponseCallback {
        void skuDetailsResponseCallback(List<ProductDetails> productDetailsList);
    }
}
