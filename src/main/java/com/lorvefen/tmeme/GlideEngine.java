/*
 * The image engine EasyPhotos is given to draw the album picker's thumbnails. Glide is not served,
 * so it decodes with BitmapFactory itself: the picture is read from its uri on a background thread,
 * scaled down by a power of two to about the view's size, and set on the view on the main thread.
 * A video, which BitmapFactory cannot read, shows a frame taken by MediaMetadataRetriever.
 */
package com.lorvefen.tmeme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.lorvefen.tmeme.mycommon.MemeLog;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GlideEngine implements ImageEngine {
    private static GlideEngine instance;

    public static synchronized GlideEngine getInstance() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }

    /** Edge in pixels used when the view has not been measured yet. */
    private static final int DEFAULT_TARGET = 256;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GlideEngine");
            t.setDaemon(true);
            return t;
        }
    });

    private GlideEngine() {
    }

    /**
     * The view is cleared at once and tagged with uri; the bitmap is set only if the view still
     * carries that tag when it is ready, so a recycled list row never shows an older picture.
     */
    @Override
    public void loadPhoto(Context context, final Uri uri, final ImageView imageView) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        imageView.setImageDrawable(null);
        imageView.setTag(uri);
        int edge = Math.max(imageView.getWidth(), imageView.getHeight());
        if (edge <= 0 && imageView.getLayoutParams() != null) {
            edge = Math.max(imageView.getLayoutParams().width, imageView.getLayoutParams().height);
        }
        final int target = edge > 0 ? edge : DEFAULT_TARGET;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(appContext, uri, target);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Null when uri holds neither a picture nor a video frame. */
    private static Bitmap decode(Context context, Uri uri, int target) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                try {
                    BitmapFactory.decodeStream(in, null, bounds);
                } finally {
                    in.close();
                }
            }
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, target);
                in = context.getContentResolver().openInputStream(uri);
                if (in != null) {
                    try {
                        return BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        in.close();
                    }
                }
                return null;
            }
        } catch (Exception e) {
            MemeLog.d("GlideEngine: cannot read " + uri + ": " + e);
            return null;
        }
        return videoFrame(context, uri, target);
    }

    private static Bitmap videoFrame(Context context, Uri uri, int target) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            int edge = Math.max(frame.getWidth(), frame.getHeight());
            if (edge > target * 2) {
                float scale = (float) target / edge;
                Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                        Math.max(1, Math.round(frame.getHeight() * scale)), true);
                if (scaled != frame) {
                    frame.recycle();
                }
                return scaled;
            }
            return frame;
        } catch (Exception e) {
            MemeLog.d("GlideEngine: no frame from " + uri + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    /** The largest power of two that still leaves both edges at least target. */
    private static int sampleSize(int width, int height, int target) {
        int sample = 1;
        while (width / (sample * 2) >= target && height / (sample * 2) >= target) {
            sample *= 2;
        }
        return sample;
    }
}
