/*
 * Wraps a native library, loaded by the static block, that works on face landmarks, and drives the
 * image pipelines a web view asks for: putting a user's face or head into a meme template region,
 * and cutting a head out of a photo. getInstance builds the single instance, and its init copies
 * the two model files from assets into a writable model folder. initShapePredictor or initFaceDlib
 * then hand those paths to native code. The swap methods load the photo and the template, crop and
 * rotate the head region, and run OpenCV detection plus native calls on Mat addresses. They rotate
 * the result back and report it through swapResultCallback, which saves a PNG and notifies
 * JavaScript. getImageHead follows a similar path but reports through getHeadResultCallback,
 * sometimes only after asynchronous segmentation completes.
 */
package com.lorvefen.tmeme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorvefen.tmeme.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONObject;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.tensorflow.lite.examples.imagesegmentation.tflite.ModelExecutionResult;

public class DLibJni {

    /**
     * Synchronized so that two threads cannot both see null and build two instances; init runs
     * once, before the first caller gets the instance.
     */
    public static synchronized DLibJni getInstance() {
        if (dlibInstance == null) {
            dlibInstance = new DLibJni();
            dlibInstance.init();
        }
        return dlibInstance;
    }

    /**
     * Each model file is copied only when it is missing at its destination, so later launches
     * reuse the copies. The two path fields set here must be filled before initShapePredictor or
     * initFaceDlib pass them to native code.
     */
    public void init() {
        String destModelPath = Utils.getWritablePath() + "/model";
        if (!Utils.fileExistsAtPath(destModelPath)) {
            Utils.createDirectoryAtPath(destModelPath);
        }
        dlibModelPath = destModelPath + "/shape_predictor_81_face_landmarks2.dat";
        seetaModelPath = destModelPath + "/seeta_fd_frontal_v1.0.bin";
        if (!Utils.fileExistsAtPath(dlibModelPath)) {
            Utils.copyAndroidAssetsFiles(AppImpl.getAppContext(), "shape_predictor_81_face_landmarks2.dat", dlibModelPath);
        }

        if (!Utils.fileExistsAtPath(seetaModelPath)) {
            Utils.copyAndroidAssetsFiles(AppImpl.getAppContext(), "seeta_fd_frontal_v1.0.bin", seetaModelPath);
        }
    }

    /**
     * An exception from the native call is printed and not rethrown, so the caller gets no return
     * value or exception either way.
     */
    public void initShapePredictor() {
        try {
            initdlib(dlibModelPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike initShapePredictor, no exception handling wraps this native call.
     */
    public void initFaceDlib() {
        initfacedlib(seetaModelPath, dlibModelPath);
    }

    /**
     * A null bitmap means failure: nothing is written and JavaScript receives an empty path.
     * Otherwise the relative "shareasset/temp/..." path is sent, not the full path from
     * formatJSPath. Each call creates its own Timer, which fires once after successCallbackDelay
     * (500 ms).
     */
    void swapResultCallback(Bitmap bmp) {
        String tempImgPath = "";
        if (bmp != null) {
            // The file is named by the current millisecond; if a file with that name already
            // exists, it is deleted first and then overwritten.
            tempImgPath = "shareasset/temp/" + String.valueOf(System.currentTimeMillis()) + ".png";
            String fullPath = Utils.formatJSPath(tempImgPath);

            if (Utils.fileExistsAtPath(fullPath)) {
                Utils.deleteFile(fullPath);
            }
            Utils.saveBitmapImage(bmp, AppImpl.getAppContext(), fullPath);
        }
        final String resultPath = tempImgPath;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                WebViewSingleton.doRegister2JavaScriptwith1Params("swapResultCallback", resultPath);
                timer.cancel();
            }
        }, successCallbackDelay);
    }

