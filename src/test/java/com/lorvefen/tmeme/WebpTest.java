/*
 * Makes WebP files with ffmpeg's libwebp encoders in a temp folder and checks WebpJni against
 * them. A lossless 6x4 still must decode to a bitmap of that size and colour. An animated file
 * must convert to a GIF beside it with all five frames, and conversion of a missing file must
 * return false.
 */
package com.lorvefen.tmeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** Job 24: WebpJni's public calls, on WebP files made by ffmpeg's libwebp encoders. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebpTest {

    static File webp(File dir, String name, String args) throws Exception {
        File out = new File(dir, name);
        String cmd = "ffmpeg -y -v error -f lavfi -i " + args + " " + out;
        // Runs the command through sh -c, so the args string is split on spaces. A non-zero ffmpeg
        // exit fails the test.
        assertEquals(0, new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor());
        return out;
    }

    @Test
    public void stillWebpDecodesAndAnimatedWebpBecomesGif() throws Exception {
        File dir = Files.createTempDirectory("webp").toFile();
        File still = webp(dir, "still.webp", "color=c=0x3366cc:s=6x4,format=rgba -frames:v 1 -c:v libwebp -lossless 1");
        Bitmap b = WebpJni.webpToBitmap(WebpJni.loadFileAsByteArray(still.getPath()));
        assertEquals("6x4", b.getWidth() + "x" + b.getHeight());
        // Lossless encoding keeps the colour exact, and it is read back as opaque ARGB at the
        // bottom-right pixel.
        assertEquals(0xff3366cc, b.getPixel(5, 3));

        File anim = webp(dir, "anim.webp", "testsrc=s=32x24:r=5 -frames:v 5 -c:v libwebp_anim -loop 0");
        assertTrue(new WebpJni().convertWebP2Gif(anim.getPath()));
        // The GIF is expected beside the source, with the same name and a .gif extension.
        File gif = new File(dir, "anim.gif");
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames",
                "-of", "csv=p=0", gif.getPath()).start();
        // -count_frames makes ffprobe decode and count every frame, so gif,5 means all five frames
        // came through.
        assertEquals("gif,5", new String(probe.getInputStream().readAllBytes()).trim());
        assertFalse(new WebpJni().convertWebP2Gif(new File(dir, "none.webp").getPath()));
    }
}
