package com.lorvefen.tmeme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorvefen.stubserver.StubServer;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and talks to its page bridge as the page would. */
public final class AppHarness {
    public static final int PORT = Integer.getInteger("stub.port", 18765);
    private static File root;
    /** The controller of the MainActivity that startApp opened. */
    public static ActivityController<MainActivity> main;

    private AppHarness() {
    }

    /** The stub server's folder, served on this machine; started once per JVM. */
    public static synchronized File serverRoot() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("stubserver").toFile();
            StubServer.start(PORT, root);
        }
        return root;
    }

    /** Puts the bundled update folder on the stub server, every file as <file>.data. */
    public static void serveBundledUpdates() throws IOException {
        File src = new File("src/main/assets/updates");
        File dst = new File(serverRoot(), "appupdate/updates");
        copyAsData(src, dst);
    }

    private static void copyAsData(File src, File dst) throws IOException {
        dst.mkdirs();
        for (File f : src.listFiles()) {
            if (f.isDirectory()) {
                copyAsData(f, new File(dst, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(dst, f.getName() + ".data").toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Starts LaunchActivity with the intent in a new process (no shared WebView, no FileProvider
     * roots cached), waits for the update check and opens MainActivity.
     */
    public static MainActivity startApp(Intent launchIntent) {
        ReflectionHelpers.setStaticField(WebViewSingleton.class, "instance", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launchIntent).setup();
        Activity launch = controller.get();
        final Intent[] next = new Intent[1];
        if (!idleUntil(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null, 30000)) {
            throw new AssertionError("LaunchActivity started nothing");
        }
        if (launch.isFinishing()) {
            controller.pause().stop().destroy();
        }
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        return main.get();
    }

    /** A start from the launcher in a new process, the server holding the bundled updates. */
    public static MainActivity startApp() throws IOException {
        serveBundledUpdates();
        return startApp(new Intent());
    }

    public static WebView webView() {
        return WebViewSingleton.getInstance().getWebView();
    }

    private static Object bridgeObject() {
        return shadowOf(webView()).getJavascriptInterface("webkit");
    }

    /** webkit.doJavaFunc(name, param), as the page calls it. */
    public static void call(String name, String param) {
        invoke("doJavaFunc", name, param);
    }

    /** webkit.doRetJavaFunc(name, param), as the page calls it. */
    public static String ret(String name, String param) {
        return (String) invoke("doRetJavaFunc", name, param);
    }

    /** One of the bridge's direct methods. */
    public static Object invoke(String method, Object... args) {
        try {
            for (Method m : bridgeObject().getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(bridgeObject(), args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** Marks everything loaded so far as seen. */
    public static void clearUrls() {
        RecordingWebView.URLS.clear();
    }

    /** The javascript: URLs loaded so far that contain the text. */
    public static List<String> urls(String contains) {
        List<String> out = new ArrayList<>();
        synchronized (RecordingWebView.URLS) {
            for (String u : RecordingWebView.URLS) {
                if (u.contains(contains)) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    /** Waits for a loaded URL containing the text and returns the first. */
    public static String awaitUrl(String contains, long millis) {
        if (!idleUntil(() -> !urls(contains).isEmpty(), millis)) {
            throw new AssertionError("no URL with " + contains + " in " + RecordingWebView.URLS);
        }
        return urls(contains).get(0);
    }
}
