/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
 * It is a plain billing service that answers unpaid: it connects, answers product queries for the
 * ids asked with the stand-in's own plain price for the one-time ones, reports no purchases and no
 * history, and a billing flow ends as cancelled by the user. Answers reach their listeners on the
 * main looper, as Play's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The plain price every one-time product is answered with. */
    static final String ONE_TIME_PRICE = "$0.99";

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Connects; the listener hears OK on the main looper, after which isReady is true. */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers one ProductDetails per product asked, in the order asked. A one-time product gets an
     * offer priced ONE_TIME_PRICE; a subscription gets none.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onProductDetailsResponse(disconnected(), new ArrayList<ProductDetails>());
                }
            });
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails.OneTimePurchaseOfferDetails offer = null;
            if (ProductType.INAPP.equals(product.productType)) {
                offer = new ProductDetails.OneTimePurchaseOfferDetails(ONE_TIME_PRICE);
            }
            details.add(new ProductDetails(product.productId, offer));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * The flow is launched (OK is returned) and ends unpaid: the purchases listener hears
     * USER_CANCELED with no purchases, on the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow."), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** No purchases: the account owns nothing. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult answer = ready ? result(BillingResponseCode.OK, "") : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(answer, new ArrayList<Purchase>());
            }
        });
    }

    /** An empty history: nothing was ever bought. */
    public void queryPurchaseHistoryAsync(String productType, final PurchaseHistoryResponseListener listener) {
        final boolean connected = ready;
        post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), new ArrayList<PurchaseHistoryRecord>());
                } else {
                    listener.onPurchaseHistoryResponse(disconnected(), null);
                }
            }
        });
    }

    /** ITEM_NOT_OWNED: the account owns nothing to acknowledge. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer = ready ? notOwned() : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    /** ITEM_NOT_OWNED: the account owns nothing to consume. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final BillingResult answer = ready ? notOwned() : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, token);
            }
        });
    }

    private static BillingResult notOwned() {
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }
}
