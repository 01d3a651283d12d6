package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Jobs 17-19: ads, sign-in and review, analytics. */
@RunWith(AppTestRunner.class)
@Config(shadows = AdsSignInAnalyticsTest.AppsFlyerSpy.class, instrumentedPackages = "com.appsflyer.internal")
public class AdsSignInAnalyticsTest {
    private static final String ALL_ADS = "[\"vungle\",\"chartboost\",\"unity\"]";

    @Test
    public void loadedAdsAreListedPlayedWithTheirViewLoggedAndReloaded() throws Exception {
        startApp();
        assertTrue(urls("updateAvailableAds").isEmpty());
        call("vueMounted", "");
        assertEquals(ALL_ADS, ret("getAdsAvaliable", ""));
        FirebaseAnalytics.clearLoggedEvents();
        for (String ad : new String[] {"vungle", "chartboost", "unity"}) {
            call("playAds", ad);
        }
        idleUntil(() -> false, 200);
        assertEquals("[ad_view Bundle[{Vungle=1}], ad_view_new Bundle[{channel_view=vungle}],"
                + " ad_view Bundle[{Chartboost=1}], ad_view_new Bundle[{channel_view=chartboost}],"
                + " ad_view Bundle[{Unity=1}], ad_view_new Bundle[{channel_view=unity}]]",
                FirebaseAnalytics.getLoggedEvents().toString());
        assertEquals("[]", ret("getAdsAvaliable", ""));
        idleUntil(() -> urls("updateAvailableAds").size() == 3, 6000);
        Collections.sort(RecordingWebView.URLS);
        assertEquals("[javascript:window.ocBridge_updateAvailableAds('chartboost'), javascript:window.ocBridge_updateAvailableAds('unity'),"
                + " javascript:window.ocBridge_updateAvailableAds('vungle')]", urls("updateAvailableAds").toString());
        assertEquals(ALL_ADS, ret("getAdsAvaliable", ""));
    }

    @Test
    public void googleSignInAnswersTheAccountOrFailureAndSignOutSignsOut() throws Exception {
        MainActivity main = startApp();
        ShadowActivity host = shadowOf(main);
        call("googleSignIn", "");
        idleUntil(() -> false, 100);
        ShadowActivity.IntentForResult signIn = host.getNextStartedActivityForResult();
        assertEquals(10000, signIn.requestCode);
        // the host's sign-in: the account chosen, kept as Play services keeps it
        GoogleSignInAccount account = GoogleSignInAccount.zaa("uid7", "idtok", "ann@example.com", "Ann", null, null,
                Uri.parse("https://example.com/ann.png"), 9999999999L, "ann", new HashSet<>());
        Storage.getInstance(main).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        host.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals("javascript:window.ocBridge_googleSignInResponse({\"uid\":\"uid7\",\"image\":\"https://example.com/ann.png\","
                + "\"name\":\"Ann\",\"status\":\"success\",\"token\":\"idtok\"})", awaitUrl("googleSignInResponse", 2000));
        clearUrls();

        call("googleSignIn", "");
        idleUntil(() -> false, 100);
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("javascript:window.ocBridge_googleSignInResponse({\"uid\":\"\",\"image\":\"\",\"name\":\"\","
                + "\"status\":\"failed\",\"token\":\"\"})", awaitUrl("googleSignInResponse", 2000));

        assertNotNull(GoogleSignIn.getLastSignedInAccount(main));
        call("googleSignOut", "");
        assertNull(GoogleSignIn.getLastSignedInAccount(main));

        // Facebook's sign-in only records the request; nothing answers the page
        call("facebookSignIn", "");
        call("facebookSignOut", "");
        idleUntil(() -> false, 200);
        assertTrue(urls("facebook").isEmpty());
    }

