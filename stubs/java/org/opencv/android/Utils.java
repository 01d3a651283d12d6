/*
 * Stand-in for OpenCV's Android-only org.opencv.android.Utils (the desktop OpenCV jar has no
 * org.opencv.android package): converts between android.graphics.Bitmap and Mat with the same
 * semantics as OpenCV's Android SDK for the CV_8UC4 RGBA Mats the app uses, of the Bitmap's
 * size. The pixels are copied through Bitmap.getPixels / setPixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * (Re)allocates mat as CV_8UC4 of the bitmap's size and copies the pixels into it as RGBA.
     * Android keeps ARGB_8888 pixels premultiplied by alpha, and that is what lands in the Mat;
     * RGB_565 and other opaque configs come out with alpha 255.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] colors = new int[w * h];
        bmp.getPixels(colors, 0, w, 0, 0, w, h);
        // getPixels answers unpremultiplied colours; premultiply them again.
        boolean premultiply = bmp.getConfig() == Bitmap.Config.ARGB_8888;
        byte[] data = new byte[w * h * 4];
        for (int i = 0, j = 0; i < colors.length; i++, j += 4) {
            int c = colors[i];
            int a = c >>> 24;
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            if (premultiply && a != 255) {
                r = (r * a + 127) / 255;
                g = (g * a + 127) / 255;
                b = (b * a + 127) / 255;
            }
            data[j] = (byte) r;
            data[j + 1] = (byte) g;
            data[j + 2] = (byte) b;
            data[j + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /**
     * Same as matToBitmap(mat, bmp, false).
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    /**
     * Copies the CV_8UC4 mat into bmp, which must be mutable and of the Mat's size. The Mat is
     * taken as premultiplied RGBA unless premultiplyAlpha is true, in which case its colours are
     * straight and get premultiplied on the way in.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        byte[] data = new byte[w * h * 4];
        mat.get(0, 0, data);
        // setPixels takes straight (unpremultiplied) colours, so premultiplied data is divided
        // back by alpha first.
        boolean unpremultiply = !premultiplyAlpha;
        int[] colors = new int[w * h];
        for (int i = 0, j = 0; i < colors.length; i++, j += 4) {
            int r = data[j] & 0xff;
            int g = data[j + 1] & 0xff;
            int b = data[j + 2] & 0xff;
            int a = data[j + 3] & 0xff;
            if (unpremultiply && a != 255) {
                if (a == 0) {
                    r = g = b = 0;
                } else {
                    r = Math.min(255, (r * 255 + a / 2) / a);
                    g = Math.min(255, (g * 255 + a / 2) / a);
                    b = Math.min(255, (b * 255 + a / 2) / a);
                }
            }
            colors[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(colors, 0, w, 0, 0, w, h);
    }
}
