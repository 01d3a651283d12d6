/*
 * Callback of ImageSegmentatorBridge.runSegmentation. It is called once per run, on the
 * segmentation worker thread; result is null when the run failed.
 */
package com.lorvefen.tmeme;

import org.jetbrains.annotations.Nullable;
import org.tensorflow.lite.examples.imagesegmentation.tflite.ModelExecutionResult;

public interface runSegmentationOnCompletionBlock {
    void onCompletion(@Nullable ModelExecutionResult result);
}
