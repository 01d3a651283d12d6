/*
 * Exercises the page bridge's file jobs on the app's writable folder: document files, zips, an
 * empty image, the cache size, the FFmpeg resource cache with sliced base64 reads, the role cache
 * and device facts. Each test starts the app, clears the recorded URLs and asks the bridge for its
 * writable root. It then checks results on disk under that root or in the strings the bridge
 * returns. Callbacks from native code to the page are awaited by name among the recorded URLs.
 */
package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.awaitUrl;
import static com.lorvefen.tmeme.AppHarness.call;
import static com.lorvefen.tmeme.AppHarness.invoke;
import static com.lorvefen.tmeme.AppHarness.ret;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.lorvefen.tmeme.mycommon.MemeLog;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.stream.Collectors;

/** Jobs 2-5: document files, resource cache, role cache and device info, through the page bridge. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeFilesTest {
    /**
     * Writable root as the bridge reports it; set by start() and put in front of every relative
     * path by f().
     */
    private String root;

    private void start() throws Exception {
        AppHarness.startApp();
        AppHarness.clearUrls();
        root = ret("getUtilsWritablePath", "");
    }

    private File f(String rel) {
        return new File(root + "/" + rel);
    }

    private byte[] bytes(String rel) throws Exception {
        return Files.readAllBytes(f(rel).toPath());
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeding with the length gives the same bytes on every run, so a failure repeats.
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * Alternating keys and values become one JSON object: j("a", 1, "b", true) gives
     * {"a":1,"b":true}.
     */
    private static String j(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o.toString();
    }

    private void save(String path, String text) {
        // With istext set, the base64 field carries plain text, as the unchanged read-back of
        // "héllo" shows.
        call("saveFileToDocument", j("path", path, "istext", true, "base64", text));
    }

    @Test
    public void documentFiles() throws Exception {
        start();
        assertEquals(AppImpl.getAppContext().getFilesDir().getAbsolutePath(), root);
        save("docs/a/t.txt", "héllo");
        assertEquals("héllo", new String(bytes("docs/a/t.txt"), StandardCharsets.UTF_8));

        byte[] bin = random(3000);
        // Base64.DEFAULT wraps lines, so the save must accept a data URL prefix and embedded line
        // breaks.
        String b64 = "data:application/octet-stream;base64," + Base64.encodeToString(bin, Base64.DEFAULT);
        // The cut can fall inside a base64 group, so only the joined chunks form valid data.
        int half = b64.length() / 2;
        call("saveFileToDocument", j("path", "docs/a/b.bin", "base64", b64.substring(0, half), "index", 0, "length", 2));
        // After chunk 0 of 2 the file does not exist yet; it appears only once the last index
        // arrives.
        assertEquals("false", ret("isFileExist", "docs/a/b.bin"));
        call("saveFileToDocument", j("path", "docs/a/b.bin", "base64", b64.substring(half), "index", 1, "length", 2));
        assertArrayEquals(bin, bytes("docs/a/b.bin"));
        // isFileExist takes an absolute path as well as one relative to the root.
        assertEquals("true", ret("isFileExist", root + "/docs/a/b.bin"));

        // A folder target keeps the file's name (docs/c/t.txt), a folder source copies its
        // contents (docs/d/b.bin), and a target ending in a file name renames the copy
        // (docs/e/t2.txt).
        call("copyFileInDocument", j("from", "docs/a/t.txt", "to", "docs/c"));
        assertEquals("héllo", new String(bytes("docs/c/t.txt"), StandardCharsets.UTF_8));
        call("copyFileInDocument", j("from", "docs/a", "to", "docs/d"));
        assertArrayEquals(bin, bytes("docs/d/b.bin"));
        call("copyFileInDocument", j("from", "docs/a/t.txt", "to", "docs/e/t2.txt"));
        assertTrue(f("docs/e/t2.txt").isFile());
        // Compared as sets because the listing order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("b.bin", "t.txt")), new HashSet<>(JSONArray.fromObject(ret("getFileList", "docs/d"))));
        call("deleteFileInDocument", "docs/d");
        assertEquals("false", ret("isFileExist", "docs/d"));

        // A zip holding one top folder: unpacked as is, or stripped of that folder when existfile is missing.
        save("pack/top/t.txt", "zipped");
        call("zipPathToZipFile", j("path", "pack", "zipfile", "z/p.zip"));
        assertTrue(f("z/p.zip").length() > 0);
        // The stale file shows that unpacking into u1 replaces what the folder held.
        save("u1/old.txt", "stale");
        // Here the top folder is dropped, so t.txt lands directly in u1; naming u2/top/t.txt below
        // keeps the folder, and leaving existfile out keeps the zip's layout.
        call("unzipFileToPath", j("zipfile", "z/p.zip", "path", "u1", "existfile", "u1/t.txt"));
        assertEquals("zipped", new String(bytes("u1/t.txt"), StandardCharsets.UTF_8));
        assertFalse(f("u1/top").exists() || f("u1/old.txt").exists());
        call("unzipFileToPath", j("zipfile", "z/p.zip", "path", "u2", "existfile", "u2/top/t.txt"));
        assertTrue(f("u2/top/t.txt").isFile());
        call("unzipFileToPath", j("zipfile", "z/p.zip", "path", "u3"));
        assertTrue(f("u3/top/t.txt").isFile());

        call("createEmptyImage", j("width", 30, "height", 20, "path", "img/e.png"));
        Bitmap bm = BitmapFactory.decodeFile(f("img/e.png").getPath());
        assertEquals(30, bm.getWidth());
        assertEquals(20, bm.getHeight());
        // A pixel value of 0 is fully transparent.
        assertEquals(0, bm.getPixel(5, 5));

        f("updates/Pandora/shareasset/temp/x").mkdirs();
        Files.write(f("updates/Pandora/shareasset/temp/x/c.bin").toPath(), new byte[2048]);
        // 2048 bytes in temp report as 2.0, so the figure is in kilobytes.
        assertEquals(2.0, JSONObject.fromObject(ret("getCacheSize", "")).getDouble("cache"), 0);
        call("clearCache", "");
        // Waiting for the getCacheSizeAgain callback makes sure clearing has finished before the
        // size is read again.
        assertTrue(awaitUrl("getCacheSizeAgain", 5000).contains("ocBridge_doRegistAction"));
        assertEquals(0.0, JSONObject.fromObject(ret("getCacheSize", "")).getDouble("cache"), 0);
        // Clearing empties temp but keeps the folder itself.
        assertTrue(f("updates/Pandora/shareasset/temp").isDirectory());
    }

    @Test
    public void resourceCache() throws Exception {
        start();
        byte[] mp3 = random(20000);
        Files.write(f("rec.mp3").toPath(), mp3);
        for (String n : new String[]{"r1.mp3", "r2.mp3", "r3.wav"}) {
            invoke("saveFFmpegResourceToCache", "rec.mp3", "ffmpegResourceCache/" + n);
        }
        assertArrayEquals(mp3, bytes("ffmpegResourceCache/r3.wav"));
        // The order names gone.mp3, which is not cached, and leaves out r2.mp3; the listing keeps
        // the given order for known names, drops unknown ones and appends the rest.
        call("saveResourceCacheListSort", "[\"r3.wav\",\"gone.mp3\",\"r1.mp3\"]");
        assertEquals("[\"r3.wav\",\"r1.mp3\",\"r2.mp3\"]", ret("getResourceCacheList", ""));

        String p = "ffmpegResourceCache/r1.mp3";
        int n = Integer.parseInt(ret("getFFmpegResourceBase64", p));
        String whole = "data:audio/mp3;base64," + Base64.encodeToString(mp3, Base64.NO_WRAP);
        // Slices are 10000 characters of the data URL, rounded up: 20000 bytes give 26668 base64
        // characters plus the 22-character prefix, 26690 in all, so 3 slices.
        assertEquals((whole.length() + 9999) / 10000, n);
        // Index n, one past the last slice, answers an empty string.
        assertEquals("", ret("getFFmpegResourceBase64ByIndex", j("pathName", p, "index", n)));
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < n; i++) {
            got.append(ret("getFFmpegResourceBase64ByIndex", j("pathName", p, "index", i)));
        }
        assertEquals(whole, got.toString());
        // The last slice ends the transfer; a missing file has no slices.
        assertEquals("", ret("getFFmpegResourceBase64ByIndex", j("pathName", p, "index", 0)));
        assertEquals("0", ret("getFFmpegResourceBase64", "ffmpegResourceCache/none.mp3"));
        // The .wav name gets the audio/x-wav type; with the same bytes, the count is again 3.
        assertTrue(ret("getFFmpegResourceBase64", "ffmpegResourceCache/r3.wav").equals("3")
                && ret("getFFmpegResourceBase64ByIndex", j("pathName", "ffmpegResourceCache/r3.wav", "index", 0)).startsWith("data:audio/x-wav;base64,"));

        call("deleteResourceCache", p);
        // Deleting r1.mp3 leaves the others in their saved order.
        assertEquals("[\"r3.wav\",\"r2.mp3\"]", ret("getResourceCacheList", ""));
    }

    @Test
    public void roleCache() throws Exception {
        start();
        byte[] png = random(500);
        String b64 = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        saveRole("a.png", b64, 1);
        saveRole("b.png", b64, 1);
        saveRole("c.png", b64, 2);
        JSONArray list = roles("1");
        assertEquals("[\"a.png\",\"b.png\"]", names(list));
        // Each entry's path is relative to updates/Pandora and leads to the decoded image bytes.
        assertArrayEquals(png, bytes("updates/Pandora/" + list.getJSONObject(1).getString("path")));

        // The page sends back the list it got, re-sorted.
        call("updateMKRoleSort", new JSONArray().element(list.get(1)).element(list.get(0)).toString());
        assertEquals("[\"b.png\",\"a.png\"]", names(roles("1")));
        call("deleteMKRoleCache", "b.png");
        assertEquals("[\"a.png\"]", names(roles("1")));
        assertEquals("[\"c.png\"]", names(roles("2")));
        // An image that is not base64 still answers the page.
        saveRole("bad.png", "%%not base64%%", 1);
        // An image that fails to decode is not added to the list.
        assertEquals("[\"a.png\"]", names(roles("1")));
    }

    private void saveRole(String name, String base64, int type) {
        // Clearing first keeps awaitUrl from matching an earlier save's callback.
        AppHarness.clearUrls();
        call("saveMKRoleCache", j("name", name, "base64", base64, "type", type));
        assertTrue(awaitUrl("saveMKRoleCache", 5000).contains("ocBridge_doRegistAction"));
    }

    private static JSONArray roles(String type) {
        return JSONArray.fromObject(ret("getShareassetFile", type));
    }

    private static String names(JSONArray roles) {
        JSONArray out = new JSONArray();
        for (Object o : roles) {
            // Only names are compared; paths and other fields are left out.
            out.add(((JSONObject) o).getString("name"));
        }
        return out.toString();
    }

    @Test
    public void deviceInfo() throws Exception {
        start();
        // "en" comes from Robolectric's default locale.
        assertEquals("en", ret("getLanguage", ""));
        String uuid = ret("getDeviceUUID", "");
        // 36 characters of hex digits and dashes; the repeated call shows the value is kept, not
        // made anew.
        assertTrue(uuid.matches("[0-9a-f-]{36}"));
        assertEquals(uuid, ret("getDeviceUUID", ""));
        assertEquals("false", ret("isSystemDarkStyle", ""));
        assertEquals("false", ret("getDebug", ""));
        assertEquals("0", ret("getActivationType", ""));
        assertEquals("{}", ret("getDraftBoxInfo", ""));
        assertTrue(ret("getJSVersion", "").matches("\\d+\\|\\d+"));
        // This build is not debuggable, so the log is off; a debug build switches it on.
        call("console", "dropped");
        assertTrue(ShadowLog.getLogsForTag("TMeme").isEmpty());
        // Switching the flag on at run time takes effect on the next console call.
        MemeLog.setDebuggable(true);
        call("console", "page says hi");
        call("console", null);
        // A null message is logged as console.log(<null>).
        assertEquals("[page says hi, console.log(<null>)]", ShadowLog.getLogsForTag("TMeme").stream().map(l -> l.msg).collect(Collectors.toList()).toString());
    }

    @Test
    @Config(qualifiers = "zh-rTW-night")
    public void traditionalChineseAndDarkStyle() throws Exception {
        start();
        assertEquals("zh-Hant", ret("getLanguage", ""));
        assertEquals("true", ret("isSystemDarkStyle", ""));
    }
}
