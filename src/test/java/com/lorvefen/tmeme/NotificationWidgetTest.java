/*
 * Tests how the app handles push messages, the messaging token, the notification permission and
 * the home-screen widget, and checks each through the javascript: URLs the page receives. Each
 * test starts the app with AppHarness.startApp and usually calls vueMounted first so that the page
 * counts as ready. It then triggers one outside event (a data message handed to
 * MyFirebaseMessagingService, a new token, a permission prompt answer or a widget update) and
 * waits through AppHarness.awaitUrl or idleUntil for what follows. For taps, the test takes the
 * Intent the system would launch and gives it to open, which replays it into the running
 * MainActivity controller held in AppHarness.main. AppHarness.clearUrls runs before each tap so
 * that URLs from earlier steps cannot match.
 */
package com.lorvefen.tmeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvefen.tmeme.firebase.MyFirebaseMessagingService;
import com.lorvefen.tmeme.firebase.MyWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Jobs 20 and 21: push messages, the token, notification permission, the home-screen widget. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationWidgetTest {

    /**
     * Gets the application's NotificationManager so that shadowOf can list every notification
     * posted during the test.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a data-only RemoteMessage with just the "title" and "body" entries and calls
     * onMessageReceived directly on a service that Robolectric sets up. The service's own code
     * then decides whether anything is posted.
     */
    private static void deliver(String title, String body) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("title", title).addData("body", body).build());
    }

    /**
     * Opens the app the way the tapped intent asks. MainActivity is single-task: the running one
     * comes forward with the tap's intent, showing the page.
     */
    private static void open(Intent intent) throws Exception {
        // An intent aimed at LaunchActivity is a cold start, so it goes through
        // AppHarness.startApp instead of reaching the running MainActivity.
        if (intent.getComponent().getClassName().equals(LaunchActivity.class.getName())) {
            AppHarness.startApp(intent);
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must declare MainActivity as singleTask, which is why the tap is delivered
        // with newIntent rather than by starting a second activity.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, MainActivity.class), 0).launchMode);
        // Records whether the activity was stopped before the intent arrives; a stopped activity
        // must then be restarted and resumed, as the system does when it brings one forward.
        boolean stopped = !AppHarness.main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        AppHarness.main.newIntent(intent);
        if (stopped) {
            AppHarness.main.restart().resume();
        }
        // The WebView has to sit in this activity's window and be shown, so the page that gets the
        // payload is the one on screen.
        assertSame(AppHarness.main.get().getWindow().getDecorView(), AppHarness.webView().getRootView());
        assertTrue(AppHarness.webView().isShown());
    }

    @Test
    public void backgroundMessageIsPostedAndItsTapGivesThePageThePayload() throws Exception {
        AppHarness.startApp();
        AppHarness.call("vueMounted", "");
        // Pausing and stopping the activity puts the app in the background, which is the case
        // where the message must be posted.
        AppHarness.main.pause().stop();
        deliver("COMMENT", "[\"Ann\",\"nice\"]");

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        // The body's JSON array supplies the name and then the comment, so ["Ann","nice"] with
        // title COMMENT gives "Ann commented on your meme: nice".
        assertEquals("Ann commented on your meme: nice",
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // As well as the notification, exactly one WorkManager job tagged with MyWorker's class
        // name must have been queued.
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(MyWorker.class.getName()).get();
        assertEquals(1, work.size());

        // getSavedIntent reads the Intent wrapped in the notification's PendingIntent, which is
        // what a tap would launch.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        AppHarness.clearUrls();
        open(tap);
        // The page must get ocBridge_executeNeedDoAction within 15 seconds, and its argument must
        // carry the message key and the sender's name.
        String action = AppHarness.awaitUrl("ocBridge_executeNeedDoAction", 15000);
        assertTrue(action, action.contains("\"key\":\"COMMENT\"") && action.contains("Ann"));
    }

    @Test
    public void foregroundMessageIsNotPosted() throws Exception {
        // Here the app stays started, so it is in the foreground, and a LIKE message must not
        // produce a notification.
        AppHarness.startApp();
        deliver("LIKE", "[\"Bob\"]");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenAndResumeReachTheMountedPage() throws Exception {
        AppHarness.startApp();
        AppHarness.call("vueMounted", "");
        // The token reaches the page quoted inside a setApnsToken call, even though it is sent
        // from a separate service instance.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-42");
        assertEquals("javascript:window.ocBridge_setApnsToken('token-42')",
                AppHarness.awaitUrl("ocBridge_setApnsToken('token-42')", 5000));
        // A pause followed by a resume must make the activity ask the page to check the
        // notification permission again.
        AppHarness.main.pause().resume();
        AppHarness.awaitUrl("ocBridge_reCheckNotificationPermission()", 5000);
    }

    @Test
    public void notificationPermissionIsReportedToThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHarness.startApp();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission check answers with the string "0" when denied and "1" when granted.
        assertEquals("0", AppHarness.ret("checkNotificationPermission", ""));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("1", AppHarness.ret("checkNotificationPermission", ""));
        // While the permission is granted, openNotificationPermission answers true without
        // starting a prompt.
        AppHarness.call("openNotificationPermission", "");
        String answer = AppHarness.awaitUrl("openNotificationPermissionResponse", 5000);
        assertTrue(answer, answer.contains("\"params\":true"));
        // Not granted: the page's call starts the prompt (once the start's own prompt is answered),
        // and the user's choice is the answer.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity host = shadowOf(AppHarness.main.get());
        answerPrompt(host, PackageManager.PERMISSION_DENIED);
        // Runs once with a grant and once with a denial; each round clears the URLs, asks again
        // and expects "params" to be true exactly when the choice was a grant.
        for (int choice : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            AppHarness.clearUrls();
            AppHarness.call("openNotificationPermission", "");
            answerPrompt(host, choice);
            answer = AppHarness.awaitUrl("openNotificationPermissionResponse", 5000);
            assertTrue(answer, answer.contains("\"params\":" + (choice == PackageManager.PERMISSION_GRANTED)));
        }
    }

    /** The user answers the notification permission prompt the activity started. */
    private static void answerPrompt(ShadowActivity host, int choice) {
        // Takes the next activity started for a result and checks that it is the platform's
        // request-permissions intent asking only for POST_NOTIFICATIONS. It then answers with
        // RESULT_OK, the same names and a single result in the same order.
        ShadowActivity.IntentForResult prompt = host.getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.getAction());
        String[] asked = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(asked));
        host.receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{choice}));
    }

    @Test
    public void widgetShowsTheServersMemeAndItsTapReachesThePage() throws Exception {
        // Puts the widget's content under AppHarness.serverRoot() in a "widget" folder: a PNG
        // image and an info.json file that names it as the icon.
        File widget = new File(AppHarness.serverRoot(), "widget");
        widget.mkdirs();
        // The 40-pixel width works as a marker: later, a bitmap of width 40 in the widget shows
        // that this file was loaded.
        Bitmap meme = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        meme.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(widget, "meme.png"))) {
            meme.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The type "video" and videoid "7" in this file are what the widget tap must later pass to
        // the page.
        Files.write(new File(widget, "info.json").toPath(),
                "{\"type\":\"video\",\"path\":\"memes/7\",\"videoid\":\"7\",\"icon\":\"meme.png\"}".getBytes(StandardCharsets.UTF_8));
        AppHarness.startApp();
        AppHarness.call("vueMounted", "");

        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget registers one widget instance with the AdopterWidget layout, and onUpdate
        // is then called directly with that id, as the system would call it.
        int id = widgets.createWidget(AdopterWidget.class, R.layout.adopter_widget);
        new AdopterWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        // Idles for up to 30 seconds until the widget's image view holds the 40-pixel bitmap and
        // has a click listener, so both the download and the click setup have finished.
        assertTrue(AppHarness.idleUntil(() -> {
            View view = widgets.getViewFor(id);
            ImageView image = view == null ? null : view.findViewById(R.id.imageView);
            return image != null && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40
                    && image.hasOnClickListeners();
        }, 30000));

        ImageView image = widgets.getViewFor(id).findViewById(R.id.imageView);
        // After the click, started activities are polled and only one aimed at this app's package
        // is kept; any others are skipped.
        image.performClick();
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] click = new Intent[1];
        assertTrue(AppHarness.idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                click[0] = next;
            }
            return click[0] != null;
        }, 5000));
        AppHarness.clearUrls();
        open(click[0]);
        String action = AppHarness.awaitUrl("ocBridge_executeNeedDoAction", 15000);
        // The payload that arrives after the tap must carry the videoid and type from info.json.
        assertTrue(action, action.contains("\"videoid\":\"7\"") && action.contains("\"type\":\"video\""));
    }
}
