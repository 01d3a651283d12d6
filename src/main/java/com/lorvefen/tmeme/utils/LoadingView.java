/*
 * A small spinner shown over the activity content while a picked photo is turned upright.
 * Utils.showLoading builds it already spinning; the caller adds it to the WebView's parent and,
 * when the work is done, Utils.stopLoading stops it before the caller removes it. It is a plain
 * View: a dark rounded square with twelve spokes whose brightness walks round every 80 ms. The
 * same spokes are the loading dialog's frames (Utils.getAnimationDrawable).
 */
package com.lorvefen.tmeme.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class LoadingView extends View {
    // Number of spokes, and so of distinct frames in one turn.
    static final int SPOKES = 12;
    // Time between two steps of the turn.
    static final long FRAME_DELAY_MS = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The main thread's handler, so the turn also runs before the view is attached.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int step = 0;
    private boolean running = false;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            step = (step + 1) % SPOKES;
            invalidate();
            handler.postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public LoadingView(Context context) {
        super(context);
    }

    /**
     * Starts the turn.
     */
    public void start() {
        running = true;
        handler.postDelayed(ticker, FRAME_DELAY_MS);
    }

    /**
     * Stops the turn and hides the view; the caller still removes it from its parent.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(ticker);
        setVisibility(GONE);
    }

    /**
     * A view taken off the screen without stopLoading (its activity closing) stops turning.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    /**
     * Square: the caller gives an exact width and a WRAP_CONTENT height, which follows the width
     * as far as the parent allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, Math.min(width, MeasureSpec.getSize(heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        drawSpinner(canvas, paint, size, step);
        canvas.restore();
    }

    /**
     * Paints one frame of the spinner into a size x size square at the canvas origin: a
     * translucent dark rounded square and SPOKES white spokes, the spoke at index step brightest
     * and the ones behind it fading out.
     */
    static void drawSpinner(Canvas canvas, Paint paint, float size, int step) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(160, 0, 0, 0));
        float corner = size * 0.18f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), corner, corner, paint);

        float center = size / 2f;
        float inner = size * 0.16f;
        float outer = size * 0.34f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Math.max(1f, size * 0.06f));
        for (int i = 0; i < SPOKES; i++) {
            // Distance behind the bright spoke, 0 for the bright one itself.
            int behind = ((step - i) % SPOKES + SPOKES) % SPOKES;
            int alpha = 255 - behind * (255 - 50) / (SPOKES - 1);
            paint.setColor(Color.argb(alpha, 255, 255, 255));
            canvas.save();
            canvas.rotate(i * 360f / SPOKES, center, center);
            canvas.drawLine(center, center - inner, center, center - outer, paint);
            canvas.restore();
        }
    }
}
