/*
 * Drives the app's start path as a device would: the Application from the manifest, the launcher
 * screen, the activity the launcher starts, and a bridge round trip on the loaded page. The
 * launcher screen is saved as a PNG for inspection, and MainActivity is built from the launcher's
 * own intent.
 */
package com.lorvefen.tmeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorvefen.tmeme.utils.VersionManager;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Robolectric creates AppImpl from the manifest and starts the launcher, which checks the
 * stub update server and opens MainActivity on the page. Also the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherChecksUpdatesThenShowsThePage() throws Exception {
        // The stub update server must be serving before the launcher is set up, because the
        // launcher checks it then.
        AppHarness.serveBundledUpdates();
        System.out.println("AppImpl created: " + RuntimeEnvironment.getApplication().getClass().getName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppImpl);

        Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent()).setup().get();
        System.out.println("LaunchActivity shown; update check against " + VersionManager.Update_Server_Url);
        View root = launch.getWindow().getDecorView();
        // Math.max keeps each side at least 1 pixel, since createBitmap rejects a zero size when
        // the decor view has not been laid out.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/launch-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launch screen written to " + png);

        // A one-element array lets the lambda hand out the intent it found.
        final Intent[] next = new Intent[1];
        // The wait is needed because the launcher starts MainActivity only after its update check
        // ends, here within 30000 ms.
        assertTrue(AppHarness.idleUntil(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null, 30000));
        System.out.println("Update check finished, JS version " + VersionManager.JSVersion);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        String page = shadowOf(AppHarness.webView()).getLastLoadedUrl();
        System.out.println("MainActivity shows " + page);
        assertTrue(page, page.startsWith("file://") && page.contains("/updates/Pandora/index.html"));
        assertTrue(main.findViewById(android.R.id.content) != null);

        AppHarness.call("vueMounted", "");
        JSONObject bundled = JSONObject.fromObject(new String(Files.readAllBytes(
                Paths.get("src/main/assets/updates/UploadConfigData.json")), StandardCharsets.UTF_8));
        // The expected answer joins version_oc and version_js from the bundled config with a pipe,
        // so 3 and 41 would give "3|41".
        assertEquals(bundled.get("version_oc") + "|" + bundled.get("version_js"), AppHarness.ret("getJSVersion", ""));
    }
}
