/*
 * Tests the page bridge's ad, sign-in, review and analytics calls end to end under Robolectric.
 * Each test starts the app through AppHarness and calls bridge functions by name, as the page
 * would. It then checks the javascript: URLs sent back to the page, the messages logged under the
 * FirebaseAnalytics tag, and the Android state left behind. The shadows in the Config let the real
 * Unity and Vungle show and play calls run, then post a user click on the main looper;
 * AppsFlyerSpy records AppsFlyer's logEvent calls. The instrumentedPackages entry is what lets
 * Robolectric shadow these library classes.
 */
package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;

import com.appsflyer.*;
import com.unity3d.ads.*;
import com.vungle.warren.*;
import com.google.android.gms.auth.api.signin.*;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.*;

/** Jobs 17-19: ads, sign-in and review, analytics. */
@RunWith(AppTestRunner.class)
@Config(shadows = {AdsSignInAnalyticsTest.AppsFlyerSpy.class, AdsSignInAnalyticsTest.ClickedUnityAds.class, AdsSignInAnalyticsTest.ClickedVungle.class},
        instrumentedPackages = {"com.appsflyer.internal", "com.unity3d.ads", "com.vungle.warren"})
public class AdsSignInAnalyticsTest {
    // The three channels in the order getAdsAvaliable lists them once all are loaded; they are
    // compared as exact JSON text, so the order matters.
    private static final String ALL_ADS = "[\"vungle\",\"chartboost\",\"unity\"]";

    @Test
    public void loadedAdsAreListedPlayedWithTheirViewAndClickLoggedAndReloaded() throws Exception {
        startApp();
        // No availability is pushed to the page before vueMounted; after it, all three channels
        // report loaded.
        assertTrue(urls("updateAvailableAds").isEmpty());
        call("vueMounted", "");
        assertEquals(ALL_ADS, ret("getAdsAvaliable", ""));
        // Clears the log so that analytics() holds only the events of the three plays below.
        ShadowLog.clear();
        call("playAds", "vungle");
        call("playAds", "chartboost");
        call("playAds", "unity");
        // The condition never holds, so this just runs the main looper for about 200 ms and lets
        // the posted click callbacks run.
        idleUntil(() -> false, 200);
        // Each view logs two events and each click two more; chartboost has no clicking shadow, so
        // there are 3 views x 2 + 2 clicks x 2 = 10 entries.
        assertEquals("[ad_view Bundle[{Vungle=1}], ad_view_new Bundle[{channel_view=vungle}],"
                + " ad_clicked Bundle[{Vungle=1}], ad_clicked_new Bundle[{channel_click=vungle}],"
                + " ad_view Bundle[{Chartboost=1}], ad_view_new Bundle[{channel_view=chartboost}],"
                + " ad_view Bundle[{Unity=1}], ad_view_new Bundle[{channel_view=unity}],"
                + " ad_clicked Bundle[{Unity=1}], ad_clicked_new Bundle[{channel_click=unity}]]",
                analytics().toString());
        // A played ad stays out of the list until it has been loaded again.
        assertEquals("[]", ret("getAdsAvaliable", ""));
        // each is loaded again 3 s after it ended, and the page is told
        for (String ad : new String[] {"vungle", "chartboost", "unity"}) {
            // Each wait allows 6 s, twice the 3 s reload delay.
            awaitUrl("javascript:window.ocBridge_updateAvailableAds('" + ad + "')", 6000);
        }
        assertEquals(ALL_ADS, ret("getAdsAvaliable", ""));
        // the next reloads run on the same threads: none is left behind per ad
        Set<String> threads = poolThreads();
        call("playAds", "vungle");
        call("playAds", "unity");
        assertTrue(idleUntil(() -> ALL_ADS.equals(ret("getAdsAvaliable", "")), 6000));
        // The two sets must be equal, so this fails if the second reloads add threads and also if
        // any thread from the snapshot has ended.
        assertEquals(threads, poolThreads());
    }