    /**
     * Pads the rect by 50 px on the left and top only when there is that much room, widens it by
     * 100 in total, and clamps it to the image's right and bottom edges. Example: image 400x300,
     * rect (30,60,200,100) gives left 0 (x < 50) and top 10; width 200+0+100=300 fits in 400, and
     * height 100+10+100=210 fits in 300, giving (0,10,300,210).
     */
    public Rect rectEnlargewithImage(Bitmap image, Rect rect) {
        int left = 0;
        int top = 0;
        int width = image.getWidth();
        int height = image.getHeight();

        if (rect.x >= 50) {
            left = rect.x - 50;
        }
        if (rect.y >= 50) {
            top = rect.y - 50;
        }

        // When the widened rect would pass the right edge, the width is cut to reach exactly the
        // image edge from left; the height works the same way against the bottom.
        int finalWidth = rect.width + left + 100 > width ? width - left: rect.width + 100;
        int finalHeight = rect.height + top + 100 > height ? height - top: rect.height + 100;
        return new Rect(left, top, finalWidth, finalHeight);
    }

    /**
     * 使用人脸数据替换meme模板中的人脸，相关信息以及模版介绍信息由模版信息参看JSON提供；
     * @param faceImgPath
     * @param memeTemplateInfo
     * @param headInfo
     */
    public void faceSwapingwithTemplateInfo(String faceImgPath, JSONObject memeTemplateInfo, JSONObject headInfo) {
        Bitmap faceImage = Utils.getBitmapFromPath(faceImgPath);
        if (faceImage == null) {
            swapResultCallback(null);
            return;
        }
        Mat faceImageMat = new Mat(faceImage.getHeight(), faceImage.getWidth(), CvType.CV_8UC4);
        org.opencv.android.Utils.bitmapToMat(faceImage, faceImageMat);

        // 检查图片是否是人脸图片，如果不是，告诉页面
        if (OpencvJni.getInstance().getDetectedRect("face", faceImage, "", null).isEmpty()) {
            swapResultCallback(null);
            return;
        }

        String id = memeTemplateInfo.getString("id");
        String memeBaseFolder = Utils.formatJSPath("shareasset/template/"+ id);
        String imgpath = memeTemplateInfo.getString("src");
        String memeImagePath = Utils.formatJSPath(imgpath);
        Bitmap memeImage = Utils.getBitmapFromPath(memeImagePath);
        // "head" holds the rotation angle in degrees as a string, and x, y, w, h give the head
        // rectangle in template pixels.
        int angle = Integer.valueOf(headInfo.getString("head"));
        int left = headInfo.getInt("x");
        int top = headInfo.getInt("y");
        int width = headInfo.getInt("w");
        int height = headInfo.getInt("h");
        Rect headRect = new Rect(left, top, width, height);
        String maskfiles = memeTemplateInfo.getString("mask");

        // The enlarged region is cropped and rotated by angle before detection; every result built
        // from it is rotated back by -angle before it is cropped and reported.
        Rect resultROI = rectEnlargewithImage(memeImage, headRect);
        Bitmap ROIMemeImage = Bitmap.createBitmap(memeImage, resultROI.x,resultROI.y,resultROI.width,resultROI.height);
        Bitmap rotatedImage = Utils.bitmapRotationwithDegree(ROIMemeImage, angle);
        // Whether a face is found in the rotated template crop picks the branch: found means a
        // native swap into that face, none means building the result from the photo's mask.
        Rect[] rectArr = OpencvJni.getInstance().detect(rotatedImage);
        if (rectArr.length > 0) {
            //无 mask 使用 face
            Mat memeImageMat = new Mat(rotatedImage.getHeight(), rotatedImage.getWidth(), CvType.CV_8UC4);
            org.opencv.android.Utils.bitmapToMat(rotatedImage, memeImageMat);
            Mat swapResultMat = new Mat();
            // The native code writes its output into swapResultMat through its native address, so
            // the Mat must be allocated before the call.
            faceSwapingwithOutMask(faceImageMat.getNativeObjAddr(), memeImageMat.getNativeObjAddr(), swapResultMat.getNativeObjAddr());
            Bitmap swapResultImage = Bitmap.createBitmap(swapResultMat.width(), swapResultMat.height(), Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(swapResultMat, swapResultImage);

            Bitmap bimapTempRotation = Utils.bitmapRotationwithDegree(swapResultImage, -angle);
            // Head coordinates are moved into the ROI's frame: for example, head x=120 and ROI
            // x=70 start the crop at 50, then w by h pixels are taken.
            Bitmap bitmapFaceResult = Bitmap.createBitmap(bimapTempRotation, left-resultROI.x, top-resultROI.y, width, height);
            swapResultCallback(bitmapFaceResult);
        } else {
            //无人脸 使用 mask_mask
            Size memeImageSize;
            // This branch crops the exact head rect from the template, without the enlargement
            // used above.
            Bitmap targetMemeBackground = Bitmap.createBitmap(memeImage, headRect.x, headRect.y, headRect.width, headRect.height);
            //综合mask以及underlyingabove
            Mat outPutHillMask = new Mat();
            // getHillMask fills outPutHillMask from the photo, and the native call returns four
            // ints used below as x, y, width and height of the mask's content. A zero width or
            // height counts as failure.
            getHillMask(faceImageMat.getNativeObjAddr(), outPutHillMask.getNativeObjAddr());
            int[] rect = new int[]{0,0,0,0};
            rect = getMaskImageRealRectwithLimitRect(outPutHillMask.getNativeObjAddr(), rect);
            Bitmap originBitmap = Bitmap.createBitmap(outPutHillMask.width(), outPutHillMask.height(), Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(outPutHillMask, originBitmap);
            if (rect.length == 4 && (rect[2] == 0 || rect[3] == 0)) {
                swapResultCallback(null);
                return;
            }

            Bitmap originbitmapHillMask = Bitmap.createBitmap(originBitmap, rect[0], rect[1],rect[2],rect[3]);

            memeImageSize = new Size(width, height);

            if (angle != 0) {
                targetMemeBackground = Utils.bitmapRotationwithDegree(targetMemeBackground, angle);
                // A quarter turn swaps the bitmap's sides, so the target size swaps as well; other
                // non-zero angles keep the original size.
                if (angle == 90 || angle == 270) {
                    memeImageSize = new Size(memeImageSize.height,memeImageSize.width);
                }
            }
            // Fits the mask inside the target and keeps its aspect ratio. Example: target 200x100
            // and mask content 400x100 give ratioW 0.5 and ratioH 1.0, so the scale is 0.5 and the
            // mask becomes 200x50.
            double ratioW = memeImageSize.width * 1.0 / rect[2];
            double ratioH = memeImageSize.height * 1.0 / rect[3];
            double scaleRatio = Math.min(ratioW, ratioH);

            //获取最终mask图
            Bitmap bimapHillMaskFinal = OpencvJni.zoomImage(originbitmapHillMask, scaleRatio);
            Size hillSize = new Size(bimapHillMaskFinal.getWidth(), bimapHillMaskFinal.getHeight());
            Bitmap bimpaUnderlyingHillMask;
            // With no mask file named, the scaled mask is used alone. Otherwise the template's
            // mask image is cropped to the head rect, rotated by angle and combined with the
            // scaled mask through getCanvasMask.
            if (maskfiles.isEmpty()) {
                bimpaUnderlyingHillMask = bimapHillMaskFinal;
            } else {
                //加入背景模板图片信息
                Bitmap mask_mask = Utils.getBitmapFromPath(memeBaseFolder + "/" + maskfiles);
                Bitmap maskCrop = Bitmap.createBitmap(mask_mask, headRect.x, headRect.y, headRect.width, headRect.height);
                Bitmap maskCropRotation = Utils.bitmapRotationwithDegree(maskCrop, angle);
                bimpaUnderlyingHillMask = OpencvJni.getCanvasMask(maskCropRotation, bimapHillMaskFinal);
            }

            //合并mask图与模板内容
            double targetWidth = memeImageSize.width;
            double targetHeight = memeImageSize.height;

            Bitmap canvas = null;
            Paint paint = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            // The canvas has the target size. The template background is stretched to fill it,
            // then the mask layer is drawn over it.
            canvas = Bitmap.createBitmap((int) targetWidth, (int) targetHeight, Bitmap.Config.ARGB_8888);
            Canvas bgCanvas = new Canvas(canvas);
            bgCanvas.drawColor(4095);

            paint = new Paint();
            options.inJustDecodeBounds = false;
            android.graphics.Rect target = new android.graphics.Rect(0, 0, (int) targetWidth, (int) targetHeight);
            bgCanvas.drawBitmap(targetMemeBackground, null, target, paint);

            // 将mask图居中绘制
            int hillLeft = (int) (targetWidth - hillSize.width)/2;
            int hillTop = (int) (targetHeight - hillSize.height)/2;
            android.graphics.Rect hillTarget = new android.graphics.Rect(hillLeft, hillTop, hillLeft + (int) hillSize.width, hillTop + (int) hillSize.height);
            bgCanvas.drawBitmap(bimpaUnderlyingHillMask, null, hillTarget, paint);

            // Rotating by -angle undoes the earlier rotation before the result is reported.
            Bitmap bitmapFaceResult = Utils.bitmapRotationwithDegree(canvas, -angle);
            swapResultCallback(bitmapFaceResult);
        }
    }

    /**
     * 使用人脸数据替换meme模板中的人头，相关信息以及模版介绍信息由模版信息参看JSON提供；
     * @param faceImgPath
     * @param memeTemplateInfo
     * @param headInfo
     */
    public void headSwapingwithTemplateInfo(String faceImgPath, JSONObject memeTemplateInfo, JSONObject headInfo) {
        Bitmap faceImage = Utils.getBitmapFromPath(faceImgPath);
        if (faceImage == null) {
            swapResultCallback(null);
            return;
        }
        Mat faceImageMat = new Mat(faceImage.getHeight(), faceImage.getWidth(), CvType.CV_8UC4);
        org.opencv.android.Utils.bitmapToMat(faceImage, faceImageMat);

        // 检查图片是否是人脸图片，如果不是，告诉页面
        Rect[] rectArr = OpencvJni.getInstance().getAllFaceRect(faceImage);
        if (rectArr.length <= 0) {
            swapResultCallback(null);
            return;
        }

        String id = memeTemplateInfo.getString("id");
        String memeBaseFolder = Utils.formatJSPath("shareasset/template/"+ id);
        String imgpath = memeTemplateInfo.getString("src");
        String memeImagePath = Utils.formatJSPath(imgpath);
        Bitmap memeImage = Utils.getBitmapFromPath(memeImagePath);
        int angle = Integer.valueOf(headInfo.getString("head"));
        int left = headInfo.getInt("x");
        int top = headInfo.getInt("y");
        int width = headInfo.getInt("w");
        int height = headInfo.getInt("h");
        Rect headRect = new Rect(left, top, width, height);
        String maskfiles = memeTemplateInfo.getString("mask");

        Rect resultROI = rectEnlargewithImage(memeImage, headRect);
        Bitmap ROIMemeImage = Bitmap.createBitmap(memeImage,resultROI.x,resultROI.y,resultROI.width,resultROI.height);
        Bitmap rotatedImage = Utils.bitmapRotationwithDegree(ROIMemeImage, angle);
        Rect[] templateFaceArr = OpencvJni.getInstance().detect(rotatedImage);
        // With a face in the template, the photo is cropped to a square, segmented and
        // head-swapped natively. Otherwise the face-swap mask path runs, which reloads the photo
        // and repeats its checks.
        if (templateFaceArr.length > 0) {
            int imageWidth = faceImage.getWidth();
            int imageHeight = faceImage.getHeight();
            int finalLen = Math.min(imageWidth, imageHeight);
            Rect roi;
            Rect faceRect = getMaxRect(rectArr);
            // The square's side is the shorter image side, and it slides along the longer axis to
            // centre on the face, clamped so it stays inside the image. Example: 800x600 with face
            // x=500, w=200 gives side 600 and gap 200, so left 300; 300+600 > 800 clamps it to
            // 200, giving roi (200,0,600,600).
            if (imageWidth >= imageHeight) {
                //宽大于等于高时，沿水平方向以人脸为中心裁剪正方形
                int finalleft = faceRect.x;
                int faceLeft = faceRect.x;
                int gap = (finalLen - faceRect.width)/2;
                finalleft = faceLeft >= gap ? finalleft - gap : 0;
                finalleft = finalleft + finalLen > imageWidth ? imageWidth - finalLen:finalleft;
                roi = new Rect(finalleft, 0, finalLen, finalLen);
            } else {
                int finalTop = faceRect.y;
                int faceTop = faceRect.y;
                int gap = (finalLen - faceRect.height)/2;
                finalTop = faceTop >= gap ? finalTop - gap : 0;
                finalTop = finalTop + finalLen > imageHeight ? imageHeight - finalLen:finalTop;
                roi = new Rect(0, finalTop, finalLen, finalLen);
            }

            // templateImgMat and squareCrop are captured by the completion block below, so they
            // must be built before segmentation starts.
            Mat templateImgMat = new Mat(rotatedImage.getHeight(), rotatedImage.getWidth(), CvType.CV_8UC4);
            org.opencv.android.Utils.bitmapToMat(rotatedImage, templateImgMat);

            Bitmap squareCrop = Bitmap.createBitmap(faceImage, roi.x, roi.y, roi.width, roi.height);

            // Everything after segmentation happens inside onCompletion, so this method returns
            // before any result is reported.
            ImageSegmentatorBridge.Companion.getSInstance().runSegmentation(squareCrop, new runSegmentationOnCompletionBlock() {
                @Override
                public void onCompletion(@org.jetbrains.annotations.Nullable ModelExecutionResult result) {
                    Bitmap bkImage;
                    // A null segmentation result falls back to the raw square crop. Otherwise the
                    // mask is applied to the crop and composited over white.
                    if (result != null) {
                        bkImage = maskImageaddBackgroundColor(OpencvJni.getCanvasMask(result.getBitmapMaskOnly(), squareCrop), Color.WHITE);
                    } else {
                    bkImage = squareCrop;
                }

                    Mat bkImageMat = new Mat(bkImage.getHeight(), bkImage.getWidth(), CvType.CV_8UC4);
                    org.opencv.android.Utils.bitmapToMat(bkImage, bkImageMat);
                    Mat resultFaceMat = new Mat();

                    facedlibSwapHead(bkImageMat.getNativeObjAddr(), templateImgMat.getNativeObjAddr(), resultFaceMat.getNativeObjAddr());
                    // The native swap may leave the output empty or zero-sized; that case is
                    // reported as a failure instead of building a bitmap.
                    if (resultFaceMat.empty() || resultFaceMat.width() <= 0 || resultFaceMat.height() <= 0) {
                        swapResultCallback(null);
                        return;
                    }

                    Bitmap bimapResultTemp = Bitmap.createBitmap(resultFaceMat.width(), resultFaceMat.height(), Bitmap.Config.ARGB_8888);
                    org.opencv.android.Utils.matToBitmap(resultFaceMat, bimapResultTemp);
                    Bitmap bimapTempRotation = Utils.bitmapRotationwithDegree(bimapResultTemp, -angle);
                    // The same rotate-back and offset crop as in faceSwapingwithTemplateInfo maps
                    // the result onto the template's head rect.
                    Bitmap bitmapFaceResult = Bitmap.createBitmap(bimapTempRotation, left - resultROI.x, top - resultROI.y, width, height);
                    swapResultCallback(bitmapFaceResult);
                }
            });


        } else {
            //无人脸 使用 mask_mask
            faceSwapingwithTemplateInfo(faceImgPath, memeTemplateInfo, headInfo);
        }
    }

    /**
     * Returns the rect with the largest area, keeping the earliest one on ties. An empty array
     * yields a zero-sized rect at the origin.
     */
    Rect getMaxRect(Rect[] rects) {
        if (rects.length > 1) {
            Rect result = rects[0];
            for (Rect rect : rects) {
                if (rect.area() > result.area()) {
                    result = rect;
                }
            }
            return result;
        } else if (rects.length == 1) {
            return rects[0];
        }
        return new Rect(0,0,0,0);
    }

    /**
     * Fills a same-sized canvas with the colour and then draws the image over it, so transparent
     * pixels come out as that colour.
     */
    static Bitmap maskImageaddBackgroundColor(Bitmap originalimage, int color) {
        int w = originalimage.getWidth();
        int h = originalimage.getHeight();
        Bitmap newB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newB);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        cv.drawColor(color);
        android.graphics.Rect rec = new android.graphics.Rect(0, 0, w, h);
        cv.drawBitmap(originalimage, null, rec, paint);

        return newB;
    }

    /**
     * The native call writes into the freshly created output Mat, which is returned to the caller.
     */
    public Mat clearTiBackground(Mat rawImage, Mat mask) {
        Mat output = new Mat();
        clearBackgroundColorWithOriginalImage(rawImage.getNativeObjAddr(), mask.getNativeObjAddr(), output.getNativeObjAddr());
        return output;
    }

    /**
     * 获取图片中的人头
     * @param image
     */
    void getImageHead(Bitmap image, Boolean isContainScene) {
        // A null image is reported to JavaScript as a null head path.
        if (image == null) {
            getHeadResultCallback(null);
            return;
        }
        Rect[] faceArr = OpencvJni.getInstance().getAllFaceRect(image);
        if (faceArr != null && faceArr.length > 0) {
            Rect faceRect = getMaxRect(faceArr);
            // Grows the largest face by 10% of its size on each side. A start that goes negative
            // near the left or top edge is below 50, so rectEnlargewithImage turns it into 0.
            int startX = (int) (faceRect.x - faceRect.width * 0.1);
            int startY = (int) (faceRect.y - faceRect.height * 0.1);
            int w = (int) (faceRect.width * 1.2);
            int h = (int) (faceRect.height * 1.2);

            Rect enlargedFace = rectEnlargewithImage(image, new Rect(startX, startY, w, h));
            Bitmap tempface = Bitmap.createBitmap(image,enlargedFace.x,enlargedFace.y,enlargedFace.width,enlargedFace.height);
            Rect[] temptopFaceArr = OpencvJni.getInstance().getAllFaceRect(tempface);
            // The face must be found again inside the padded crop; otherwise no head is reported.
            if (temptopFaceArr.length <= 0) {
                getHeadResultCallback(null);
                return;
            }

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int finalLen = Math.min(imageWidth, imageHeight);
            Rect roi;
            Rect maxRect = getMaxRect(faceArr);
            // Same centred-square crop as in headSwapingwithTemplateInfo, using the largest face.
            if (imageWidth >= imageHeight) {
                //宽大于等于高时，沿水平方向以人脸为中心裁剪正方形
                int finalleft = maxRect.x;
                int faceLeft = maxRect.x;
                int gap = (finalLen - maxRect.width)/2;
                finalleft = faceLeft >= gap ? finalleft - gap : 0;
                finalleft = finalleft + finalLen > imageWidth ? imageWidth - finalLen:finalleft;
                roi = new Rect(finalleft, 0, finalLen, finalLen);
            } else {
                int finalTop = maxRect.y;
                int faceTop = maxRect.y;
                int gap = (finalLen - maxRect.height)/2;
                finalTop = faceTop >= gap ? finalTop - gap : 0;
                finalTop = finalTop + finalLen > imageHeight ? imageHeight - finalLen:finalTop;
                roi = new Rect(0, finalTop, finalLen, finalLen);
            }

            Bitmap squareCrop = Bitmap.createBitmap(image, roi.x, roi.y, roi.width, roi.height);
            // When scene is requested, the crop is segmented and its background whitened before
            // the head is cut, and the result is reported asynchronously from onCompletion.
            if (isContainScene) {
                // 获取切割图的场景分割图像
                ImageSegmentatorBridge.Companion.getSInstance().runSegmentation(squareCrop, new runSegmentationOnCompletionBlock() {
                    @Override
                    public void onCompletion(@org.jetbrains.annotations.Nullable ModelExecutionResult result) {
                        Bitmap bimapResultTemp;
                        if (result != null) {
                            bimapResultTemp = maskImageaddBackgroundColor(OpencvJni.getCanvasMask(result.getBitmapMaskOnly(), squareCrop), Color.WHITE);
                        } else {
                            bimapResultTemp = squareCrop;
                        }
                        getHeadAction(bimapResultTemp);
                    }
                });
            } else {
                getHeadAction(squareCrop);
            }
        } else {
            getHeadResultCallback(null);
        }
    }

    /**
     * The native code fills both a head image and its mask, and either one being empty is a
     * failure. The mask is applied with getCanvasMask, and the result is saved as a timestamped
     * PNG. Its relative path is reported at once, without the delay used by swapResultCallback.
     */
    private void getHeadAction(Bitmap image) {
        Mat rawImageMat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC4);
        org.opencv.android.Utils.bitmapToMat(image, rawImageMat);
        Mat cutHeadMat = new Mat();
        Mat cutHeadcanvasMaskMat = new Mat();
        if (!rawImageMat.empty()) {
            facedlibGetHeadImage(rawImageMat.getNativeObjAddr(), cutHeadMat.getNativeObjAddr(), cutHeadcanvasMaskMat.getNativeObjAddr());
            if (cutHeadMat.empty() || cutHeadcanvasMaskMat.empty()) {
                getHeadResultCallback(null);
                return;
            }

            Bitmap cutHeadImage = Bitmap.createBitmap(cutHeadMat.width(), cutHeadMat.height(), Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(cutHeadMat, cutHeadImage);
            Bitmap headMaskImage = Bitmap.createBitmap(cutHeadcanvasMaskMat.width(), cutHeadcanvasMaskMat.height(), Bitmap.Config.ARGB_8888);

            org.opencv.android.Utils.matToBitmap(cutHeadcanvasMaskMat, headMaskImage);

            Bitmap cutImage = OpencvJni.getCanvasMask(headMaskImage, cutHeadImage);

            String tempImgPath = "";
            String tempTimeStamp = String.valueOf(System.currentTimeMillis());
            if (cutImage != null) {
                tempImgPath = "shareasset/temp" + "/" + tempTimeStamp + ".png";
                String fullPath = Utils.formatJSPath(tempImgPath);

                if (Utils.fileExistsAtPath(fullPath)) {
                    Utils.deleteFile(fullPath);
                }
                Utils.saveBitmapImage(cutImage, AppImpl.getAppContext(), fullPath);
                getHeadResultCallback(tempImgPath);
            } else {
                getHeadResultCallback(null);
            }
        } else {
            getHeadResultCallback(null);
        }
    }

    /**
     * Every head result, success or failure, goes to the same JavaScript callback; a null path
     * signals failure.
     */
    private void getHeadResultCallback(String imgPath) {
        WebViewSingleton.doRegister2JavaScriptwith1Params("getImageHeadResultCallback", imgPath);
    }

    /**
     * Native entry points. The long arguments are Mat native addresses, and output Mats are filled
     * in place by the native code.
     */
    public native void initdlib(String modelPath);
    public native void initfacedlib(String seetaPath, String dlibPath);
    public native void facedlibSwapHead(long srcAddr, long headAddr, long resultAddr);
    public native void facedlibGetHeadImage(long headaddr, long bodyaddr, long outputaddr);
    public native void faceSwapingwithOutMask(long srcaddr, long templateaddr, long outputaddr);
    public native void getHillMask(long inputaddr, long outputaddr);
    public native int[] getMaskImageRealRectwithLimitRect(long inputMaskAddr, int[] limitrect);
    public native void getMinRectangleFromImage(long srcAddr, long minRectangleAddr);
    public native void clearBackgroundColorWithOriginalImage(long srcaddr, long maskaddr, long outputaddr);

    private static DLibJni dlibInstance;
    private String dlibModelPath = null;
    private String seetaModelPath = null;
    /**
     * Delay in milliseconds before a swap result reaches JavaScript.
     */
    final static long successCallbackDelay = 500;

    static {
        // Runs when the class loads, so the library is present before any native method can be
        // called.
        System.loadLibrary("native-opencv-lib");
    }
}
