/*
 * Drives the page bridge's media jobs under Robolectric and checks what the page is told and which
 * intents the app starts. The nested Media provider serves the media-store rows that tests add to
 * its static list, and turns inserts into files. start() registers that provider, grants the given
 * permissions, starts the app, refuses its startup notification request and drains the started
 * activities. After that, each test calls a job and answers the resulting permission request or
 * intent through the activity's shadow. answer() then waits for the page call with the given key
 * and returns its params. Pick and capture results use result code -1, which is RESULT_OK.
 */
package com.lorvefen.tmeme;

import static android.Manifest.permission.*;
import static android.media.MediaMetadataRetriever.*;
import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.util.Base64;
import android.view.*;

import androidx.core.content.FileProvider;

import com.huantansheng.easyphotos.ui.EasyPhotosActivity;
import com.lorvefen.tmeme.utils.Utils;

import net.sf.json.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

/** Jobs 6, 7, 9: media pick, camera, file chooser, gallery, video and GIF info, share and save. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * Prefix of the extras a permission request intent carries; with NAMES it holds the asked
     * permissions and with RESULTS the answers.
     */
    static final String P = "android.content.pm.extra.REQUEST_PERMISSIONS_";
    /**
     * Set by start(); every helper that reads the activity's shadow needs start() to have run
     * first.
     */
    MainActivity main;

    /** The host's media store; inserts become files. */
    public static class Media extends ContentProvider {
        /**
         * Rows are id, kind ("images" or "video"), path, mime and duration in ms, in the cursor's
         * column order. The list is static and shared, so start() clears it for each test.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "kind", "_data", "mime_type", "duration"});
            String id = uri.getLastPathSegment();
            for (Object[] r : ROWS) {
                if (uri.getPath().contains("/" + r[1] + "/") && (id.equals("media") || id.equals("" + r[0]))) {
                    c.addRow(r);
                }
            }
            return c;
        }

        /**
         * The uri is ignored; the display name picks a file under external storage, so saving
         * "s.png" writes "saveds.png".
         */
        public Uri insert(Uri uri, ContentValues v) {
            return Uri.fromFile(shared("saved" + v.get("_display_name")));
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    void start(String... granted) throws Exception {
        Media.ROWS.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        main = startApp();
        permissions(false); // the start's notification request
        // Both queues of started activities are drained, so later started() and next() calls see
        // only the intents of the test.
        while (started() != null || shadowOf(main).getNextStartedActivity() != null) {
        }
        clearUrls();
    }

    /** The host answers the app's permission request. */
    void permissions(boolean grant) {
        // The next activity-for-result must be the permission request; its asked names and the
        // answers are sent back in the same extras.
        Intent req = started().intent;
        String[] asked = req.getStringArrayExtra(P + "NAMES");
        int[] res = new int[asked.length];
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        Arrays.fill(res, grant ? 0 : -1);
        if (grant) {
            // Granting on the application as well means later permission checks pass without
            // another prompt.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        shadowOf(main).receiveResult(req, -1, new Intent().putExtra(P + "NAMES", asked).putExtra(P + "RESULTS", res));
        // The next plain started activity is dropped, so it does not leak into later checks.
        shadowOf(main).getNextStartedActivity();
    }

    IntentForResult started() {
        // Each call removes the intent it returns, so two calls read two different intents.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    String next() {
        IntentForResult i = started();
        return i.intent.getAction() + " " + i.intent.getType() + " " + i.requestCode;
    }

    List<String> asked() {
        return List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    void result(String kind, int id) {
        // A null kind sends a result with no data, as a camera does after writing to the path it
        // was given.
        shadowOf(main).receiveResult(started().intent, -1, kind == null ? null : new Intent().setData(media(kind, id)));
    }

    static Uri media(String kind, int id) {
        return Uri.parse("content://media/external/" + kind + "/media/" + id);
    }

    static File row(int id, File f, String mime, int ms) {
        // A mime starting with "image" files the row under "images"; anything else files it under
        // "video".
        Media.ROWS.add(new Object[]{id, mime.startsWith("image") ? "images" : "video", f.getPath(), mime, ms});
        return f;
    }

    static File ffmpeg(File out, String args) throws Exception {
        out.getParentFile().mkdirs();
        // Uses ffmpeg's 64x48 test pattern at 10 fps; args begins with the duration, so "1 -s
        // 40x30" gives 1 s scaled to 40x30. The exit code must be 0.
        String cmd = "ffmpeg -y -v error -f lavfi -i testsrc=size=64x48:rate=10 -t " + args + " " + out;
        assertEquals(0, new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor());
        return out;
    }

    static File image(File out, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(0xff3366cc);
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out)) {
            // Names ending in "png" are written as PNG and others as JPEG; PNG ignores the quality
            // of 90.
            b.compress(out.getName().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, s);
        }
        return out;
    }

    static File shared(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * Takes any object whose string form is a path, so Files and page paths both work.
     */
    static byte[] bytes(Object f) throws IOException {
        return Files.readAllBytes(new File(f.toString()).toPath());
    }

    /** A file the page names by its path. */
    static File js(Object path) {
        return new File(Utils.formatJSPath("" + path));
    }

    /** The params of the page's last answer with the key. */
    static Object answer(String key) {
        // Waits up to 20 s, then takes the last matching call in case several arrived. The JSON
        // between the first '(' and the last ')' is parsed, and params is returned as it is: a
        // Boolean, an object or an array.
        awaitUrl("\"" + key + "\"", 20000);
        List<String> u = urls("\"" + key + "\"");
        String s = u.get(u.size() - 1);
        // Cleared so the next answer() waits for a new call and cannot match an old one.
        clearUrls();
        return JSONObject.fromObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'))).get("params");
    }

    static String get(Object o, String... keys) {
        // Missing keys print as "null"; values are joined with single spaces.
        return String.join(" ", Arrays.stream(keys).map(k -> "" + ((JSONObject) o).opt(k)).toArray(String[]::new));
    }

    static String album(String... keys) {
        return get(answer("receiveAlbamData"), keys);
    }

    /**
     * Registers shadow metadata for the source's string form: 64x48 with the given rotation, and a
     * 9x9 frame at time 0.
     */
    static void video(Object source, String rotation) {
        String s = "" + source;
        addMetadata(s, METADATA_KEY_VIDEO_WIDTH, "64");
        addMetadata(s, METADATA_KEY_VIDEO_HEIGHT, "48");
        addMetadata(s, METADATA_KEY_VIDEO_ROTATION, rotation);
        addFrame(s, 0, Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888));
    }

    static String pick(int type, long limit) {
        // limit is the size limit the job checks; tips is the text toasted when a file exceeds it.
        return "{\"type\":" + type + ",\"limit\":" + limit + ",\"tips\":\"too big\"}";
    }

    /**
     * By the intents asserted here, type 3 picks images, 1 shoots a photo, 2 shoots a video, 4
     * picks videos and 0 picks any media. Picks use request code 520 and shots use 530.
     */
    @Test
    public void albumAndCameraAskPermissionsThenStart() throws Exception {
        start();
        call("getMediaFromNative", pick(3, 0));
        assertEquals(List.of(READ_MEDIA_IMAGES), asked());
        permissions(false);
        // A refused permission starts no intent and only shows the storage toast.
        assertNull(started());
        assertEquals(main.getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast());

        call("getMediaFromNative", pick(3, 0));
        permissions(true);
        assertEquals("android.intent.action.PICK image/* 520", next());
        call("getMediaFromNative", pick(1, 0));
        assertEquals(List.of(CAMERA), asked());
        permissions(true);
        assertEquals("android.media.action.IMAGE_CAPTURE null 530", next());
        call("getMediaFromNative", pick(2, 0));
        // No prompt here, because CAMERA was already granted for the photo.
        assertEquals("android.media.action.VIDEO_CAPTURE null 530", next());
        call("getMediaFromNative", pick(4, 0));
        permissions(true);
        assertEquals("android.intent.action.PICK video/* 520", next());
        call("getMediaFromNative", pick(0, 0));
        assertEquals("android.intent.action.PICK null 520", next());
        call("chooseMedia", "video");
        assertEquals("android.intent.action.PICK video/* 520", next());
    }

    @Test
    public void pickedAndShotMediaComeBackAsCopies() throws Exception {
        // Everything is granted up front, so no prompt comes between a call and its intent.
        start(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, CAMERA);
        File pic = row(1, image(shared("pic.png"), 300, 200), "image/png", 0);
        File clip = row(2, ffmpeg(shared("clip.mp4"), "1"), "video/mp4", 1000);
        call("getMediaFromNative", pick(3, 1 << 20));
        result("images", 1);
        // The picked image comes back as a copy at rotate_tmp.png, with its 300x200 size and the
        // original file's length.
        assertEquals("shareasset/tmp/rotate_tmp.png 300 200 " + pic.length(), album("path", "width", "height", "size"));

        File copy = js("shareasset/tmp/clip.mp4");
        // Metadata goes on the copy's path before the pick, as the size reported is the copy's.
        video(copy, "0");
        call("getMediaFromNative", pick(4, 1 << 20));
        result("video", 2);
        assertEquals("shareasset/tmp/clip.mp4 64 48 " + clip.length() + " shareasset/tmp/clip.png",
                album("path", "width", "height", "size", "thumbnailpath"));
        assertArrayEquals(bytes(clip), bytes(copy));

        // A 100-byte limit is below the picture's size, so the page gets an empty object and the
        // tip is toasted.
        call("getMediaFromNative", pick(3, 100));
        result("images", 1);
        assertEquals("{}", answer("receiveAlbamData").toString());
        assertEquals("too big", ShadowToast.getTextOfLatestToast());

        // the camera writes where it was asked to, returning no data
        call("getMediaFromNative", pick(1, 0));
        // The shot is written to the camera path before the empty result; the page is told 720x480
        // for this 360x240 file.
        image(new File(Utils.getWritablePath(), "camera_image_temp.png"), 360, 240);
        result(null, 0);
        assertEquals("shareasset/tmp/camera_image_temp.png 720 480", album("path", "width", "height"));

        // a video shot turned 90 degrees, returned as its media row
        video(FileProvider.getUriForFile(main, "com.lorvefen.tmeme.fileProvider", clip), "90");
        call("getMediaFromNative", pick(2, 0));
        result("video", 2);
        assertEquals("shareasset/tmp/clip.mp4 48 64", album("path", "width", "height"));
        // a shot whose size can't be read
        row(3, ffmpeg(shared("raw.mp4"), "1"), "video/mp4", 1000);
        call("getMediaFromNative", pick(2, 0));
        result("video", 3);
        assertEquals("shareasset/tmp/raw.mp4 0 0", album("path", "width", "height"));
    }

    @Test
    public void pageFileChooserGetsTheUri() throws Exception {
        start(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO);
        row(5, image(shared("pic.png"), 30, 20), "image/png", 0);
        File turned = row(6, image(shared("turn.jpg"), 30, 20), "image/jpeg", 0);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // Orientation 6 on a 30x20 JPEG; the upright copy checked below is 20 wide.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Uri[][] got = new Uri[1][];
        // The page's file chooser is opened directly, with a callback that stores the chosen Uris
        // in got[0].
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), v -> got[0] = v, null);
        result("images", 5);
        // An image with no EXIF turn is handed back as its own content uri.
        assertArrayEquals(new Uri[]{media("images", 5)}, got[0]);

        // an image turned by EXIF comes as an upright copy
        got[0] = null;
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), v -> got[0] = v, null);
        result("images", 6);
        // The upright copy arrives later than the result, so the test waits for the callback.
        assertTrue(idleUntil(() -> got[0] != null, 10000));
        assertEquals(Uri.fromFile(js("shareasset/tmp/turn.jpg")), got[0][0]);
        assertEquals(20, BitmapFactory.decodeFile(got[0][0].getPath()).getWidth());
    }

    @Test
    public void galleryListsAndPicksMediaOfTheRun() throws Exception {
        start(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO);
        File pic = row(1, image(shared("cat.png"), 40, 30), "image/png", 0);
        File clip = row(2, ffmpeg(shared("dog.mp4"), "2"), "video/mp4", 2000);
        call("getLeastMediaWithType", "{\"mediaType\":\"all\"}");
        JSONArray least = JSONArray.fromObject(answer("getLeastMediaResult"));
        assertEquals(2, least.size());
        for (Object m : least) {
            // The id is the file name without its extension, and value is the page path of a copy.
            // Images report width and videos report duration in seconds, so 2000 ms gives 2.
            boolean cat = get(m, "id").equals("cat");
            assertArrayEquals(bytes(cat ? pic : clip), bytes(js(get(m, "value"))));
            assertEquals(cat ? "image 40" : "video 2", get(m, "type", cat ? "width" : "duration"));
        }

        call("openGallrty", "{\"mediaType\":\"image\",\"maxnum\":1,\"defaultIdfs\":[\"cat\"]}");
        IntentForResult i = started();
        // The picker must be declared in the manifest, or resolveActivity returns null.
        assertNotNull("picker in the manifest", main.getPackageManager().resolveActivity(i.intent, 0));
        android.app.Activity picker = Robolectric.buildActivity(EasyPhotosActivity.class, i.intent).setup().get();
        ViewGroup ui = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The done button is the second child of the last child of the picker's root view.
        View done = ((ViewGroup) ui.getChildAt(ui.getChildCount() - 1)).getChildAt(1);
        assertTrue(idleUntil(done::isEnabled, 10000)); // the photo given in defaultIdfs is chosen
        done.performClick();
        // The picker's result is handed back to the main activity as the host would.
        shadowOf(main).receiveResult(i.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Object m = JSONArray.fromObject(answer("openGallrtyResult")).get(0);
        assertEquals("cat image 40 30", get(m, "id", "type", "width", "height"));
        assertArrayEquals(bytes(pic), bytes(js(get(m, "value"))));
    }

    @Test
    public void gifAndVideoInfo() throws Exception {
        start();
        ffmpeg(js("shareasset/a.gif"), "1 -s 40x30");
        JSONObject g = JSONObject.fromObject(ret("getGifInfo", "shareasset/a.gif"));
        // One second at 10 fps gives 10 frames at 10 fps.
        assertEquals("40 30 10 10", get(g, "width", "height", "fps", "num"));

        File rec = ffmpeg(js("shareasset/rdAsset/exportVideoFile.mp4"), "1");
        video(rec, "0");
        video(js("shareasset/tmp_video.mp4"), "0");
        String data = ret("getRecordFileBase64", "");
        assertTrue(data.startsWith("data:video/mp4;base64,"));
        // 22 is the length of "data:video/mp4;base64,", and equally of "data:image/png;base64,".
        assertArrayEquals(bytes(rec), Base64.decode(data.substring(22), 0));
        for (String png : new String[]{ret("getThumbnailFromVideoData", data), ret("getVideoThumbnail", rec.getPath())}) {
            assertTrue(png.startsWith("data:image/png;base64,"));
            byte[] b = Base64.decode(png.substring(22), 0);
            Bitmap t = BitmapFactory.decodeByteArray(b, 0, b.length);
            // Both thumbnails are 544x308, although the shadow frame is 9x9.
            assertEquals("544x308", t.getWidth() + "x" + t.getHeight());
        }
        // The temporary video is expected to be gone after these calls.
        assertFalse(js("shareasset/tmp_video.mp4").exists());
    }

    static void share(String file) {
        clearUrls();
        call("shareBySystem", "{\"text\":\"hi\",\"url\":\"shareasset/" + file + "\",\"watermark\":false}");
        // Sharing has no keyed answer, so the test waits until loading is hidden.
        awaitUrl("setLoadingVisible(false)", 5000);
    }

    @Test
    public void shareAndSaveWithoutWatermark() throws Exception {
        start();
        File pic = image(js("shareasset/s.png"), 20, 20);
        share("s.png");
        // The share text is also placed on the clipboard.
        assertEquals("hi", ((ClipboardManager) main.getSystemService("clipboard")).getPrimaryClip().getItemAt(0).getText());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an intent with type image/png and text "hi"; its stream must read back
        // the file's bytes.
        assertEquals(Intent.ACTION_CHOOSER + " image/png hi", chooser.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream in = main.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(bytes(pic), in.readAllBytes());
        }

        share("none.png");
        // A missing file starts no chooser.
        assertNull(shadowOf(main).getNextStartedActivity());

        call("saveFileToPhotoLibrary", "{\"path\":\"shareasset/s.png\"}");
        assertEquals(true, answer("saveFileToPhotoLibraryResult"));
        // The saved copy lands at the name the provider's insert gives, "saveds.png".
        assertArrayEquals(bytes(pic), bytes(shared("saveds.png")));
        call("saveFileToPhotoLibrary", "{\"path\":\"shareasset/none.png\"}");
        assertEquals(false, answer("saveFileToPhotoLibraryResult"));
    }

    @Test
    public void albumPermissionChecksAnswerThePage() throws Exception {
        start();
        call("getAlbumPermissions", "");
        // Before any grant the page is told false.
        assertEquals(false, answer("getAlbumPermissions"));
        call("checkAlbumPermissions", "");
        assertEquals(List.of(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), asked());
        permissions(true);
        assertEquals(true, answer("checkAlbumPermissions"));
        call("getAlbumPermissions", "");
        assertEquals(true, answer("getAlbumPermissions"));

        call("showAlbumPermissionsTips", "");
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.lorvefen.tmeme", settings.getAction() + " " + settings.getData());
    }
}
