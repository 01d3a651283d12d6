/*
 * Java half of the stand-in for the app's native library native-opencv-lib (stubs/native/
 * native-opencv-lib.c), whose real code finds face landmarks with dlib and Seeta models that can't
 * be had. The C functions hand each call here with the Mat native addresses they received, and the
 * work is done with OpenCV's Java API: faces come from the Haar frontal-face cascade whose path
 * OpencvJni.init passes in, heads are an ellipse grown from the face rectangle, and background is
 * the colour of the image border (flood-filled inwards within a tolerance). Input Mats are RGBA as
 * org.opencv.android.Utils.bitmapToMat makes them; output Mats are filled in place.
 */
package com.lorvefen.nativestub;

import android.util.Log;

import com.lorvefen.tmeme.ImageSegmentatorBridge;

import java.io.File;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceStubOps {
    private static final String TAG = "native-opencv-lib";

    private static CascadeClassifier faceCascade = null;

    /**
     * A Mat over a native cv::Mat owned by a Java Mat elsewhere: it must never free it.
     */
    private static class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }

    private static Mat borrow(long addr) {
        return new BorrowedMat(addr);
    }

    // ---- initialisation --------------------------------------------------------------------

    /**
     * OpencvJni.init: loads the frontal-face cascade used by every face call below.
     */
    public static synchronized void init(String cascadePath) {
        CascadeClassifier classifier = new CascadeClassifier();
        if (cascadePath != null && new File(cascadePath).isFile() && classifier.load(cascadePath)) {
            faceCascade = classifier;
        } else {
            Log.e(TAG, "face cascade not loaded: " + cascadePath);
        }
    }

    // ---- the DLibJni natives ---------------------------------------------------------------

    /**
     * facedlibSwapHead: the head around the largest face of src (background left out) is scaled
     * so that face matches the largest face of the template, and pasted over it. The result has
     * the template's size; it stays empty when either image has no face.
     */
    public static void swapHead(long srcAddr, long templateAddr, long resultAddr) {
        Mat src = borrow(srcAddr);
        Mat template = borrow(templateAddr);
        Mat result = borrow(resultAddr);
        Rect srcFace = largestFace(src);
        Rect templateFace = largestFace(template);
        if (srcFace == null || templateFace == null) {
            result.release();
            return;
        }
        Rect srcHead = headBox(srcFace, src.cols(), src.rows());
        double scale = templateFace.width * 1.0 / srcFace.width;
        Rect target = new Rect(
                (int) Math.round(templateFace.x + (srcHead.x - srcFace.x) * scale),
                (int) Math.round(templateFace.y + (srcHead.y - srcFace.y) * scale),
                Math.max(1, (int) Math.round(srcHead.width * scale)),
                Math.max(1, (int) Math.round(srcHead.height * scale)));
        boolean[] foreground = foreground(bytes(src), src.cols(), src.rows());
        Mat out = template.clone();
        paste(out, src, srcHead, foreground, target);
        out.copyTo(result);
    }

    /**
     * facedlibGetHeadImage: cuts the head box around the largest face of the image into cutHead,
     * and writes into mask a white image of the same size whose alpha is the head ellipse less the
     * background. Both stay empty when there is no face.
     */
    public static void getHeadImage(long imageAddr, long cutHeadAddr, long maskAddr) {
        Mat image = borrow(imageAddr);
        Mat cutHead = borrow(cutHeadAddr);
        Mat mask = borrow(maskAddr);
        Rect face = largestFace(image);
        if (face == null) {
            cutHead.release();
            mask.release();
            return;
        }
        Rect head = headBox(face, image.cols(), image.rows());
        boolean[] foreground = foreground(bytes(image), image.cols(), image.rows());
        byte[] maskData = new byte[head.width * head.height * 4];
        for (int y = 0; y < head.height; y++) {
            for (int x = 0; x < head.width; x++) {
                double a = ellipseAlpha(x, y, head.width, head.height);
                if (!foreground[(head.y + y) * image.cols() + head.x + x]) {
                    a = 0;
                }
                // Premultiplied white, as bitmapToMat would give for this mask.
                byte v = (byte) Math.round(a * 255);
                int i = (y * head.width + x) * 4;
                maskData[i] = v;
                maskData[i + 1] = v;
                maskData[i + 2] = v;
                maskData[i + 3] = v;
            }
        }
        image.submat(head).copyTo(cutHead);
        mask.create(head.height, head.width, CvType.CV_8UC4);
        mask.put(0, 0, maskData);
    }

    /**
     * faceSwapingwithOutMask: the largest face of src is scaled to the largest face of the
     * template and blended into it through a soft ellipse. The output always has the template's
     * size; when either face is missing it is the template unchanged.
     */
    public static void swapFace(long srcAddr, long templateAddr, long outputAddr) {
        Mat src = borrow(srcAddr);
        Mat template = borrow(templateAddr);
        Mat output = borrow(outputAddr);
        Mat out = template.clone();
        Rect srcFace = largestFace(src);
        Rect templateFace = largestFace(template);
        if (srcFace != null && templateFace != null) {
            paste(out, src, srcFace, null, templateFace);
        }
        out.copyTo(output);
    }

    /**
     * getHillMask: the input's pixels, kept where they are foreground and, when a face is found,
     * inside its head ellipse; everything else transparent. Same size as the input.
     */
    public static void hillMask(long inputAddr, long outputAddr) {
        Mat input = borrow(inputAddr);
        Mat output = borrow(outputAddr);
        int w = input.cols();
        int h = input.rows();
        byte[] data = bytes(input);
        boolean[] foreground = foreground(data, w, h);
        Rect face = largestFace(input);
        Rect head = face != null ? headBox(face, w, h) : null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double a = foreground[y * w + x] ? 1 : 0;
                if (head != null) {
                    a *= head.contains(new org.opencv.core.Point(x, y))
                            ? ellipseAlpha(x - head.x, y - head.y, head.width, head.height) : 0;
                }
                int i = (y * w + x) * 4;
                // Scales the premultiplied pixel, alpha included, by the mask.
                for (int c = 0; c < 4; c++) {
                    data[i + c] = (byte) Math.round((data[i + c] & 0xff) * a);
                }
            }
        }
        output.create(h, w, CvType.CV_8UC4);
        output.put(0, 0, data);
    }

    /**
     * getMaskImageRealRectwithLimitRect: the bounding box {x, y, w, h} of the mask's
     * non-transparent pixels in the whole image (DLibJni's limitRect has no area);
     * {0, 0, 0, 0} when there are none.
     */
    public static int[] maskRealRect(long maskAddr, int[] limitRect) {
        Mat mask = borrow(maskAddr);
        Rect box = contentBox(mask, new Rect(0, 0, mask.cols(), mask.rows()));
        if (box == null) {
            return new int[]{0, 0, 0, 0};
        }
        return new int[]{box.x, box.y, box.width, box.height};
    }

    /**
     * clearBackgroundColorWithOriginalImage: the src colours with the mask's alpha. The output's
     * colours are straight, not premultiplied: src's colours are divided by its own alpha.
     */
    public static void clearBackground(long srcAddr, long maskAddr, long outputAddr) {
        Mat src = borrow(srcAddr);
        Mat mask = borrow(maskAddr);
        Mat output = borrow(outputAddr);
        Mat alpha = new Mat();
        org.opencv.core.Core.extractChannel(mask, alpha, 3);
        byte[] data = bytes(src);
        byte[] a = new byte[(int) alpha.total()];
        alpha.get(0, 0, a);
        for (int i = 0; i < a.length; i++) {
            int srcAlpha = data[i * 4 + 3] & 0xff;
            for (int c = 0; srcAlpha != 0 && c < 3; c++) {
                data[i * 4 + c] = (byte) Math.min(255, ((data[i * 4 + c] & 0xff) * 255 + srcAlpha / 2) / srcAlpha);
            }
            data[i * 4 + 3] = a[i];
        }
        output.create(src.rows(), src.cols(), CvType.CV_8UC4);
        output.put(0, 0, data);
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static byte[] bytes(Mat rgba) {
        byte[] data = new byte[(int) (rgba.total() * rgba.channels())];
        rgba.get(0, 0, data);
        return data;
    }

    /**
     * The largest face the cascade finds, with the parameters OpencvJni uses (scale 1.3, three
     * neighbours, at least 50 pixels); null when there is none or no cascade is loaded.
     */
    private static synchronized Rect largestFace(Mat rgba) {
        if (faceCascade == null || rgba.empty()) {
            return null;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        MatOfRect faces = new MatOfRect();
        faceCascade.detectMultiScale(gray, faces, 1.3, 3, 0, new Size(50, 50), new Size());
        Rect best = null;
        for (Rect r : faces.toArray()) {
            if (best == null || r.area() > best.area()) {
                best = r;
            }
        }
        return best;
    }

    /**
     * The head around a face rectangle: a quarter of the face width more on each side, nearly
     * half its height above for the hair and a sixth below for the chin, clipped to the image.
     */
    private static Rect headBox(Rect face, int w, int h) {
        Rect head = new Rect(
                (int) Math.round(face.x - face.width * 0.25),
                (int) Math.round(face.y - face.height * 0.45),
                (int) Math.round(face.width * 1.5),
                (int) Math.round(face.height * 1.6));
        return clip(head, w, h);
    }

    private static Rect clip(Rect r, int w, int h) {
        int x0 = Math.max(0, r.x);
        int y0 = Math.max(0, r.y);
        int x1 = Math.min(w, r.x + r.width);
        int y1 = Math.min(h, r.y + r.height);
        return new Rect(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }

    /**
     * 1 inside the ellipse inscribed in a w x h box, fading to 0 over its outer 15%.
     */
    private static double ellipseAlpha(int x, int y, int w, int h) {
        double nx = (x + 0.5 - w / 2.0) / (w / 2.0);
        double ny = (y + 0.5 - h / 2.0) / (h / 2.0);
        double d = Math.sqrt(nx * nx + ny * ny);
        if (d <= 0.85) {
            return 1;
        }
        if (d >= 1) {
            return 0;
        }
        return (1 - d) / 0.15;
    }

    /**
     * Scales the region from of src to the rectangle to (which may reach past dst's edges) and
     * blends it into dst through the ellipse of to, leaving out pixels that foreground (over all
     * of src, may be null) marks as background.
     */
    private static void paste(Mat dst, Mat src, Rect from, boolean[] foreground, Rect to) {
        Mat part = new Mat();
        Imgproc.resize(src.submat(from), part, new Size(to.width, to.height), 0, 0, Imgproc.INTER_LINEAR);
        byte[] partData = bytes(part);
        byte[] dstData = bytes(dst);
        int dw = dst.cols();
        int dh = dst.rows();
        int sw = src.cols();
        for (int y = 0; y < to.height; y++) {
            int ty = to.y + y;
            if (ty < 0 || ty >= dh) {
                continue;
            }
            for (int x = 0; x < to.width; x++) {
                int tx = to.x + x;
                if (tx < 0 || tx >= dw) {
                    continue;
                }
                double a = ellipseAlpha(x, y, to.width, to.height);
                if (a > 0 && foreground != null) {
                    int sx = Math.min(from.x + x * from.width / to.width, from.x + from.width - 1);
                    int sy = Math.min(from.y + y * from.height / to.height, from.y + from.height - 1);
                    if (!foreground[sy * sw + sx]) {
                        a = 0;
                    }
                }
                if (a <= 0) {
                    continue;
                }
                int p = (y * to.width + x) * 4;
                int d = (ty * dw + tx) * 4;
                for (int c = 0; c < 4; c++) {
                    double v = (partData[p + c] & 0xff) * a + (dstData[d + c] & 0xff) * (1 - a);
                    dstData[d + c] = (byte) Math.round(v);
                }
            }
        }
        dst.put(0, 0, dstData);
    }

    /**
     * Bounding box of the RGBA pixels inside limit that are non-transparent, or null when there
     * are none.
     */
    private static Rect contentBox(Mat m, Rect limit) {
        if (m.empty() || limit.width <= 0 || limit.height <= 0) {
            return null;
        }
        byte[] data = bytes(m.submat(limit));
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < limit.height; y++) {
            for (int x = 0; x < limit.width; x++) {
                if (data[(y * limit.width + x) * 4 + 3] != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        return new Rect(limit.x + left, limit.y + top, right - left + 1, bottom - top + 1);
    }

    /**
     * Which pixels of an RGBA image are not background: the complement of what
     * ImageSegmentatorBridge.background finds in the same pixels as ARGB.
     */
    private static boolean[] foreground(byte[] rgba, int w, int h) {
        int[] argb = new int[w * h];
        for (int p = 0; p < argb.length; p++) {
            int i = p * 4;
            argb[p] = (rgba[i + 3] & 0xff) << 24 | (rgba[i] & 0xff) << 16 | (rgba[i + 1] & 0xff) << 8 | (rgba[i + 2] & 0xff);
        }
        boolean[] fg = ImageSegmentatorBridge.background(argb, w, h);
        for (int p = 0; p < fg.length; p++) {
            fg[p] = !fg[p];
        }
        return fg;
    }
}
