/*
 * Stand-in for libwebp's Java binding com.google.webp.libwebpJNI (the SWIG wrapper over
 * libwebp's simple decoding API, not served as a package). Each decoder reads the first in_size
 * bytes of a WebP file with the TwelveMonkeys imageio-webp reader and answers the pixels in the
 * byte order its name gives (RGB, RGBA, ARGB, BGR, BGRA; colours not premultiplied), filling
 * width[0] and height[0]; null when the data is not a WebP image it can decode. Called members
 * only.
 */
package com.google.webp;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class libwebpJNI {

    public static byte[] WebPDecodeRGB(byte[] in, long in_size, int[] width, int[] height) {
        return decode(in, in_size, width, height, "RGB");
    }

    public static byte[] WebPDecodeRGBA(byte[] in, long in_size, int[] width, int[] height) {
        return decode(in, in_size, width, height, "RGBA");
    }

    public static byte[] WebPDecodeARGB(byte[] in, long in_size, int[] width, int[] height) {
        return decode(in, in_size, width, height, "ARGB");
    }

    public static byte[] WebPDecodeBGR(byte[] in, long in_size, int[] width, int[] height) {
        return decode(in, in_size, width, height, "BGR");
    }

    public static byte[] WebPDecodeBGRA(byte[] in, long in_size, int[] width, int[] height) {
        return decode(in, in_size, width, height, "BGRA");
    }

    /**
     * Decodes the (first) image and lays its pixels out in order, one letter per byte.
     */
    private static byte[] decode(byte[] in, long in_size, int[] width, int[] height, String order) {
        if (in == null || in_size <= 0) {
            return null;
        }
        BufferedImage image = read(in, (int) Math.min(in_size, in.length));
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        int n = order.length();
        byte[] out = new byte[w * h * n];
        for (int i = 0, j = 0; i < argb.length; i++) {
            int c = argb[i];
            for (int k = 0; k < n; k++, j++) {
                switch (order.charAt(k)) {
                    case 'A': out[j] = (byte) (c >>> 24); break;
                    case 'R': out[j] = (byte) (c >> 16); break;
                    case 'G': out[j] = (byte) (c >> 8); break;
                    default: out[j] = (byte) c; break;
                }
            }
        }
        if (width != null && width.length > 0) {
            width[0] = w;
        }
        if (height != null && height.length > 0) {
            height[0] = h;
        }
        return out;
    }

    private static BufferedImage read(byte[] in, int size) {
        ImageReader reader = null;
        try {
            WebPImageReaderSpi spi = new WebPImageReaderSpi();
            ImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(in, 0, size));
            if (!spi.canDecodeInput(stream)) {
                return null;
            }
            reader = spi.createReaderInstance();
            reader.setInput(stream);
            return reader.read(0);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }
}
