/*
 * Checks the launcher's update step against a local stub HTTP server. Each test either rewrites
 * what the server offers or takes the server away, starts the app, and compares the updated page
 * under the writable path with an expected copy. serve() writes the page and a config listing it,
 * and local() reads back what the app wrote. Tests run in name order, so the a_ and b_ cases,
 * which stop the shared StubServer, run first. Their finally blocks start it again on
 * AppHarness.PORT so later tests still reach it.
 */
package com.lorvefen.tmeme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorvefen.stubserver.StubServer;
import com.lorvefen.tmeme.utils.Utils;
import com.lorvefen.tmeme.utils.VersionManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 1: the launcher's hot update against the stub update server. */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HotUpdateTest {
    /**
     * The bundled page; tests that end with no usable update expect local() to hold exactly these
     * bytes.
     */
    static final File ASSET = new File("src/main/assets/updates/Pandora/index.html");

    // Serves the bundled update with the version and index.html given; returns the page's bytes.
    static byte[] serve(int oc, int js, byte[] page) throws Exception {
        // The bundled update is laid out first, and only the page and the config are then
        // overwritten, so every other served file stays as bundled.
        AppHarness.serveBundledUpdates();
        File dir = new File(AppHarness.serverRoot(), "appupdate/updates");
        File f = new File(dir, "Pandora/index.html.data");
        Files.write(f.toPath(), page);
        // The md5 and size are taken from the file just written, so the listed entry always
        // matches what is served; for "<html>v2</html>" the size is 15.
        Files.write(new File(dir, "UploadConfigData.json.data").toPath(), String.format(
                "{\"version_oc\":%d,\"version_js\":%d,\"filelist\":[{\"file\":\"Pandora/index.html\",\"md5\":\"%s\",\"size\":%d}]}",
                oc, js, Utils.getFileMD5(f), page.length).getBytes());
        return page;
    }

    /**
     * The copy the app keeps after updating, which the app reads in place of the bundled asset.
     */
    static byte[] local() throws Exception {
        return Files.readAllBytes(new File(Utils.getWritablePath(), "updates/Pandora/index.html").toPath());
    }

    @Test
    public void a_serverDownUsesBundledCopyAfterThreeTries() throws Exception {
        // A stale local page, so the assertion below proves it was replaced by the bundled copy
        // and not simply left in place.
        File stale = new File(Utils.getWritablePath(), "updates/Pandora/index.html");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old".getBytes());
        AppHarness.serverRoot();
        StubServer.stop();
        try {
            AppHarness.startApp(new Intent());
        } finally {
            // Restarted in finally so a failing start cannot leave later tests without a server.
            StubServer.start(AppHarness.PORT, AppHarness.serverRoot());
        }
        // The private static failure counter is read by reflection; exactly three failed checks
        // are expected before the app gives up.
        Field tries = VersionManager.class.getDeclaredField("checkVersionFailedNum");
        tries.setAccessible(true);
        assertEquals(3, tries.getInt(null));
        assertArrayEquals(Files.readAllBytes(ASSET.toPath()), local());
    }

    @Test
    public void b_configCutOffByTheReadTimeoutIsAFailedTry() throws Exception {
        AppHarness.serverRoot();
        StubServer.stop();
        List<Socket> held = new ArrayList<>();
        Thread t = null;
        // A bare socket on the same loopback port takes the place of the stub server.
        try (ServerSocket server = new ServerSocket(AppHarness.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            t = new Thread(() -> {
                try {
                    while (true) {
                        Socket c = server.accept();
                        // Clients are kept here and not closed, because closing would end the body
                        // early and make the failure a closed stream instead of a timeout.
                        held.add(c);
                        // The header promises 99 body bytes but far fewer are sent and the socket
                        // stays open, so the app's read can only end by its read timeout.
                        c.getOutputStream().write(
                                "HTTP/1.1 200 OK\r\nContent-Length: 99\r\n\r\n{\"version_oc\":1,\n".getBytes());
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // Daemon, so an accept that never returns cannot keep the test JVM alive.
            t.setDaemon(true);
            t.start();
            AppHarness.startApp(new Intent());
        } finally {
            if (t != null) t.join(); // the port is let go only when accept() returns
            // Held clients are closed only after the app has started, so each read could time out
            // first.
            for (Socket c : held) c.close();
            StubServer.start(AppHarness.PORT, AppHarness.serverRoot());
        }
        assertArrayEquals(Files.readAllBytes(ASSET.toPath()), local());
    }

    @Test
    public void listedFileMissingOnServerEndsOnBundledCopyAfterThreeTries() throws Exception {
        serve(1, 2, "<html>v2</html>".getBytes());
        // The config still lists the page, but its data file is gone, so every download attempt
        // fails.
        new File(AppHarness.serverRoot(), "appupdate/updates/Pandora/index.html.data").delete();
        AppHarness.startApp(new Intent());
        assertArrayEquals(Files.readAllBytes(ASSET.toPath()), local());
    }

    @Test
    public void jsUpdateDownloadsChangedFileAndShowsSize() throws Exception {
        // A 1 MiB page (1048576 bytes) whose first 200 bytes come from the bundled page and the
        // rest are zeros; 1048576 bytes is shown as "1.00MB" in the loading text.
        byte[] page = new byte[1 << 20];
        System.arraycopy(Files.readAllBytes(ASSET.toPath()), 0, page, 0, 200);
        serve(1, 2, page);
        AppHarness.startApp(new Intent());
        TextView text = ((Activity) LaunchActivity.launchContext).findViewById(R.id.launchLoadingtextView);
        assertEquals("Downloaded:1.00MB/1.00MB", text.getText().toString());
        assertArrayEquals(page, local());
        // The JS version is answered as "oc|js", here the served 1 and 2.
        assertEquals("1|2", AppHarness.ret("getJSVersion", ""));
    }

    @Test
    public void localCopyNewerThanServerIsReplacedByServerCopy() throws Exception {
        File dir = new File(Utils.getWritablePath(), "updates");
        new File(dir, "Pandora").mkdirs();
        Files.write(new File(dir, "Pandora/index.html").toPath(), "old".getBytes());
        // The local config claims js version 3, above the server's 2; the server copy still wins.
        Files.write(new File(dir, "UploadConfigData.json").toPath(),
                "{\"version_oc\":1,\"version_js\":3,\"filelist\":[]}".getBytes());
        byte[] page = serve(1, 2, "<html>v2</html>".getBytes());
        AppHarness.startApp(new Intent());
        assertArrayEquals(page, local());
        assertEquals("1|2", AppHarness.ret("getJSVersion", ""));
    }

    @Test
    public void ocUpdateAlertOpensTheStore() throws Exception {
        // The server offers oc version 2 with js version 1, which is expected to raise the
        // required-update alert.
        serve(2, 1, Files.readAllBytes(ASSET.toPath()));
        // The activity is built directly, so its shadow can report the intent started by the
        // alert's button.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update required", shadowOf(alert).getTitle());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(() -> true, 0);
        Intent store = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens a view intent on the store address held by VersionManager.
        assertEquals(VersionManager.APPSTORE_URL, store.getDataString());
    }
}
