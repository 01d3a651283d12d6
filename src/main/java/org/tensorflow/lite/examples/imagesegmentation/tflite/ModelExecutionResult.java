/*
 * Result of one segmentation run, as the TensorFlow Lite image segmentation example hands it
 * back: bitmapMaskOnly is the mask alone, the same size as the input, opaque over the foreground
 * (the person) and fully transparent over the background.
 */
package org.tensorflow.lite.examples.imagesegmentation.tflite;

import android.graphics.Bitmap;

public class ModelExecutionResult {
    private final Bitmap bitmapMaskOnly;

    public ModelExecutionResult(Bitmap bitmapMaskOnly) {
        this.bitmapMaskOnly = bitmapMaskOnly;
    }

    public Bitmap getBitmapMaskOnly() {
        return bitmapMaskOnly;
    }
}
