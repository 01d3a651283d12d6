/*
 * The image engine EasyPhotos is given to draw the album picker's thumbnails. Glide is not served,
 * so it decodes with BitmapFactory itself: the picture is read from its uri on a background thread
 * and set on the view on the main thread.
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

public class GlideEngine implements ImageEngine {
    private static GlideEngine instance;

    public static synchronized GlideEngine getInstance() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    private GlideEngine() {
    }

    /**
     * The view is cleared at once and given the bitmap when it is ready; one thread decodes the
     * requests in the order they came.
     */
    @Override
    public void loadPhoto(Context context, final Uri uri, final ImageView imageView) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        imageView.setImageDrawable(null);
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(appContext, uri);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /** Null when uri holds neither a picture nor a video frame. */
    private static Bitmap decode(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            MemeLog.d("GlideEngine: cannot read " + uri + ": " + e);
            return null;
        }
        return videoFrame(context, uri);
    }

    private static Bitmap videoFrame(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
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
}
