/*
 * Exercises the app's download, upload and magic-eraser bridge calls against files placed in the
 * server root, and checks what the page is told through the URLs the harness records. Helpers
 * build loopback URLs, write PNG fixtures and ffmpeg-made clips, and register output streams on
 * the Robolectric content resolver so that the bytes the app saves to the album can be compared
 * with the source. Every test calls startApp first. An album stream is registered before the
 * download that should write that row.
 */
package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** Jobs 10 and 14: downloads, uploads and the magic eraser against the stub server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransfersTest {

    static String url(String p) {
        // Builds a URL on the loopback address at the harness PORT. p may carry a query string, as
        // in big.bin?rate=100000.
        return "http://127.0.0.1:" + PORT + "/" + p;
    }

    static String dl(String id, String type) {
        // Waits up to 60 s for a recorded URL that holds the callback name, the transfer id and
        // the given type in the app's JSON shape. For example, id 7 and type success match
        // downloadToShareasset-7","params":{"type":"success.
        return awaitUrl("downloadToShareasset-" + id + "\",\"params\":{\"type\":\"" + type, 60000);
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Fills a w×h ARGB bitmap with bg, draws a fg square, saves it as a PNG (creating parent
     * folders) and returns the bitmap for pixel checks. PNG is lossless, so the quality of 100 has
     * no effect.
     */
    static Bitmap png(File f, int w, int h, int bg, int fg, int l, int r) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(bg);
        Paint p = new Paint();
        p.setColor(fg);
        // l serves as both left and top, and r as both right and bottom, so png(..., 5, 9) colours
        // pixels 5 to 8 on both axes.
        new Canvas(b).drawRect(l, l, r, r, p);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return b;
    }

    static ShadowContentResolver resolver() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    // The bytes the app writes to the album as its n-th new media row.
    static ByteArrayOutputStream album(boolean video, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Picks row n of the external images or videos table, so album(false, 1) catches the first
        // image row and album(true, 2) the second video row.
        resolver().registerOutputStream((video ? MediaStore.Video.Media.getContentUri("external", n)
                : MediaStore.Images.Media.getContentUri("external", n)), out);
        return out;
    }

    @Test
    public void downloadsReportProgressSuccessFailureAndCancel() throws Exception {
        startApp();
        File img = new File(serverRoot(), "pic.png");
        png(img, 30, 30, Color.RED, Color.BLUE, 5, 9);
        ByteArrayOutputStream album = album(false, 1);
        // The argument is single-quoted JSON text. The value returned is the transfer id used in
        // every later match.
        String id = ret("downloadFileWithInfo", "{'fileUrl':'" + url("pic.png") + "'}");
        dl(id, "success");
        // This is awaited after success, so it only asserts that a progress report was recorded at
        // some point, not where it came in the order.
        dl(id, "process");
        // The download must reach the writable folder and the first album image row byte for byte.
        assertArrayEquals(bytes(img), bytes(new File(Utils.getWritablePath(), "pic.png")));
        assertArrayEquals(bytes(img), album.toByteArray());

        // This form takes a URL and a page path under shareasset, which formatJSPath turns into a
        // file on disk.
        id = (String) invoke("downloadToShareasset", url("pic.png"), "shareasset/dl/p.png");
        dl(id, "success");
        assertArrayEquals(bytes(img), bytes(new File(Utils.formatJSPath("shareasset/dl/p.png"))));

        // A file absent from the server root must end in failed.
        dl(ret("downloadFileWithInfo", "{'fileUrl':'" + url("none.png") + "'}"), "failed");

        Files.write(new File(serverRoot(), "big.bin").toPath(), new byte[400000]);
        // The test relies on this 400000-byte download still running when cancel is called after
        // its first progress report.
        id = ret("downloadFileWithInfo", "{'fileUrl':'" + url("big.bin?rate=100000") + "'}");
        dl(id, "process");
        call("cancelDownloadFileWithIdentifier", id);
        dl(id, "cancel");
        // Idles for 1.5 s on a condition that never holds, so that a late success or failed report
        // has time to appear before the count below.
        idleUntil(() -> false, 1500);
        // After a cancel, neither terminal report may follow for that id.
        assertEquals(0, urls(id + "\",\"params\":{\"type\":\"success").size() + urls(id + "\",\"params\":{\"type\":\"failed").size());
    }

    // A 2 s 640x360 video on the server, with a sine sound track or without, as the app reads it once downloaded.
    static File clip(String name, boolean sound) throws Exception {
        File clip = new File(serverRoot(), name);
        // A second lavfi sine input gives the clip an audio stream. Without it, the clip has video
        // only.
        String audio = sound ? "-f lavfi -i sine " : "";
        // Splitting on spaces works only while no argument holds a space, so the clip name must
        // not contain one. A non-zero ffmpeg exit fails the test.
        assertEquals(0, new ProcessBuilder(("ffmpeg -y -v error -f lavfi -i testsrc=size=640x360:rate=30 " + audio
                + "-t 2 -pix_fmt yuv420p " + clip.getPath()).split(" ")).inheritIO().start().waitFor());
        // The app's retriever is primed with width, height, duration in ms and frame count. At 30
        // fps, 2 s gives 60 frames.
        String[] meta = {"640", "360", "2000", "60"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT};
        for (int i = 0; i < 4; i++) {
            // The metadata is keyed by the downloaded copy's path under getWritablePath, not by
            // the server file.
            ShadowMediaMetadataRetriever.addMetadata(Utils.getWritablePath() + "/" + name, keys[i], meta[i]);
        }
        return clip;
    }

    @Test
    public void videoWithHeadpicAndNicknameGetsEndCard() throws Exception {
        startApp();
        png(new File(serverRoot(), "head.png"), 64, 64, Color.YELLOW, Color.BLACK, 20, 40);
        File clip = clip("clip.mp4", true);
        // Rows 1 and 2 catch the plain save and the end-card save of the two downloads below.
        ByteArrayOutputStream plain = album(true, 1);
        ByteArrayOutputStream ended = album(true, 2);
        dl(ret("downloadFileWithInfo", "{'fileUrl':'" + url("clip.mp4") + "'}"), "success");
        assertArrayEquals(bytes(clip), plain.toByteArray());
        // Debug logging is turned on only before the second download, so only its commands are
        // counted under the TMeme tag.
        MemeLog.setDebuggable(true);
        String id = ret("downloadFileWithInfo", "{'fileUrl':'" + url("clip.mp4") + "','headpic':'" + url("head.png") + "','nickname':'Ann'}");
        dl(id, "success");
        // last frame, end clip, joined: each ffmpeg step once
        assertEquals(3, ShadowLog.getLogsForTag("TMeme").stream().filter(l -> l.msg.startsWith("runCmd=>")).count());
        File out = new File(Utils.getWritablePath(), "outputFile.mp4");
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                out.getPath()).start();
        // ffprobe prints only the container duration. A value over 2.8 s means something was
        // appended to the 2 s source.
        double seconds = Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
        assertTrue("duration " + seconds, seconds > 2.8);
        // The joined file in the writable folder must be exactly what went into the second video
        // row.
        assertArrayEquals(bytes(out), ended.toByteArray());

        // No sound track: the end card's command fails and hands on nothing, not the last result.
        clip("mute.mp4", false);
        // The mute download must write nothing to row 3. The same row is registered again for the
        // unreadable clip below, which expects to be the third video row written.
        ByteArrayOutputStream none = album(true, 3);
        dl(ret("downloadFileWithInfo", "{'fileUrl':'" + url("mute.mp4") + "','headpic':'" + url("head.png") + "','nickname':'Ann'}"), "success");
        // The outputFile.mp4 left by the first run must be gone after this one.
        assertFalse(out.exists());
        assertEquals(0, none.size());

        // A video the device can't open is saved as it came.
        File bad = clip("bad.mp4", true);
        // The retriever throws for this path, so the app cannot read the clip and must keep the
        // download unchanged.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Utils.getWritablePath() + "/bad.mp4"), new IllegalArgumentException());
        ByteArrayOutputStream plainBad = album(true, 3);
        dl(ret("downloadFileWithInfo", "{'fileUrl':'" + url("bad.mp4") + "','headpic':'" + url("head.png") + "','nickname':'Ann'}"), "success");
        assertArrayEquals(bytes(bad), plainBad.toByteArray());
    }

    @Test
    public void uploadReportsProgressSuccessFailureAndCancel() throws Exception {
        startApp();
        // formatJSPath maps shareasset/up.bin onto disk; the same page path is passed as filePath
        // below.
        File f = new File(Utils.formatJSPath("shareasset/up.bin"));
        f.getParentFile().mkdirs();
        byte[] data = new byte[300000];
        // Seeding the generator with 1 makes the 300000 bytes the same on every run.
        new Random(1).nextBytes(data);
        Files.write(f.toPath(), data);
        // The string is left open at serverUrl, so each call appends its own server URL plus the
        // closing quote and brace.
        String info = "{'filePath':'shareasset/up.bin','userToken':'t','path':'ups','keepname':true,'serverUrl':'";
        String id = ret("uploadFileWithInfo", info + url("upload") + "'}");
        String ok = awaitUrl("uploadSuccess('" + id + "','{", 20000);
        assertFalse(urls("syncUploadProgress('" + id + "',").isEmpty());
        // The success JSON must carry the MD5 of the local file, and the server must hold the same
        // bytes under ups with the name kept.
        assertTrue(ok, ok.contains("\"md5\":\"" + Utils.getFileMD5(f) + "\""));
        assertArrayEquals(data, bytes(new File(serverRoot(), "ups/up.bin")));

        // Port 1 on loopback serves as a server the upload cannot reach, so it must be reported as
        // uploadFailed.
        awaitUrl("uploadFailed('" + ret("uploadFileWithInfo", info + "http://127.0.0.1:1/upload'}"), 20000);

        id = ret("uploadFileWithInfo", info + url("upload") + "'}");
        call("cancelUploadFileWithIdentifier", id);
        // Cancel is reported as uploadCancel(id), without the quotes the other upload callbacks
        // use.
        awaitUrl("uploadCancel(" + id + ")", 5000);
        idleUntil(() -> false, 1500);
        assertEquals(0, urls("uploadSuccess('" + id).size() + urls("uploadFailed('" + id).size());

        // Transfers started in one loop each get a tag of their own.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            ids.add(ret("downloadFileWithInfo", "{'fileUrl':'" + url("none.png") + "'}"));
            ids.add(ret("uploadFileWithInfo", info + "http://127.0.0.1:1/upload'}"));
        }
        // Ten downloads and ten uploads must give 20 distinct ids. Any collision, even between a
        // download and an upload, shrinks the set.
        assertEquals(20, ids.size());
    }

    @Test
    public void magicEraserFillsOnlyTheMaskedArea() throws Exception {
        startApp();
        // The image is 40x40 red with a green square over 16..23. The mask is black with a white
        // square over 12..27, which covers the whole green square.
        Bitmap src = png(new File(Utils.formatJSPath("shareasset/img.png")), 40, 40, Color.RED, Color.GREEN, 16, 24);
        png(new File(Utils.formatJSPath("shareasset/mask.png")), 40, 40, Color.BLACK, Color.WHITE, 12, 28);
        call("magicEraser", "{'image':'shareasset/img.png','mask':'shareasset/mask.png'}");
        String r = awaitUrl("magicEraserResult", 20000);
        // Takes the text between "params":" and the last quote, which is the result's page path.
        // The 10 is the length of "params":".
        String path = r.substring(r.indexOf("\"params\":\"") + 10, r.lastIndexOf("\""));
        assertTrue(path, path.endsWith(".png"));
        Bitmap out = BitmapFactory.decodeFile(Utils.formatJSPath(path));
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                // Inside the mask the pixel may be anything but green. Outside it, every pixel
                // must equal the source exactly, which works because PNG is lossless.
                boolean masked = x >= 12 && x < 28 && y >= 12 && y < 28;
                assertTrue(x + "," + y, masked ? out.getPixel(x, y) != Color.GREEN : out.getPixel(x, y) == src.getPixel(x, y));
            }
        }
        // Clears the recorded URLs so the empty-result match below cannot see the first call's
        // report.
        clearUrls();
        call("magicEraser", "{'image':'shareasset/none.png','mask':'shareasset/mask.png'}");
        // A missing image must be answered with an empty string as params.
        awaitUrl("\"magicEraserResult\",\"params\":\"\"", 20000);
    }
}
