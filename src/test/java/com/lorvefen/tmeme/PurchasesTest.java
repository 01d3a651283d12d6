/*
 * Tests purchase flows against the billing library with no shadow from this class, and provides
 * installGoogleApps and start, which OwnedPurchasesTest also uses. start installs two Google
 * packages into the shadow package manager, launches the app and idles, and the test then drives
 * pricing, a purchase and a restore through bridge calls.
 */
package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.*;

import com.lorvefen.tmeme.utils.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.*;

/** Job 16: purchases on the unpaid billing stand-in. */
@RunWith(AppTestRunner.class)
public class PurchasesTest {

    /** The host has these Google apps, signed with Google's key (as Play services knows it). */
    static void installGoogleApps(String... packages) throws Exception {
        // Reads the static array field zza of zzm and the method zzf on its element type; the
        // bytes that zzf returns for the array's first element become each package's signature.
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
            // Installing into the shadow package manager lets lookups by package name find these
            // packages with that signature.
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        // the advertising-id service is not offered to other apps here
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    static MainActivity start() throws Exception {
        installGoogleApps("com.google.android.gms", "com.android.vending");
        MainActivity main = startApp();
        // A 200 ms idle lets the work posted during startup run before the test continues.
        idleUntil(() -> false, 200);
        return main;
    }

    @Test
    public void pricesOfOneTimeProductsThenPurchaseCancelledAndNothingRestored() throws Exception {
        MainActivity main = start();
        call("setProductList", "[\"Coins100\",\"vipcard\"]");
        // Only coins100 gets a price, keyed in lower case although it was asked for as "Coins100";
        // vipcard is missing from the answer.
        assertEquals("javascript:window.ocBridge_notifyInAppPurchasePriceInfo({\"coins100\":\"$0.99\"})",
                awaitUrl("PriceInfo", 5000));

        // The loading dialog must show while the purchase runs and hide when it ends, followed by
        // the user_cancel toast.
        call("inappPurchaseWithProductId", "COINS100");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> false, 200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());

        call("restorePurchase", "");
        idleUntil(() -> false, 300);
        // The count is still 1, the cancel toast, so restoring showed no toast and sent no
        // receipt.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(urls("PurchaseReceipt").isEmpty());
    }
}
