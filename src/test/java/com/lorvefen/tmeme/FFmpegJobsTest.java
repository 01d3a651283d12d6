/*
 * Runs the bridge's media jobs on real files made by the ffmpeg and ffprobe command-line tools,
 * which must be on the host's PATH. Each video is made at a known size and length, and that
 * metadata is given to Robolectric's MediaMetadataRetriever shadow, which reports only what it is
 * given. Album saves go to a shadow content resolver whose output streams keep the bytes and
 * record when they close. A test can therefore wait for a save to finish and then read the file.
 * Watermarks are checked by pixel colour in the first frame, with ffmpeg extracting that frame.
 */
package com.lorvefen.tmeme;

import static android.media.MediaMetadataRetriever.*;
import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvefen.tmeme.utils.Utils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

/** Job 8 (FFmpeg) and the watermark paths of job 9, run through the page bridge on ffmpeg-made media. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FFmpegJobsTest {
    private MainActivity main;
    private String root;
    private ShadowContentResolver media;
    /**
     * Bytes written to each album row, created on first open by the stream suppliers registered in
     * start().
     */
    private final Map<Uri, ByteArrayOutputStream> rows = new HashMap<>();
    /**
     * Synchronized, so rows marked as closed by whichever thread closes a stream are seen by the
     * polling in album().
     */
    private final Set<Uri> closed = Collections.synchronizedSet(new HashSet<>());

    @Before
    public void start() throws Exception {
        main = startApp();
        root = Utils.getWritablePath();
        // The host's MediaStore: keeps the bytes written to each new album row.
        media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // album() relies on the k-th insert statement's row having id k + 1, counted from this
        // start value.
        media.setNextDatabaseIdForInserts(0);
        // Suppliers cover ids 1 to 8 for both images and video; a row beyond id 8 has no stream
        // registered.
        for (int i = 1; i < 9; i++) {
            for (String t : new String[]{"images", "video"}) {
                Uri u = Uri.parse("content://media/external/" + t + "/media/" + i);
                // computeIfAbsent hands back the same stream if a row is opened twice, and close()
                // only marks the row, so its bytes stay readable.
                media.registerOutputStreamSupplier(u, () -> rows.computeIfAbsent(u, k -> new ByteArrayOutputStream() {
                    public void close() {
                        closed.add(u);
                    }
                }));
            }
        }
        clearUrls();
    }

    private static JSONObject j(String s) {
        // Single quotes become double quotes so JSON can be written inline; an apostrophe inside a
        // value would be turned too.
        return JSONObject.fromObject(s.replace('\'', '"'));
    }

    private static void ff(String... args) throws Exception {
        // -y overwrites the paths that cases reuse; inheritIO puts ffmpeg's errors in the test
        // log, and any non-zero exit fails the test.
        List<String> c = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        c.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(c).inheritIO().start().waitFor());
    }

    /** A blue 640x360 video of the given length, and what the device's retriever reports for it. */
    private String video(String jsPath, int secs) throws Exception {
        String p = Utils.formatJSPath(jsPath);
        new File(p).getParentFile().mkdirs();
        // At 10 frames per second, secs seconds hold secs*10 frames, so a 2-second video is given
        // 2000 ms and 20 frames below.
        ff("-f", "lavfi", "-i", "color=c=0x2040c0:s=640x360:r=10", "-t", "" + secs, "-pix_fmt", "yuv420p", p);
        DataSource d = DataSource.toDataSource(p);
        ShadowMediaMetadataRetriever.addMetadata(d, METADATA_KEY_DURATION, secs * 1000 + "");
        ShadowMediaMetadataRetriever.addMetadata(d, METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(d, METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(d, METADATA_KEY_VIDEO_FRAME_COUNT, secs * 10 + "");
        return p;
    }

    /** The watermark (bottom left, 180x60 at 20,280 on 640x360) lightens the blue there and nowhere else. */
    private static void assertWatermarked(File f) throws Exception {
        File png = new File(f + ".png");
        ff("-i", f.getPath(), "-frames:v", "1", png.getPath());
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        assertEquals(640, b.getWidth());
        // Pixel (110,310) lies inside the 20..200 by 280..340 box, and (530,50) lies well outside
        // it. The blue 0x2040c0 has a red value of 0x20, so unmarked pixels stay below 0x40, and
        // the mark must lift red above 0x90.
        int mark = Color.red(b.getPixel(110, 310)), plain = Color.red(b.getPixel(530, 50));
        assertTrue(f + ": " + mark + " vs " + plain, plain < 0x40 && mark > 0x90);
    }

    /** The bytes the app wrote into the album row it made for the file name. */
    private File album(String name) throws Exception {
        Uri[] row = new Uri[1];
        assertTrue(name, idleUntil(() -> {
            List<ShadowContentResolver.InsertStatement> s = media.getInsertStatements();
            for (int k = 0; k < s.size(); k++) {
                if (name.equals(s.get(k).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
                    // The row uri is the insert's table uri plus position + 1; the last matching
                    // insert wins, so a name saved twice resolves to its latest row.
                    row[0] = Uri.parse(s.get(k).getUri() + "/" + (k + 1));
                }
            }
            // A closed stream means the app finished writing; row[0] stays null until a name
            // matches, and closed never holds null.
            return closed.contains(row[0]);
        }, 30000));
        File f = File.createTempFile("album", name);
        Files.write(f.toPath(), rows.get(row[0]).toByteArray());
        return f;
    }

    @Test
    public void ffmpegRunCmdWritesTheOutputOrAnswersFalse() throws Exception {
        video("ffin/a.mp4", 1);
        // {in} takes each entry of the in array in turn; hstack of two 640-wide frames gives 1280,
        // and f%d numbers the two frames f1 and f2.
        call("ffmpegRunCmd", j("{'in':['ffin/a.mp4','ffin/a.mp4'],'out':'ffout/f%d.png','cmdstr':'ffmpeg -i {in} -i {in} -filter_complex [0][1]hstack -frames:v 2 {out}'}").toString());
        assertTrue(awaitUrl("runFFmpegWithParams", 30000).contains("\"params\":true"));
        assertEquals(1280, BitmapFactory.decodeFile(root + "/ffout/f2.png").getWidth());

        clearUrls();
        call("ffmpegRunCmd", j("{'in':'ffin/a.mp4','out':'ffout/b.mp4','cmdstr':'ffmpeg -i {in} -vf nosuchfilter {out}'}").toString());
        // An unknown filter makes ffmpeg fail, so the answer is false and no output file remains.
        assertTrue(awaitUrl("runFFmpegWithParams", 30000).contains("\"params\":false"));
        assertFalse(new File(root + "/ffout/b.mp4").exists());

        // Two calls in a row, three times: each command runs once, in turn.
        for (int k = 0; k < 3; k++) {
            clearUrls();
            for (String out : new String[]{"c", "d"}) {
                call("ffmpegRunCmd", j("{'in':'ffin/a.mp4','out':'ffout/" + out + ".png','cmdstr':'ffmpeg -i {in} -frames:v 1 {out}'}").toString());
            }
            // The result of this wait is not asserted: it only gives a third answer, if any, time
            // to arrive. Exactly two true answers then show that each command ran once.
            idleUntil(() -> urls("runFFmpegWithParams").size() > 2, 3000);
            assertEquals("[true, true]", urls("runFFmpegWithParams").stream().map(u -> "" + u.contains("\"params\":true")).collect(Collectors.toList()).toString());
        }
    }

    @Test
    public void generateSimpleVideoRunsTheCommandsInTurnAndAnswersACover() throws Exception {
        video("shareasset/t/clip.mp4", 1);
        Bitmap pic = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        String export = root + "/updates/Pandora/shareasset/rdAsset/exportVideoFile.mp4";
        // The retriever's frame at time 0 of the export is red, and the cover answered to the page
        // comes from that frame.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(export), 0, pic);

        // One resource carries image data under its name and the other points at an existing clip;
        // the second command reads the first one's output through {in}.
        JSONObject p = j("{'time':'7','reslist':[{'name':'pic.png','type':'image','base64':'data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "'},{'name':'clip.mp4','type':'video','base64':'shareasset/t/clip.mp4'}],"
                + "'cmdstrs':['ffmpeg -loop 1 -i pic.png -t 1 -r 10 -pix_fmt yuv420p {out}','ffmpeg -i {in} -i clip.mp4 -filter_complex [0][1]concat=n=2 {out}']}");
        call("generateSimpleVideo", p.toString());
        String done = awaitUrl("ffmpegGenerateVideoSuccess", 60000);
        assertTrue(done, done.contains("\"coverbase64\":\"data:image/png;base64,iVBOR") && done.contains("\"time\":\"7\""));
        // One of the progress reports is 0.5, sent after the first of the two commands.
        assertTrue(urls("ffmpegGenerateVideoProcess").toString().contains("\"process\":0.5"));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", export).start();
        // One second of still image plus the 1-second clip gives about 2.0 s, allowing 0.15 s
        // either way.
        assertEquals(2.0, Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim()), 0.15);
        // The copies between the steps leave no file open.
        List<Path> open = new ArrayList<>();
        // /proc/self/fd lists this JVM's open descriptors on Linux; links that disappear during
        // the walk are skipped.
        for (Path fd : Files.list(Paths.get("/proc/self/fd")).collect(Collectors.toList())) {
            try {
                open.add(Files.readSymbolicLink(fd));
            } catch (IOException gone) {
            }
        }
        // Only files under the writable root count, so the JVM's own jars and sockets are ignored.
        open.removeIf(f -> !f.startsWith(new File(root).getAbsolutePath()));
        assertEquals("[]", open.toString());
    }

    @Test
    public void generateRecordVideoGifCutsLongVideosOnly() throws Exception {
        // Each case gives the video length in seconds, the argument sent, and the expected start
        // of the GIF's base64, or empty for no GIF. The 12 s and 4 s videos get a GIF; the 2 s
        // video gets an empty answer.
        String[][] cases = {{"12", "0", "R0lGOD"}, {"4", " 1", "R0lGOD"}, {"2", "1", ""}};
        for (String[] c : cases) {
            video("shareasset/rdAsset/exportVideoFile.mp4", Integer.parseInt(c[0]));
            clearUrls();
            call("generateRecordVideoGif", c[1]);
            String u = awaitUrl("generateRecordVideoGifSuccess", 30000);
            assertTrue(c[0] + "s: " + u.substring(0, Math.min(200, u.length())),
                    u.contains("\"params\":\"" + (c[2].isEmpty() ? "\"" : "data:image/gif;base64," + c[2])));
        }
        // A video the device can't open gets no GIF.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Utils.formatJSPath("shareasset/rdAsset/exportVideoFile.mp4")), new IllegalArgumentException());
        clearUrls();
        call("generateRecordVideoGif", "0");
        assertTrue(awaitUrl("generateRecordVideoGifSuccess", 30000).contains("\"params\":\"\""));
    }

    @Test
    public void saveRDVideoToAlbumWithOrWithoutWatermark() throws Exception {
        String v = video("shareasset/rdAsset/exportVideoFile.mp4", 1);
        call("saveRDVideoToAlbum", "true");
        // The marked copy is saved as exportFFFile.mp4, while the unmarked save below stores the
        // export byte for byte under its own name.
        assertWatermarked(album("exportFFFile.mp4"));
        call("saveRDVideoToAlbum", "false");
        assertArrayEquals(Files.readAllBytes(new File(v).toPath()), Files.readAllBytes(album("exportVideoFile.mp4").toPath()));
    }

    @Test
    public void saveFileToPhotoLibraryWithWatermark() throws Exception {
        video("shareasset/temp/v.mp4", 1);
        call("saveFileToPhotoLibrary", "{\"path\":\"shareasset/temp/v.mp4\",\"watermark\":true}");
        assertTrue(awaitUrl("saveFileToPhotoLibraryResult", 30000).contains("true"));
        assertWatermarked(album("share.mp4"));
        // The source file remains after the save.
        assertTrue(new File(Utils.formatJSPath("shareasset/temp/v.mp4")).exists());

        ff("-f", "lavfi", "-i", "color=c=0x2040c0:s=640x360", "-frames:v", "1", Utils.formatJSPath("shareasset/temp/p.jpg"));
        clearUrls();
        call("saveFileToPhotoLibrary", "{\"path\":\"shareasset/temp/p.jpg\",\"watermark\":true}");
        assertTrue(awaitUrl("saveFileToPhotoLibraryResult", 30000).contains("true"));
        assertWatermarked(album("p.jpg"));

        clearUrls();
        call("saveFileToPhotoLibrary", "{\"path\":\"shareasset/temp/none.mp4\",\"watermark\":true}");
        assertTrue(awaitUrl("saveFileToPhotoLibraryResult", 30000).contains("false"));

        // A GIF that can't be read still gets an answer.
        Files.write(new File(Utils.formatJSPath("shareasset/temp/bad.gif")).toPath(), new byte[]{1, 2, 3});
        clearUrls();
        call("saveFileToPhotoLibrary", "{\"path\":\"shareasset/temp/bad.gif\",\"watermark\":true}");
        // Only the arrival of an answer is checked, not its value.
        awaitUrl("saveFileToPhotoLibraryResult", 30000);
    }

    @Test
    public void shareBySystemWithWatermarkSharesAMarkedCopy() throws Exception {
        video("shareasset/temp/v.mp4", 1);
        ff("-f", "lavfi", "-i", "color=c=0x2040c0:s=640x360", "-frames:v", "1", Utils.formatJSPath("shareasset/temp/p.jpg"));
        ff("-i", Utils.formatJSPath("shareasset/temp/v.mp4"), Utils.formatJSPath("shareasset/temp/g.gif"));
        for (String name : new String[]{"p.jpg", "g.gif", "v.mp4"}) {
            clearUrls();
            call("shareBySystem", "{\"text\":\"hi\",\"url\":\"shareasset/temp/" + name + "\",\"watermark\":true}");
            Intent[] next = new Intent[1];
            assertTrue(name, idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                    && Intent.ACTION_CHOOSER.equals(next[0].getAction()), 30000));
            Intent send = next[0].getParcelableExtra(Intent.EXTRA_INTENT);
            // The shared copy is "share." plus the extension: p.jpg becomes share.jpg, g.gif
            // share.gif, v.mp4 share.mp4.
            String shared = "share." + name.substring(2);
            assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(shared, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
            // The marked copy is written in the root folder and checked there.
            assertWatermarked(new File(root, shared));
            assertTrue(name, new File(Utils.formatJSPath("shareasset/temp/" + name)).exists());
            // Each share ends by hiding the loading view.
            assertTrue(idleUntil(() -> !urls("setLoadingVisible(false)").isEmpty(), 5000));
        }
        // Progress reaches the page as percentage text.
        assertTrue(urls("preparing:").toString().contains("preparing:50.0%"));

        // cancelShareAction while the watermark runs: nothing is shared and the loading stays for the page.
        clearUrls();
        call("shareBySystem", "{\"text\":\"hi\",\"url\":\"shareasset/temp/v.mp4\",\"watermark\":true}");
        call("cancelShareAction", "");
        File shared = new File(root, "share.mp4");
        // The marked copy appearing shows the watermark ran; the following idle, whose condition
        // is never true, gives a chooser 3 seconds to start.
        assertTrue(idleUntil(shared::exists, 30000));
        idleUntil(() -> false, 3000);
        Intent next;
        // Every activity started meanwhile is drained, and none may be the chooser.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_CHOOSER.equals(next.getAction()));
        }
        assertTrue(urls("setLoadingVisible(false)").isEmpty());
    }

    @Test
    public void cartoonDraftsKeepTheirSoundFolders() throws Exception {
        File cache = new File(root, "soundtouchCache");
        new File(cache, "s1").mkdirs();
        new File(cache, "s2").mkdirs();
        Files.write(new File(cache, "s1/a.pcm").toPath(), new byte[]{1, 2});
        Files.write(new File(cache, "s2/b.pcm").toPath(), new byte[]{3});
        // Only the type 0 sound folder s1 is stored with the draft; s2, of type 1, is not.
        String d1 = "{\"id\":\"d1\",\"sound\":[{\"type\":0,\"value\":\"s1\"},{\"type\":1,\"value\":\"s2\"}]}";
        call("saveCartoonDraft", d1);
        call("saveCartoonDraft", "{\"id\":\"d2\",\"sound\":[]}");
        // Saving d1 again still leaves two drafts in the list.
        call("saveCartoonDraft", d1);
        File drafts = new File(root, "makevideoDraft");
        assertTrue(new File(drafts, "d1/s1/a.pcm").exists());
        assertFalse(new File(drafts, "d1/s2").exists());
        JSONArray list = JSONArray.fromObject(ret("getCartoonDraftList", ""));
        assertEquals(2, list.size());

        // Unpacking puts s1 back into soundtouchCache, and afterwards s2 is gone from the cache.
        call("unpackCartoonDraft", "d1");
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(cache, "s1/a.pcm").toPath()));
        assertFalse(new File(cache, "s2").exists());

        // Deleting removes the list entry and the draft folder.
        call("deleteCartoonDraft", "d1");
        list = JSONArray.fromObject(ret("getCartoonDraftList", ""));
        assertEquals(1, list.size());
        assertEquals("d2", list.getJSONObject(0).getString("id"));
        assertFalse(new File(drafts, "d1").exists());
    }
}
