/*
 * Wraps the libwebp JNI decoders and adds helpers that fetch WebP bytes from a local path or an
 * HTTP URL and turn them into an Android Bitmap. The usual path is loadFileAsByteArray or
 * loadFileUrlAsByteArray, then webpToBitmap. webpToBitmap decodes through WebPDecodeARGB and
 * repacks the bytes as color ints. The native libraries load when the class is first initialized,
 * so every JNI call here can rely on them being present.
 */
package com.lorvefen.tmeme;

import android.graphics.Bitmap;

import com.google.webp.libwebpJNI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class WebpJni {
        static {
            // Runs once at class initialization. If any library fails to load, initialization
            // throws and later uses of the class fail.
            System.loadLibrary("webp");
            System.loadLibrary("webpdecoder");
            System.loadLibrary("webpdemux");
            System.loadLibrary("webpmux");
        }

        /**
         * width and height are one-element out arrays that the native decoder fills with the image
         * size; the same holds for the other decode variants.
         */
        public static byte[] WebPDecodeRGB(byte[] in, long in_size, int[] width, int[] height) {
            return libwebpJNI.WebPDecodeRGB(in, in_size, width, height);
        }

        public static byte[] WebPDecodeRGBA(byte[] in, long in_size, int[] width, int[] height) {
            return libwebpJNI.WebPDecodeRGBA(in, in_size, width, height);
        }

        public static byte[] WebPDecodeARGB(byte[] in, long in_size, int[] width, int[] height) {
            return libwebpJNI.WebPDecodeARGB(in, in_size, width, height);
        }

        public static byte[] WebPDecodeBGR(byte[] in, long in_size, int[] width, int[] height) {
            return libwebpJNI.WebPDecodeBGR(in, in_size, width, height);
        }

        public static byte[] WebPDecodeBGRA(byte[] in, long in_size, int[] width, int[] height) {
            return libwebpJNI.WebPDecodeBGRA(in, in_size, width, height);
        }

    public static byte[] loadFileAsByteArray(String filePath) {//读取本地webp资源文件
        File file = new File(filePath);
        // The buffer is sized from File.length, which is 0 for a missing file. On an exception the
        // stack trace is printed and null is returned.
        byte[] bytes = new byte[(int) file.length()];
        try  {
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    public static byte[] loadFileUrlAsByteArray(String urlStr) {//读取线上webp资源文件,返回byte[]
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // Stays null if opening or reading fails, so callers get null rather than an exception.
        byte[] bytes = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            is = conn.getInputStream();
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len = 0;
            // Copies up to 4096 bytes per pass until read returns -1 at end of stream.
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            bytes = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * 把webp数据解码为ARGB，再转换成Bitmap
     */
    public static Bitmap webpToBitmap(byte[] imgBuff) {
        int[] w = {0}, h = {0};

        byte[] argbBuff = WebPDecodeARGB(imgBuff, imgBuff.length, w, h);

        //把int转换成 ARGB颜色上，再解析成bitmap
        IntBuffer intBuffer = ByteBuffer.wrap(argbBuff).asIntBuffer();
        // ByteBuffer is big-endian by default, so each A,R,G,B byte quad becomes one int
        // 0xAARRGGBB, the color layout createBitmap expects; bytes FF 10 20 30 give 0xFF102030. A
        // 2x2 image yields 16 bytes and so 4 ints.
        int[] intBuff = new int[argbBuff.length / 4];
        intBuffer.get(intBuff);

        return Bitmap.createBitmap(intBuff, w[0], h[0], Bitmap.Config.ARGB_8888);
    }

    public boolean convertWebP2Gif(String path) {
        return ConvertWebp2Gif(path,false);
    }

    /**
     * Implemented in native code. Unlike the static decoders this is an instance method, so it
     * needs a WebpJni object.
     */
    public final native boolean ConvertWebp2Gif(String path, boolean append);

}
