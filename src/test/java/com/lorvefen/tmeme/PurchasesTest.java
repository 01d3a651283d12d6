package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lorvefen.tmeme.utils.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.util.List;

/** Job 16: purchases on the unpaid billing stand-in; only tests make the account own things. */
@RunWith(AppTestRunner.class)
public class PurchasesTest {

    /** The host has these Google apps, signed with Google's key (as Play services knows it). */
    static void installGoogleApps(String... packages) throws Exception {
        Field certs = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        Method bytes = certs.getType().getComponentType().getDeclaredMethod("zzf");
        certs.setAccessible(true);
        bytes.setAccessible(true);
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : packages) {
            PackageInfo p = new PackageInfo();
            p.packageName = pkg;
            p.setLongVersionCode(240000000);
            p.signatures = new Signature[] {new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]))};
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        // the advertising-id service is not offered to other apps here
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    private static MainActivity start() throws Exception {
        installGoogleApps("com.google.android.gms", "com.android.vending");
        MainActivity main = startApp();
        idleUntil(() -> false, 200);
        return main;
    }

    @Test
    public void pricesOfOneTimeProductsThenPurchaseCancelledAndNothingRestored() throws Exception {
        BillingClient.clearHeldPurchasesForTests();
        MainActivity main = start();
        call("setProductList", "[\"Coins100\",\"vipcard\"]");
        assertEquals("javascript:window.ocBridge_notifyInAppPurchasePriceInfo({\"coins100\":\"$0.99\"})",
                awaitUrl("PriceInfo", 5000));

        call("inappPurchaseWithProductId", "COINS100");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> false, 200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());

        call("restorePurchase", "");
        idleUntil(() -> false, 300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(urls("PurchaseReceipt").isEmpty());
    }

    @Test
    public void ownedPurchasesReachPageAfterMountThenConsumedOrAcknowledgedAndQueriedOnResume() throws Exception {
        BillingClient.clearHeldPurchasesForTests();
        BillingClient.holdPurchaseForTests(BillingClient.ProductType.INAPP, new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"coins100\",\"purchaseToken\":\"t1\"}", "s1"));
        BillingClient.holdPurchaseForTests(BillingClient.ProductType.SUBS, new Purchase(
                "{\"orderId\":\"GPA.2\",\"productId\":\"vipcard\",\"purchaseToken\":\"t2\",\"acknowledged\":false}", "s2"));
        MainActivity main = start();
        assertTrue(urls("PurchaseReceipt").isEmpty());

        call("vueMounted", "");
        idleUntil(() -> urls("PurchaseReceipt").size() == 2, 3000);
        List<String> receipts = urls("PurchaseReceipt");
        assertEquals("javascript:window.ocBridge_notifyInAppPurchaseReceipt('"
                + "{\"orderId\":\"GPA.1\",\"productId\":\"coins100\",\"purchaseToken\":\"t1\"}||s1')", receipts.get(0));
        assertTrue(receipts.get(1), receipts.get(1).contains("GPA.2") && receipts.get(1).endsWith("||s2')"));

        call("ReceiptVerifyResponse", "[\"GPA.1\",\"GPA.2\"]");
        idleUntil(() -> false, 200);
        clearUrls();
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
        awaitUrl("PriceInfo", 5000);
        clearUrls();
        call("restorePurchase", "");
        assertTrue(awaitUrl("PurchaseReceipt", 2000).contains("GPA.2"));
    }
}
