/*
 * Person/background segmentation for the head pipelines in DLibJni. The app used a TensorFlow Lite
 * segmentation model, which can't be had here, so the mask is worked out from the picture itself:
 * the background is the run of pixels reached from the image border whose colour stays within a
 * tolerance of the border's most common colour (plus transparent pixels), and everything else is
 * foreground. Reached through the single instance Companion.getSInstance(); init (AppImpl calls it
 * at start) starts the worker thread, and runSegmentation returns at once and answers on that thread.
 */
package com.lorvefen.tmeme;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tensorflow.lite.examples.imagesegmentation.tflite.ModelExecutionResult;

public class ImageSegmentatorBridge {
    /**
     * Largest difference per colour channel from the border colour still taken as background.
     */
    private static final int BACKGROUND_TOLERANCE = 40;

    public static final class Companion {
        private static ImageSegmentatorBridge sInstance = null;

        /**
         * Synchronized so that two first callers cannot build two instances.
         */
        public static synchronized ImageSegmentatorBridge getSInstance() {
            if (sInstance == null) {
                sInstance = new ImageSegmentatorBridge();
            }
            return sInstance;
        }
    }

    private ExecutorService executor = null;

    /**
     * Starts the single worker thread the runs go to; later calls do nothing.
     */
    public synchronized void init() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Segments the bitmap on the worker thread and passes the result to the block there. When the
     * run fails, the block gets null.
     */
    public void runSegmentation(final Bitmap bitmap, final runSegmentationOnCompletionBlock block) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ModelExecutionResult result = null;
                try {
                    result = new ModelExecutionResult(maskOf(bitmap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                block.onCompletion(result);
            }
        });
    }

    /**
     * An ARGB_8888 bitmap of the input's size: white where the input is foreground, transparent
     * where it is background.
     */
    private static Bitmap maskOf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] background = background(pixels, w, h);
        int[] mask = new int[w * h];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = background[i] ? Color.TRANSPARENT : Color.WHITE;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(mask, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Flood fill from the border. The border colour is the mean of the border pixels in the most
     * common 4-bit-per-channel bucket; when that bucket holds under 40% of the border there is no
     * plain background and only transparent pixels reached from the border count.
     */
    public static boolean[] background(int[] pixels, int w, int h) {
        int n = w * h;
        boolean[] bg = new boolean[n];
        if (n == 0) {
            return bg;
        }
        int[] counts = new int[4096];
        int borderCount = 0;
        for (int p = 0; p < n; p++) {
            if (!onBorder(p, w, h) || Color.alpha(pixels[p]) < 16) {
                continue;
            }
            counts[bucket(pixels[p])]++;
            borderCount++;
        }
        int best = -1;
        for (int b = 0; b < counts.length; b++) {
            if (counts[b] > 0 && (best < 0 || counts[b] > counts[best])) {
                best = b;
            }
        }
        boolean plain = best >= 0 && counts[best] * 10 >= borderCount * 4;
        long sr = 0, sg = 0, sb = 0;
        int cnt = 0;
        if (plain) {
            for (int p = 0; p < n; p++) {
                if (onBorder(p, w, h) && Color.alpha(pixels[p]) >= 16 && bucket(pixels[p]) == best) {
                    sr += Color.red(pixels[p]);
                    sg += Color.green(pixels[p]);
                    sb += Color.blue(pixels[p]);
                    cnt++;
                }
            }
        }
        int[] border = {cnt > 0 ? (int) (sr / cnt) : 0, cnt > 0 ? (int) (sg / cnt) : 0, cnt > 0 ? (int) (sb / cnt) : 0};

        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int p = 0; p < n; p++) {
            if (onBorder(p, w, h) && backgroundLike(pixels[p], plain, border)) {
                bg[p] = true;
                queue.add(p);
            }
        }
        while (!queue.isEmpty()) {
            int p = queue.poll();
            int x = p % w, y = p / w;
            int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int q : next) {
                if (q >= 0 && !bg[q] && backgroundLike(pixels[q], plain, border)) {
                    bg[q] = true;
                    queue.add(q);
                }
            }
        }
        return bg;
    }

    private static boolean onBorder(int p, int w, int h) {
        int x = p % w, y = p / w;
        return x == 0 || y == 0 || x == w - 1 || y == h - 1;
    }

    private static int bucket(int c) {
        return ((Color.red(c) & 0xf0) << 4) | (Color.green(c) & 0xf0) | ((Color.blue(c) & 0xf0) >> 4);
    }

    private static boolean backgroundLike(int c, boolean plain, int[] border) {
        if (Color.alpha(c) < 16) {
            return true;
        }
        return plain
                && Math.abs(Color.red(c) - border[0]) <= BACKGROUND_TOLERANCE
                && Math.abs(Color.green(c) - border[1]) <= BACKGROUND_TOLERANCE
                && Math.abs(Color.blue(c) - border[2]) <= BACKGROUND_TOLERANCE;
    }
}