    @Test
    public void reviewIsAskedOfPlayAndLaunchedOverThePage() throws Exception {
        PurchasesTest.installGoogleApps("com.android.vending");
        final PendingIntent card = PendingIntent.getActivity(RuntimeEnvironment(), 0, new Intent("review.card"), PendingIntent.FLAG_IMMUTABLE);
        // the Play Store's review service answers with its review card
        shadowOf(RuntimeEnvironment()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppReviewService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface("com.google.android.play.core.inappreview.protocol.IInAppReviewService");
                        assertEquals("com.lorvefen.tmeme", data.readString());
                        data.readInt();
                        Bundle.CREATOR.createFromParcel(data);
                        IBinder callback = data.readStrongBinder();
                        Parcel answer = Parcel.obtain();
                        answer.writeInterfaceToken("com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback");
                        answer.writeInt(1);
                        Bundle info = new Bundle();
                        info.putParcelable("confirmation_intent", card);
                        info.writeToParcel(answer, 0);
                        try {
                            return callback.transact(2, answer, null, FLAG_ONEWAY);
                        } catch (android.os.RemoteException e) {
                            throw new AssertionError(e);
                        }
                    }
                });
        MainActivity main = startApp();
        call("showAppCommentReview", "");
        idleUntil(() -> false, 500);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.play.core.common.PlayCoreDialogWrapperActivity", shown.getComponent().getClassName());
        assertEquals(card, shown.getParcelableExtra("confirmation_intent"));
    }

    private static android.app.Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** A spy on the AppsFlyer SDK's logEvent, which records what it receives and hands it on. */
    @Implements(className = "com.appsflyer.internal.AFb1vSDK", isInAndroidSdk = false)
    public static class AppsFlyerSpy {
        static final List<String> EVENTS = new ArrayList<>();
        @RealObject
        Object real;

        @Implementation
        public void logEvent(Context context, String name, Map<String, Object> values) {
            EVENTS.add(name + " " + values);
            Shadow.directlyOn(real, "com.appsflyer.internal.AFb1vSDK", "logEvent", ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, name), ClassParameter.from(Map.class, values));
        }
    }

    @Test
    public void analyticsEventsArePassedOnAndActivationFollowsAttribution() throws Exception {
        startApp();
        FirebaseAnalytics.clearLoggedEvents();
        call("firebaseLogEvent", "{\"eventName\":\"share_done\",\"eventParams\":[{\"paramsKey\":\"to\",\"paramsValue\":\"wa\"},"
                + "{\"paramsKey\":\"meta\",\"paramsValue\":{\"a\":\"1\"}},{\"paramsKey\":\"list\",\"paramsValue\":[{\"b\":\"2\"}]}]}");
        FirebaseAnalytics.LoggedEvent e = FirebaseAnalytics.getLoggedEvents().get(0);
        assertEquals("share_done", e.name);
        assertEquals("wa", e.params.getString("to"));
        assertEquals("1", e.params.getBundle("meta").getString("a"));
        assertEquals("2", e.params.<Bundle>getParcelableArrayList("list").get(0).getString("b"));

        call("appsFlyerLoggingEvents", "{\"eventName\":\"af_purchase\",\"af_revenue\":\"1.5\"}");
        assertEquals("[af_purchase {af_revenue=1.5}]", AppsFlyerSpy.EVENTS.toString());

        assertEquals("0", ret("getActivationType", ""));
        AppsFlyerConversionListener attribution = null;
        for (Field f : AppsFlyerLib.getInstance().getClass().getDeclaredFields()) {
            if (f.getType() == AppsFlyerConversionListener.class) {
                f.setAccessible(true);
                attribution = (AppsFlyerConversionListener) f.get(AppsFlyerLib.getInstance());
            }
        }
        attribution.onConversionDataSuccess(Collections.singletonMap("af_status", "Non-organic"));
        assertEquals("1", ret("getActivationType", ""));
        attribution.onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
        assertEquals("0", ret("getActivationType", ""));
    }
}