    // Collects live threads whose names start with "pool-", the prefix that the default thread
    // factory of Executors gives; the TreeSet sorts them so two snapshots compare by content.
    static Set<String> poolThreads() {
        Set<String> names = new TreeSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("pool-")) {
                names.add(t.getName());
            }
        }
        return names;
    }

    /** The events the analytics stand-in wrote to the log, oldest first. */
    static List<String> analytics() {
        List<String> events = new ArrayList<>();
        // Each message has the form "name Bundle[...]", so the test compares the list's toString
        // with the expected text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /** Unity's SDK with a user who clicks the ad it shows. */
    @Implements(value = UnityAds.class, isInAndroidSdk = false)
    public static class ClickedUnityAds {
        @Implementation
        public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
            // Shadow.directlyOn runs the real UnityAds.show; the click is posted afterwards and
            // only arrives when the test idles the main looper.
            Shadow.directlyOn(UnityAds.class, "show", ClassParameter.from(Activity.class, activity),
                    ClassParameter.from(String.class, placementId), ClassParameter.from(IUnityAdsShowListener.class, listener));
            new Handler(Looper.getMainLooper()).post(() -> listener.onUnityAdsShowClick(placementId));
        }
    }

    /** Vungle's SDK with a user who clicks the ad it plays. */
    @Implements(value = Vungle.class, isInAndroidSdk = false)
    public static class ClickedVungle {
        @Implementation
        public static void playAd(String placementId, AdConfig adConfig, PlayAdCallback callback) {
            Shadow.directlyOn(Vungle.class, "playAd", ClassParameter.from(String.class, placementId),
                    ClassParameter.from(AdConfig.class, adConfig), ClassParameter.from(PlayAdCallback.class, callback));
            // Same pattern as Unity: the real playAd runs, then onAdClick is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdClick(placementId));
        }
    }

    @Test
    public void googleSignInAnswersTheAccountOrFailureAndSignOutSignsOut() throws Exception {
        MainActivity main = startApp();
        ShadowActivity host = shadowOf(main);
        call("googleSignIn", "");
        ShadowActivity.IntentForResult signIn = host.getNextStartedActivityForResult();
        // The result must come back with this request code for the app to handle it as sign-in.
        assertEquals(10000, signIn.requestCode);
        // the host's sign-in: the account chosen, kept as Play services does
        GoogleSignInAccount account = GoogleSignInAccount.zaa("uid7", "idtok", "ann@example.com", "Ann", null, null,
                Uri.parse("https://example.com/ann.png"), 9999999999L, "ann", new HashSet<>());
        // Saving the account in Play services' Storage is what makes
        // GoogleSignIn.getLastSignedInAccount return it, which the sign-out check further down
        // relies on.
        Storage.getInstance(main).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        host.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // On success the uid, photo URL, display name and id token go into the JSON passed to
        // ocBridge_googleSignInResponse.
        assertEquals("javascript:window.ocBridge_googleSignInResponse({\"uid\":\"uid7\",\"image\":\"https://example.com/ann.png\","
                + "\"name\":\"Ann\",\"status\":\"success\",\"token\":\"idtok\"})", awaitUrl("googleSignInResponse", 2000));
        // Without this, the next awaitUrl would return the success response that is already
        // recorded.
        clearUrls();

        call("googleSignIn", "");
        // 12501 is the sign-in status code for a cancelled sign-in; the page then gets empty
        // fields and status "failed".
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("javascript:window.ocBridge_googleSignInResponse({\"uid\":\"\",\"image\":\"\",\"name\":\"\","
                + "\"status\":\"failed\",\"token\":\"\"})", awaitUrl("googleSignInResponse", 2000));

        // The cancelled attempt leaves the account saved earlier in place; googleSignOut is what
        // removes it.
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
        // The review client only binds when the Play Store package is installed.
        PurchasesTest.installGoogleApps("com.android.vending");
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent card = PendingIntent.getActivity(app, 0, new Intent("card"), PendingIntent.FLAG_IMMUTABLE);
        // the Play Store's review service answers with its review card
        String service = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Review"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel in, Parcel reply, int flags) throws RemoteException {
                        // Reads the request in the order the client wrote it (interface token,
                        // package name, an int, an options Bundle); all of it must be consumed
                        // before the callback binder can be read.
                        in.enforceInterface(service);
                        assertEquals("com.lorvefen.tmeme", in.readString());
                        in.readInt();
                        Bundle.CREATOR.createFromParcel(in);
                        IBinder callback = in.readStrongBinder();
                        Parcel out = Parcel.obtain();
                        // The reply carries the callback's interface token, then a 1 marking a
                        // present Bundle, then the Bundle whose confirmation_intent is the card.
                        // It is sent one-way on the client's callback binder.
                        out.writeInterfaceToken(service + "Callback");
                        out.writeInt(1);
                        Bundle info = new Bundle();
                        info.putParcelable("confirmation_intent", card);
                        info.writeToParcel(out, 0);
                        return callback.transact(2, out, null, FLAG_ONEWAY);
                    }
                });
        MainActivity main = startApp();
        call("showAppCommentReview", "");
        // Gives the binder reply and the activity launch time to complete on the main looper.
        idleUntil(() -> false, 500);
        Intent shown = shadowOf(main).getNextStartedActivity();
        // The card is launched through Play Core's dialog wrapper activity, which carries the
        // PendingIntent as an extra.
        assertEquals("com.google.android.play.core.common.PlayCoreDialogWrapperActivity", shown.getComponent().getClassName());
        assertEquals(card, shown.getParcelableExtra("confirmation_intent"));
    }

    /** Spies on the AppsFlyer SDK's logEvent: records what it gets and hands it on. */
    @Implements(className = "com.appsflyer.internal.AFb1vSDK", isInAndroidSdk = false)
    public static class AppsFlyerSpy {
        /**
         * Each entry is the event name, a space and the values map.
         */
        static final List<String> EVENTS = new ArrayList<>();
        /**
         * Robolectric injects the SDK object being shadowed here, so the real logEvent can still
         * be called on it.
         */
        @RealObject
        Object real;

        @Implementation
        public void logEvent(Context context, String name, Map<String, Object> values) {
            EVENTS.add(name + " " + values);
            // Calls the class's own logEvent so that the event still reaches AppsFlyer after being
            // recorded.
            Shadow.directlyOn(real, "com.appsflyer.internal.AFb1vSDK", "logEvent", ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, name), ClassParameter.from(Map.class, values));
        }
    }

    @Test
    public void analyticsEventsArePassedOnAndActivationFollowsAttribution() throws Exception {
        startApp();
        ShadowLog.clear();
        call("firebaseLogEvent", "{\"eventName\":\"share_done\",\"eventParams\":[{\"paramsKey\":\"to\",\"paramsValue\":\"wa\"},"
                + "{\"paramsKey\":\"meta\",\"paramsValue\":{\"a\":\"1\"}},{\"paramsKey\":\"list\",\"paramsValue\":[{\"b\":\"2\"}]}]}");
        // A nested object parameter becomes a Bundle, and a list of objects becomes a list of
        // Bundles.
        assertEquals("[share_done Bundle[{to=wa, list=[Bundle[{b=2}]], meta=Bundle[{a=1}]}]]",
                analytics().toString());

        // The keys other than eventName become the event's values, with the value text kept as
        // given.
        call("appsFlyerLoggingEvents", "{\"eventName\":\"af_purchase\",\"af_revenue\":\"1.5\"}");
        assertEquals("[af_purchase {af_revenue=1.5}]", AppsFlyerSpy.EVENTS.toString());

        assertEquals("0", ret("getActivationType", ""));
        AppsFlyerConversionListener attribution = null;
        // Takes the conversion listener that the app registered with AppsFlyerLib by scanning the
        // SDK object's fields for that type; if several fields match, the last one wins.
        for (Field f : AppsFlyerLib.getInstance().getClass().getDeclaredFields()) {
            if (f.getType() == AppsFlyerConversionListener.class) {
                f.setAccessible(true);
                attribution = (AppsFlyerConversionListener) f.get(AppsFlyerLib.getInstance());
            }
        }
        // "Non-organic" attribution turns the activation type to "1", and a later "Organic" turns
        // it back to "0", so the value follows the latest callback.
        attribution.onConversionDataSuccess(Collections.singletonMap("af_status", "Non-organic"));
        assertEquals("1", ret("getActivationType", ""));
        attribution.onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
        assertEquals("0", ret("getActivationType", ""));
    }
}
