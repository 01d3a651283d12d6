/*
 * Tests owned purchases against a Robolectric shadow of BillingClient defined here, which serves
 * purchases from static collections the test fills. The test checks that receipts reach the page
 * only after vueMounted, that the purchases are consumed or acknowledged once the page verifies
 * them, and that restoring reads the purchase history. Every shadow method answers by posting its
 * listener callback to the main looper, so the test idles before it reads URLs. Acknowledging and
 * consuming change owned, while history keeps every purchase, so a query after verification gives
 * different results from a restore.
 */
package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.*;
import static com.lorvefen.tmeme.PurchasesTest.start;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.*;

/** Job 16 on an account that owns purchases: Play's billing as this test's own shadow answers it. */
@RunWith(AppTestRunner.class)
@Config(shadows = OwnedPurchasesTest.OwnedBilling.class, instrumentedPackages = "com.android.billingclient.api")
public class OwnedPurchasesTest {

    /**
     * Play's billing for an account that owns purchases (set by the test): it reports them and
     * their history, acknowledges and consumes them. The rest is the unpaid stand-in's.
     */
    @Implements(value = BillingClient.class, isInAndroidSdk = false)
    public static class OwnedBilling {
        /** The owned purchases by token, with each one's product type; the history keeps them all. */
        static final Map<String, Purchase> owned = new LinkedHashMap<>();
        /**
         * Maps each purchase token to its product type string, which the queries compare against
         * the type they are asked for.
         */
        static final Map<String, String> types = new HashMap<>();
        /**
         * Only appended to, so a purchase that has been consumed still shows up in history
         * queries.
         */
        static final List<Purchase> history = new ArrayList<>();
        /**
         * A BillingResult with code OK, built through its constructor by reflection and shared by
         * every callback.
         */
        static final BillingResult OK = ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK), ClassParameter.from(String.class, ""));

        /**
         * Parses the JSON and signature into a Purchase and keys it by the token read from that
         * JSON. Adding the same token twice replaces the entry in owned but appends a second entry
         * to history.
         */
        static void own(String type, String json, String signature) throws Exception {
            Purchase p = new Purchase(json, signature);
            owned.put(p.getPurchaseToken(), p);
            types.put(p.getPurchaseToken(), type);
            history.add(p);
        }

        /**
         * Callbacks run later on the main looper, so the test has to idle before their results can
         * be seen.
         */
        static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        @Implementation
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            List<Purchase> list = new ArrayList<>();
            for (Purchase p : owned.values()) {
                // Reads the private productType field of the params by reflection and keeps
                // matching purchases in the order they were added, since owned is a LinkedHashMap.
                if (types.get(p.getPurchaseToken()).equals(ReflectionHelpers.getField(params, "productType"))) {
                    list.add(p);
                }
            }
            post(() -> listener.onQueryPurchasesResponse(OK, list));
        }

        @Implementation
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) throws Exception {
            List<PurchaseHistoryRecord> list = new ArrayList<>();
            for (Purchase p : history) {
                if (types.get(p.getPurchaseToken()).equals(type)) {
                    // Each history record is rebuilt from the purchase's original JSON and
                    // signature.
                    list.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
                }
            }
            post(() -> listener.onPurchaseHistoryResponse(OK, list));
        }

        @Implementation
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) throws Exception {
            // Replaces the purchase with a copy whose JSON has "acknowledged" set to true, which
            // later queries report.
            Purchase p = owned.get(ReflectionHelpers.<String>getField(params, "purchaseToken"));
            owned.put(p.getPurchaseToken(), new Purchase(new JSONObject(p.getOriginalJson()).put("acknowledged", true).toString(), p.getSignature()));
            post(() -> listener.onAcknowledgePurchaseResponse(OK));
        }

        @Implementation
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            String token = ReflectionHelpers.getField(params, "purchaseToken");
            // Removes the purchase only from owned; history still lists it.
            owned.remove(token);
            post(() -> listener.onConsumeResponse(OK, token));
        }
    }

    @Test
    public void ownedPurchasesReachPageAfterMountThenConsumedOrAcknowledgedAndQueriedOnResume() throws Exception {
        // Sets up a one-time product (coins100, token t1) and a subscription (vipcard, token t2)
        // that is not yet acknowledged.
        OwnedBilling.own(BillingClient.ProductType.INAPP,
                "{\"orderId\":\"GPA.1\",\"productId\":\"coins100\",\"purchaseToken\":\"t1\"}", "s1");
        OwnedBilling.own(BillingClient.ProductType.SUBS,
                "{\"orderId\":\"GPA.2\",\"productId\":\"vipcard\",\"purchaseToken\":\"t2\",\"acknowledged\":false}", "s2");
        MainActivity main = start();
        // Before vueMounted the page must not have received any receipt.
        assertTrue(urls("PurchaseReceipt").isEmpty());

        call("vueMounted", "");
        idleUntil(() -> urls("PurchaseReceipt").size() == 2, 3000);
        List<String> receipts = urls("PurchaseReceipt");
        // A receipt is the original JSON followed by "||" and the signature, passed as a quoted
        // string to the notify call. The one-time purchase comes first.
        assertEquals("javascript:window.ocBridge_notifyInAppPurchaseReceipt('"
                + "{\"orderId\":\"GPA.1\",\"productId\":\"coins100\",\"purchaseToken\":\"t1\"}||s1')", receipts.get(0));
        assertTrue(receipts.get(1), receipts.get(1).contains("GPA.2") && receipts.get(1).endsWith("||s2')"));

        // The page reports both order ids as verified; the 200 ms idle lets the posted consume and
        // acknowledge callbacks run.
        call("ReceiptVerifyResponse", "[\"GPA.1\",\"GPA.2\"]");
        idleUntil(() -> false, 200);
        clearUrls();
        // Pausing and resuming through the instrumentation makes the app query purchases again.
        android.app.Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnResume(main);
        idleUntil(() -> false, 300);
        // the coins were consumed; the subscription is still owned, now acknowledged
        receipts = urls("PurchaseReceipt");
        assertEquals(1, receipts.size());
        assertTrue(receipts.get(0), receipts.get(0).contains("\"orderId\":\"GPA.2\"") && receipts.get(0).contains("\"acknowledged\":true"));

        // restoring sends the subscription from the purchase history
        call("setProductList", "[\"Coins100\",\"vipcard\"]");
        // Prices are requested and awaited before the restore call is made.
        awaitUrl("PriceInfo", 5000);
        clearUrls();
        call("restorePurchase", "");
        assertTrue(awaitUrl("PurchaseReceipt", 2000).contains("GPA.2"));
    }
}
