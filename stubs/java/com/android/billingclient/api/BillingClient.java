/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
 * It is a plain billing service that answers unpaid: it connects, answers product queries for the
 * ids asked with the stand-in's own plain price for the one-time ones, reports no purchases and no
 * history, and a billing flow ends as cancelled by the user. Answers reach their listeners on the
 * main looper, as Play's do.
 *
 * The only way to own something is holdPurchaseForTests, which test code alone calls (app code
 * never does). A held purchase is then reported by queryPurchasesAsync and the history, can be
 * acknowledged and consumed, and makes a flow for its product end as ITEM_ALREADY_OWNED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** A purchase owned on the stand-in's account, with the type it was bought as. */
    private static final class Held {
        final String productType;
        Purchase purchase;

        Held(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    /** Owned purchases not yet consumed, oldest first. Set only by holdPurchaseForTests. */
    private static final List<Held> held = new ArrayList<>();
    /** The latest purchase of each product by type, kept after consumption, as Play's history is. */
    private static final Map<String, Held> history = new LinkedHashMap<>();

    /**
     * For tests only: makes the account own purchase as a product of productType
     * (ProductType.INAPP or SUBS). App code never calls this; without it the account owns nothing.
     */
    public static void holdPurchaseForTests(String productType, Purchase purchase) {
        synchronized (held) {
            held.add(new Held(productType, purchase));
            for (String product : purchase.getProducts()) {
                history.put(productType + "/" + product, new Held(productType, purchase));
            }
        }
    }

    /** For tests only: the account owns nothing again and has no history. */
    public static void clearHeldPurchasesForTests() {
        synchronized (held) {
            held.clear();
            history.clear();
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
     * USER_CANCELED with no purchases, or ITEM_ALREADY_OWNED when a held purchase is for one of
     * the products, on the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        boolean owned = false;
        synchronized (held) {
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
                String productId = p.productDetails.getProductId();
                for (Held h : held) {
                    if (h.purchase.getProducts().contains(productId)) {
                        owned = true;
                    }
                }
            }
        }
        final BillingResult end = owned
                ? result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
                : result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow.");
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(end, null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** The held purchases of the type asked; none unless a test made the account own some. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
                }
            });
            return;
        }
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (held) {
            for (Held h : held) {
                if (h.productType.equals(params.productType)) {
                    purchases.add(h.purchase);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    /** The latest purchase of each product of the type asked; empty unless a test held one. */
    public void queryPurchaseHistoryAsync(String productType, final PurchaseHistoryResponseListener listener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseHistoryResponse(disconnected(), null);
                }
            });
            return;
        }
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (held) {
            for (Held h : history.values()) {
                if (h.productType.equals(productType)) {
                    try {
                        records.add(new PurchaseHistoryRecord(h.purchase.getOriginalJson(), h.purchase.getSignature()));
                    } catch (JSONException e) {
                        // a held purchase was parsed once already, so its JSON is valid
                    }
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records);
            }
        });
    }

    /**
     * OK for a held purchase with this token, which from then on reads as acknowledged;
     * ITEM_NOT_OWNED for any other token.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer;
        if (!ready) {
            answer = disconnected();
        } else {
            Held h = findHeld(params.purchaseToken);
            if (h == null) {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
            } else {
                synchronized (held) {
                    if (!h.purchase.isAcknowledged()) {
                        try {
                            JSONObject json = new JSONObject(h.purchase.getOriginalJson());
                            json.put("acknowledged", true);
                            h.purchase = new Purchase(json.toString(), h.purchase.getSignature());
                        } catch (JSONException e) {
                            // a held purchase was parsed once already, so its JSON is valid
                        }
                    }
                }
                answer = result(BillingResponseCode.OK, "");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    /** OK for a held purchase with this token, which the account then no longer owns. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final BillingResult answer;
        if (!ready) {
            answer = disconnected();
        } else {
            boolean removed;
            synchronized (held) {
                removed = held.remove(findHeld(token));
            }
            answer = removed ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, token);
            }
        });
    }

    private static Held findHeld(String token) {
        synchronized (held) {
            for (Held h : held) {
                if (token.equals(h.purchase.getPurchaseToken())) {
                    return h;
                }
            }
        }
        return null;
    }
}
