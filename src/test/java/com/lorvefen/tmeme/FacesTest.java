package com.lorvefen.tmeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;
import android.view.View;

import com.lorvefen.tmeme.mycommon.WebViewInstance;
import com.lorvefen.tmeme.utils.Utils;

import net.sf.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12 (faces) and 13 (beauty), from the app's start through the page's webkit object. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacesTest {
    /** A photo with a face (512x512, face found at 176,66 95x95): Debian's python3-imageio. */
    static final File FACE = new File("/usr/lib/python3/dist-packages/imageio/resources/images/astronaut.png");

    @Before
    public void start() throws Exception {
        AppHarness.startApp();
        AppHarness.clearUrls();
        Files.copy(FACE.toPath(), file("shareasset/face.png").toPath());
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        save(blank, "shareasset/blank.png");
    }

    static File file(String pagePath) {
        File f = new File(Utils.formatJSPath(pagePath));
        f.getParentFile().mkdirs();
        return f;
    }

    static void save(Bitmap b, String pagePath) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file(pagePath))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The params of the page's answer with the key, waiting for it; null when it has none. */
    static String answer(String key) {
        String url = AppHarness.awaitUrl("\"" + key + "\"", 30000);
        AppHarness.clearUrls();
        JSONObject o = JSONObject.fromObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
        return o.has("params") ? o.getString("params") : null;
    }

    static Bitmap png(String pagePath) {
        assertTrue(pagePath, pagePath.matches("shareasset/temp/\\d+\\.png"));
        Bitmap b = BitmapFactory.decodeFile(Utils.formatJSPath(pagePath));
        assertNotNull(pagePath, b);
        return b;
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void detectFaceWithImage() {
        assertEquals("true", AppHarness.ret("detectFaceWithImage", "shareasset/face.png"));
        assertEquals("false", AppHarness.ret("detectFaceWithImage", "shareasset/blank.png"));
    }

    @Test
    public void getOpenCVDetectedResult() throws Exception {
        String b64 = Base64.encodeToString(Files.readAllBytes(FACE.toPath()), Base64.NO_WRAP);
        JSONObject all = JSONObject.fromObject(AppHarness.ret("getOpenCVDetectedResult", "{\"type\":\"all\",\"base64\":\"" + b64 + "\"}"));
        System.out.println("getOpenCVDetectedResult: " + all);
        JSONObject face = all.getJSONObject("face");
        assertTrue(face.toString(), Math.abs(face.getInt("x") - 176) < 10 && Math.abs(face.getInt("w") - 95) < 10);
        android.graphics.Rect fr = new android.graphics.Rect(face.getInt("x"), face.getInt("y"),
                face.getInt("x") + face.getInt("w"), face.getInt("y") + face.getInt("h"));
        for (String part : new String[]{"leye", "reye", "lcheek", "rcheek"}) {
            JSONObject r = all.getJSONObject(part);
            int cx = r.getInt("x") + r.getInt("w") / 2, cy = r.getInt("y") + r.getInt("h") / 2;
            assertTrue(part + r, fr.contains(cx, cy) && r.getInt("w") > 0);
        }
        assertTrue(all.getJSONObject("leye").getInt("x") < all.getJSONObject("reye").getInt("x"));
        assertEyesAtEyeHeight(all, fr);
        // With the nose covered by the cheek's colour, the eyes are estimated along the line from
        // the mouth to the nose placed above it.
        Bitmap covered = BitmapFactory.decodeFile(FACE.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        android.graphics.Paint skin = new android.graphics.Paint();
        skin.setColor(covered.getPixel(188, 129));
        new Canvas(covered).drawRect(210, 112, 240, 132, skin);
        save(covered, "shareasset/covered.png");
        JSONObject estimated = JSONObject.fromObject(AppHarness.ret("getOpenCVDetectedResult", "{\"type\":\"all\",\"path\":\"covered.png\"}"));
        assertTrue(estimated.toString(), estimated.has("mouse") && !estimated.has("nose"));
        JSONObject coveredFace = estimated.getJSONObject("face");
        assertEyesAtEyeHeight(estimated, new android.graphics.Rect(coveredFace.getInt("x"), coveredFace.getInt("y"),
                coveredFace.getInt("x") + coveredFace.getInt("w"), coveredFace.getInt("y") + coveredFace.getInt("h")));
        // Nose and mouth (type "mouse") are found inside the face.
        for (String type : new String[]{"nose", "mouse"}) {
            JSONObject parts = JSONObject.fromObject(AppHarness.ret("getOpenCVDetectedResult", "{\"type\":\"" + type + "\",\"path\":\"face.png\"}"));
            System.out.println(type + ": " + parts);
            assertFalse(type, parts.isEmpty());
            for (Object key : parts.keySet()) {
                JSONObject r = parts.getJSONObject((String) key);
                assertTrue(type + r, fr.contains(r.getInt("x") + r.getInt("w") / 2, r.getInt("y") + r.getInt("h") / 2));
            }
        }
        // A part alone is looked for inside the face; none on a photo without one.
        JSONObject eye = JSONObject.fromObject(AppHarness.ret("getOpenCVDetectedResult", "{\"type\":\"eye\",\"path\":\"face.png\"}"));
        assertEquals(all.get("leye"), eye.get("leye"));
        assertEquals("{}", AppHarness.ret("getOpenCVDetectedResult", "{\"type\":\"all\",\"path\":\"shareasset/blank.png\"}"));
        assertEquals("{}", AppHarness.ret("getOpenCVDetectedResult", "{\"type\":\"eye\",\"path\":\"blank.png\"}"));
    }

    /** Both eyes lie in the face, their centres within a tenth of its height of its upper third. */
    static void assertEyesAtEyeHeight(JSONObject result, android.graphics.Rect face) {
        for (String part : new String[]{"leye", "reye"}) {
            JSONObject r = result.getJSONObject(part);
            int cx = r.getInt("x") + r.getInt("w") / 2, cy = r.getInt("y") + r.getInt("h") / 2;
            assertTrue(part + r, face.contains(cx, cy) && Math.abs(cy - (face.top + face.height() / 3)) < face.height() / 10);
        }
    }

    /**
     * A template: a grey 700x600 canvas with the photo drawn mirrored at 400x400, its face inside
     * the head rect (360,170 130x140); turned, the whole template is turned a quarter to the left.
     */
    static JSONObject template(boolean withFace, boolean turned) throws Exception {
        Bitmap t = Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888);
        t.eraseColor(Color.GRAY);
        Matrix m = new Matrix();
        if (withFace) {
            m.setScale(-400f / 512, 400f / 512);
            m.postTranslate(600, 150);
            new Canvas(t).drawBitmap(BitmapFactory.decodeFile(FACE.getPath()), m, null);
        }
        m.setRotate(turned ? -90 : 0);
        save(Bitmap.createBitmap(t, 0, 0, 700, 600, m, false), "shareasset/template/t1/src.png");
        return JSONObject.fromObject("{\"template\":{\"id\":\"t1\",\"src\":\"shareasset/template/t1/src.png\",\"mask\":\"\"},\"rect\":"
                + (turned ? "{\"head\":\"90\",\"x\":170,\"y\":210,\"w\":140,\"h\":130}}" : "{\"head\":\"0\",\"x\":360,\"y\":170,\"w\":130,\"h\":140}}"));
    }

    /** Runs the swap and answers the result, checking it is the head rect's size but not its pixels. */
    static Bitmap swap(String job, JSONObject template, String photo) {
        template.put("path", photo);
        AppHarness.call(job, template.toString());
        String answer = answer("swapResultCallback");
        if (answer.isEmpty()) {
            return null;
        }
        Bitmap out = png(answer);
        JSONObject r = template.getJSONObject("rect");
        Bitmap head = Bitmap.createBitmap(BitmapFactory.decodeFile(Utils.formatJSPath("shareasset/template/t1/src.png")),
                r.getInt("x"), r.getInt("y"), r.getInt("w"), r.getInt("h"));
        assertEquals(job, head.getWidth() + "x" + head.getHeight(), out.getWidth() + "x" + out.getHeight());
        assertFalse(job, Arrays.equals(pixels(head), pixels(out)));
        return out;
    }

    @Test
    public void faceSwapAndHeadSwap() throws Exception {
        JSONObject withFace = template(true, false);
        for (String job : new String[]{"faceSwap", "headSwap"}) {
            assertNotNull(job, swap(job, withFace, "shareasset/face.png"));
            assertEquals(job, null, swap(job, withFace, "shareasset/blank.png"));
        }
        // A turned head rect is turned upright to find its face, and the result turned back.
        swap("faceSwap", template(true, true), "shareasset/face.png");
        // No face in the template: the photo's head mask is drawn centred over the head rect.
        Bitmap out = swap("faceSwap", template(false, false), "shareasset/face.png");
        assertEquals(Color.GRAY, out.getPixel(2, 2));
        // In a head rect wider than the head, an opaque template mask leaves the head as it is.
        JSONObject wide = template(false, false);
        wide.getJSONObject("rect").put("w", 260);
        int[] plain = pixels(swap("faceSwap", wide, "shareasset/face.png"));
        Bitmap opaque = Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888);
        opaque.eraseColor(Color.WHITE);
        save(opaque, "shareasset/template/t1/mask.png");
        wide.getJSONObject("template").put("mask", "mask.png");
        int[] masked = pixels(swap("faceSwap", wide, "shareasset/face.png"));
        int differ = 0;
        for (int i = 0; i < plain.length; i++) {
            for (int shift = 0; shift < 32; shift += 8) {
                differ += Math.abs((plain[i] >> shift & 255) - (masked[i] >> shift & 255)) > 32 ? 1 : 0;
            }
        }
        assertTrue(differ + " of " + plain.length, differ < plain.length / 100);
    }

    @Test
    public void getImageHead() {
        for (String removebg : new String[]{"false", "true"}) {
            AppHarness.call("getImageHead", "{\"path\":\"shareasset/face.png\",\"removebg\":" + removebg + "}");
            Bitmap head = png(answer("getImageHeadResultCallback"));
            // The head ellipse is kept, the corners around it are clear.
            assertEquals(0, Color.alpha(head.getPixel(0, 0)));
            assertEquals(255, Color.alpha(head.getPixel(head.getWidth() / 2, head.getHeight() / 2)));
        }
        AppHarness.call("getImageHead", "{\"path\":\"shareasset/blank.png\",\"removebg\":false}");
        assertEquals(null, answer("getImageHeadResultCallback"));
    }

    @Test
    public void beautyConfigRoundTrips() {
        AppHarness.call("updateBeautyConfig", "{\"filter\":3,\"filterprogress\":70,\"beautyOpen\":true,\"meihua\":{\"mopi\":60,\"dayan\":20}}");
        JSONObject c = JSONObject.fromObject(AppHarness.ret("getBeautyConfig", ""));
        assertEquals(3, c.getInt("filter"));
        assertEquals(70, c.getInt("filterprogress"));
        assertTrue(c.getBoolean("beautyOpen"));
        assertEquals(60, c.getJSONObject("meihua").getInt("mopi"));
        assertEquals(20, c.getJSONObject("meihua").getInt("dayan"));
        assertTrue(c.getJSONObject("meihua").has("zhailian"));
        // Values left out keep what they were.
        AppHarness.call("updateBeautyConfig", "{\"meihua\":{\"mopi\":10}}");
        c = JSONObject.fromObject(AppHarness.ret("getBeautyConfig", ""));
        assertEquals(10, c.getJSONObject("meihua").getInt("mopi"));
        assertEquals(20, c.getJSONObject("meihua").getInt("dayan"));
        assertEquals(3, c.getInt("filter"));
        // The copy held for the page is the merged model, so beautyOpen read back from it stays true.
        assertEquals(3, WebViewInstance.getTiSDKBeautyConfig().getInt("filter"));
        EventBus.getDefault().post("updateBeautyConfig");
        assertTrue(JSONObject.fromObject(AppHarness.ret("getBeautyConfig", "")).getBoolean("beautyOpen"));
    }

    @Test
    public void renderImageWithTiSDK() throws Exception {
        Bitmap src = BitmapFactory.decodeFile(FACE.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        src.setHasAlpha(true);
        src.setPixel(0, 0, 0x80003cff);
        save(src, "shareasset/beauty/pic.png");
        AppHarness.call("renderImageWithTiSDK", "{\"path\":\"shareasset/beauty/pic.png\",\"filter\":\"\",\"distortion\":\"shoushoulian\"}");
        String path = answer("TiRenderImageCallback");
        assertTrue(path, path.matches("shareasset/beauty/\\d+\\.png"));
        Bitmap out = BitmapFactory.decodeFile(Utils.formatJSPath(path));
        // TiSDK refuses the key YOUR_TI_KEY, so the copy keeps the source's pixels, semi-transparent ones too.
        assertTrue(Arrays.equals(pixels(src), pixels(out)));
        // Filter and distortion may be left out.
        AppHarness.call("renderImageWithTiSDK", "{\"path\":\"shareasset/beauty/pic.png\"}");
        assertTrue(answer("TiRenderImageCallback").matches("shareasset/beauty/\\d+\\.png"));
        // While one renders, a newer request replaces the waiting one: three requests, two renders.
        for (int i = 0; i < 3; i++) {
            AppHarness.call("renderImageWithTiSDK", "{\"path\":\"shareasset/beauty/pic.png\",\"filter\":\"\",\"distortion\":\"\"}");
        }
        AppHarness.idleUntil(() -> AppHarness.urls("TiRenderImageCallback").size() > 2, 3000);
        assertEquals(2, AppHarness.urls("TiRenderImageCallback").size());
    }

    public static class Events {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void onEvent(String e) {
            got.add(e);
        }
    }

    @Test
    public void closeBeautyUIAndNotifyStandPropRendered() {
        AppHarness.call("closeBeautyUI", "");
        AppHarness.idleUntil(() -> false, 100);
        assertEquals(View.INVISIBLE, AppHarness.webView().getVisibility());
        Events events = new Events();
        EventBus.getDefault().register(events);
        AppHarness.call("notifyStandPropRendered", "");
        EventBus.getDefault().unregister(events);
        assertEquals(List.of("notifyStandPropRendered"), events.got);
    }
}
