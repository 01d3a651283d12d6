/*
 * Static helpers shared by the page bridge and the services behind it.
 *
 * Paths: getWritablePath() is the app's writable root (its files folder, no trailing slash).
 * The page names files relative to it: formatJSPath keeps an absolute path that is already under
 * the root, puts "shareasset/..." under <root>/updates/Pandora/ (where the page's own bundle and
 * its shared assets live) and anything else directly under the root, the same rule as
 * FFmpegManager.formatJSPath.
 *
 * Besides files and folders there are helpers for base64, assets, bitmaps (decode, rotate, scale,
 * save, RGBA bytes, watermark), media (MIME type, size, duration, video thumbnail, album saving),
 * the small loading spinner, permission tips, and a few device and settings look-ups.
 */
package com.lorvefen.tmeme.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Size;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvefen.tmeme.AppImpl;
import com.lorvefen.tmeme.R;
import com.lorvefen.tmeme.WebViewSingleton;
import com.lorvefen.tmeme.ffmpeg.FFmpegManager;
import com.lorvefen.tmeme.mycommon.MemeLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Utils {

    /**
     * Called with the path of the upright copy once rotateImageDegreeWithExif is done.
     */
    public interface onRotatePhotoCallback {
        void rotateComplete(String path);
    }

    // ------------------------------------------------------------------------------------------
    // Paths
    // ------------------------------------------------------------------------------------------

    /**
     * The app's writable root: its files folder, without a trailing slash.
     */
    public static String getWritablePath() {
        File dir = AppImpl.getAppContext().getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return stripTrailingSlash(dir.getAbsolutePath());
    }

    /**
     * Turns a path from the page into an absolute one: an absolute path under the writable root
     * stays as it is, "shareasset/..." goes under <root>/updates/Pandora/, anything else under
     * <root>/.
     */
    public static String formatJSPath(String path) {
        String root = getWritablePath();
        if (path == null) {
            return root;
        }
        if (path.equals(root) || path.startsWith(root + "/")) {
            return path;
        }
        if (path.startsWith("shareasset/")) {
            return root + "/updates/Pandora/" + path;
        }
        return root + "/" + path;
    }

    /**
     * Makes the folder (a path from the page, or an absolute one) and everything above it, and
     * returns its absolute path without a trailing slash.
     */
    public static String checkDirectory(String path) {
        String dirPath = stripTrailingSlash(formatJSPath(path));
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }

    /**
     * Makes a folder and the ones above it. A last part with an extension ("a/b/c.png") names a
     * file that is about to be written, so only its folder is made.
     */
    public static boolean createDirectoryAtPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File target = new File(stripTrailingSlash(path));
        if (!path.endsWith("/") && looksLikeFileName(target.getName()) && !target.isDirectory()) {
            target = target.getParentFile();
            if (target == null) {
                return false;
            }
        }
        return target.isDirectory() || target.mkdirs();
    }

    public static boolean fileExistsAtPath(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing path is not an error.
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        try {
            // A symbolic link is removed itself, never what it points to.
            FileUtils.forceDelete(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies one file. Missing folders of the target are made; a target that is an existing
     * folder receives the file under its own name.
     */
    public static boolean copyFile(String fromPath, String toPath) {
        if (fromPath == null || toPath == null) {
            return false;
        }
        File from = new File(fromPath);
        if (!from.isFile()) {
            return false;
        }
        File to = new File(toPath);
        if (to.isDirectory()) {
            to = new File(to, from.getName());
        }
        try {
            FileUtils.copyFile(from, to, false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes toPath a copy of the folder fromPath: its files and sub-folders land directly in
     * toPath. A file as fromPath is copied like copyFile.
     */
    public static boolean copyFolder(String fromPath, String toPath) {
        if (fromPath == null || toPath == null) {
            return false;
        }
        File from = new File(fromPath);
        if (!from.exists()) {
            return false;
        }
        if (from.isFile()) {
            return copyFile(fromPath, toPath);
        }
        try {
            FileUtils.copyDirectory(from, new File(toPath), false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every folder and file under folderPath, as absolute paths: each folder comes before what it
     * holds, and names are in alphabetical order at each level. So the first entry is the first
     * item at the top level (the single folder a zip unpacks to, for example), and
     * path.substring(folderPath.length() + 1) gives the path relative to the folder.
     */
    public static ArrayList<String> getAllFilesAtFolderPath(String folderPath) {
        ArrayList<String> result = new ArrayList<String>();
        if (folderPath == null) {
            return result;
        }
        File folder = new File(stripTrailingSlash(folderPath));
        if (folder.isDirectory()) {
            collectEntries(folder, stripTrailingSlash(folderPath), result, true, true);
        }
        return result;
    }

    /**
     * The files (not folders) in dirPath as absolute paths, in name order, with those of its
     * sub-folders too when recursive is true.
     */
    public static List<String> getAllFile(String dirPath, boolean recursive) {
        ArrayList<String> result = new ArrayList<String>();
        if (dirPath == null) {
            return result;
        }
        File folder = new File(stripTrailingSlash(dirPath));
        if (folder.isDirectory()) {
            collectEntries(folder, stripTrailingSlash(dirPath), result, false, recursive);
        }
        return result;
    }

    private static void collectEntries(File folder, String folderPath, List<String> out, boolean withFolders, boolean recursive) {
        String[] names = folder.list();
        if (names == null) {
            return;
        }
        Arrays.sort(names);
        for (String name : names) {
            File child = new File(folder, name);
            String childPath = folderPath + "/" + name;
            if (child.isDirectory()) {
                if (withFolders) {
                    out.add(childPath);
                }
                if (recursive && !FileUtils.isSymlink(child)) {
                    collectEntries(child, childPath, out, withFolders, true);
                }
            } else {
                out.add(childPath);
            }
        }
    }

    /**
     * Size in bytes of a file, or of everything in a folder; 0 when missing.
     */
    public static long getSizeOfDirectory(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        // Symbolic links inside a folder are not followed.
        return file.exists() ? FileUtils.sizeOf(file) : 0;
    }

    /**
     * "a/b/c.png" gives "c.png".
     */
    public static String getNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        String p = stripTrailingSlash(path);
        return p.substring(p.lastIndexOf("/") + 1);
    }

    /**
     * "a/b/c.png" gives "a/b"; a path without a slash gives "".
     */
    public static String stringByDeletingLastPathComponent(String path) {
        if (path == null) {
            return "";
        }
        String p = stripTrailingSlash(path);
        int index = p.lastIndexOf("/");
        if (index < 0) {
            return "";
        }
        if (index == 0) {
            return "/";
        }
        return p.substring(0, index);
    }

    /**
     * The app's disk cache folder, as LocalCacheUtils.getDiskCachePath chooses it.
     */
    public static String getDiskCacheDir(Context context) {
        return new LocalCacheUtils(context).getDiskCachePath(context);
    }

    /**
     * Removes what was left by the last exchange of files with other apps: the share.* copies the
     * share and save paths write to the writable root, and the shareFile folder. Called when the
     * app comes back to the front, the share sheet or camera being closed by then.
     */
    public static void clearShareCache() {
        String root = getWritablePath();
        deleteFile(root + "/shareFile");
        File[] files = new File(root).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith("share.")) {
                    f.delete();
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Text, JSON and base64
    // ------------------------------------------------------------------------------------------

    /**
     * The file's text (UTF-8), or "" when it can't be read.
     */
    public static String readJsonFile(String path) {
        if (path == null) {
            return "";
        }
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes the text (UTF-8) to the file, replacing it; missing folders are made.
     */
    public static boolean writeJson2File(String content, String path) {
        if (path == null) {
            return false;
        }
        try {
            FileUtils.writeStringToFile(new File(path), content == null ? "" : content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file's bytes as base64 on one line, or null when the file can't be read.
     */
    public static String fileToBase64(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes base64 (a "data:...;base64," head is dropped) into dirPath/fileName, replacing the
     * file; the folder is made if missing. Returns the file's path, or null when nothing was
     * written.
     */
    public static String base64ToFile(String base64, String fileName, String dirPath) {
        byte[] bytes = decodeBase64(base64);
        if (bytes == null || fileName == null || dirPath == null) {
            return null;
        }
        File file = new File(dirPath, fileName);
        try {
            FileUtils.writeByteArrayToFile(file, bytes);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 text, with or without a "data:...;base64," head, to bytes; null when it isn't base64.
     */
    private static byte[] decodeBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        String data = base64;
        if (data.startsWith("data:")) {
            int index = data.indexOf("base64,");
            if (index >= 0) {
                data = data.substring(index + "base64,".length());
            } else {
                int comma = data.indexOf(',');
                data = comma >= 0 ? data.substring(comma + 1) : "";
            }
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies every entry of the JSON object (json-lib's JSONObject is a Map) into the map.
     */
    @SuppressWarnings("unchecked")
    public static void JSONObjectToHashMap(JSONObject jsonObject, Map<String, Object> map) {
        map.putAll(jsonObject);
    }

    /**
     * A JSON object kept in the app's settings under key (the counterpart of iOS's user
     * defaults), or null when there is none.
     */
    public static JSONObject UserDefaultGetJSONObjectForKey(String key) {
        SharedPreferences preferences = AppImpl.getAppContext().getSharedPreferences("UserDefault", Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return JSONObject.fromObject(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Assets
    // ------------------------------------------------------------------------------------------

    /**
     * Copies an asset file to destPath, or a whole asset folder (recursively) into the folder
     * destPath. Nothing is written for an asset that isn't there.
     */
    public static boolean copyAndroidAssetsFiles(Context context, String assetPath, String destPath) {
        if (context == null || assetPath == null || destPath == null) {
            return false;
        }
        AssetManager assets = context.getAssets();
        String path = stripTrailingSlash(assetPath);
        try {
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                File dir = new File(destPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                boolean ok = true;
                for (String child : children) {
                    ok &= copyAndroidAssetsFiles(context, path + "/" + child, stripTrailingSlash(destPath) + "/" + child);
                }
                return ok;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        InputStream in;
        try {
            in = assets.open(path);
        } catch (IOException e) {
            MemeLog.d("no asset " + path);
            return false;
        }
        return streamToFile(in, new File(destPath));
    }

    /**
     * The text (UTF-8) of an asset file, or "" when it isn't there.
     */
    public static String getContentFromAssetsFile(Context context, String assetPath) {
        if (context == null || assetPath == null) {
            return "";
        }
        try (InputStream in = context.getAssets().open(assetPath)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * md5 of the file's bytes in lowercase hex, or "" when it is not a readable file.
     */
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // ------------------------------------------------------------------------------------------
    // Bitmaps
    // ------------------------------------------------------------------------------------------

    /**
     * Decodes an image file as ARGB_8888; null when it is missing or not an image.
     */
    public static Bitmap getBitmapFromPath(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image at an http(s) URL (FFmpegManager.getBitmapwithUrl); null on failure.
     */
    public static Bitmap getBitmap(String path) {
        return FFmpegManager.getBitmapwithUrl(path);
    }

    /**
     * Decodes base64 image data (a "data:image/...;base64," head is dropped); null on failure.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = decodeBase64(base64);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The bitmap as PNG, base64 on one line (no "data:" head).
     */
    public static String getBitmapFileBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Saves the bitmap as a new PNG in the cache folder (for sending) and returns that file; null
     * on failure.
     */
    public static File bitmap2File(Bitmap bitmap) {
        File file = new File(getDiskCacheDir(AppImpl.getAppContext()) + "/bitmap2file/" + System.nanoTime() + ".png");
        return saveBitmap(bitmap, file.getAbsolutePath()) ? file : null;
    }

    /**
     * Writes the bitmap to path, JPEG for .jpg/.jpeg, WEBP for .webp and PNG otherwise, replacing
     * the file; missing folders are made.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null || bitmap.isRecycled()) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(formatForPath(path), 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * saveBitmap for callers holding a context.
     */
    public static boolean saveBitmapImage(Bitmap bitmap, Context context, String path) {
        return saveBitmap(bitmap, path);
    }

    /**
     * The bitmap turned clockwise by degree (negative turns back), on a canvas grown to hold it
     * with the new corners transparent.
     */
    public static Bitmap bitmapRotationwithDegree(Bitmap bitmap, int degree) {
        if (bitmap == null) {
            return null;
        }
        if (degree % 360 == 0) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        int width = Math.max(1, Math.round(bounds.width()));
        int height = Math.max(1, Math.round(bounds.height()));
        matrix.postTranslate(-bounds.left + (width - bounds.width()) / 2f, -bounds.top + (height - bounds.height()) / 2f);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, matrix, paint);
        return result;
    }

    /**
     * The pixels as bytes R, G, B, A row by row (width * height * 4).
     */
    public static byte[] bitmapToRgba(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) ((c >> 16) & 0xff);
            rgba[i * 4 + 1] = (byte) ((c >> 8) & 0xff);
            rgba[i * 4 + 2] = (byte) (c & 0xff);
            rgba[i * 4 + 3] = (byte) ((c >>> 24) & 0xff);
        }
        return rgba;
    }

    /**
     * An ARGB_8888 bitmap of width x height from R, G, B, A bytes row by row.
     */
    public static Bitmap bitmapFromRgba(int width, int height, byte[] rgba) {
        if (width <= 0 || height <= 0 || rgba == null) {
            return null;
        }
        int[] pixels = new int[width * height];
        int count = Math.min(pixels.length, rgba.length / 4);
        for (int i = 0; i < count; i++) {
            int r = rgba[i * 4] & 0xff;
            int g = rgba[i * 4 + 1] & 0xff;
            int b = rgba[i * 4 + 2] & 0xff;
            int a = rgba[i * 4 + 3] & 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * The bitmap scaled (filtered) to width x height; each side at least 1.
     */
    public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Turn in degrees (0, 90, 180, 270) recorded in the image's EXIF orientation; 0 without one.
     */
    public static int getBitmapDegree(String path) {
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        try (InputStream in = new FileInputStream(path)) {
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes to toPath an upright copy of the image at fromPath (turned by its EXIF orientation,
     * in the format toPath's extension names) and then calls back with toPath, on the calling
     * thread. A file that can't be decoded is copied as it is.
     */
    public static void rotateImageDegreeWithExif(String fromPath, String toPath, onRotatePhotoCallback callback) {
        int degree = getBitmapDegree(fromPath);
        Bitmap bitmap = getBitmapFromPath(fromPath);
        boolean saved = false;
        if (bitmap != null) {
            Bitmap upright = degree != 0 ? bitmapRotationwithDegree(bitmap, degree) : bitmap;
            saved = saveBitmap(upright, toPath);
        }
        if (!saved) {
            copyFile(fromPath, toPath);
        }
        if (callback != null) {
            callback.rotateComplete(toPath);
        }
    }

    /**
     * Turns the image file upright in place by its EXIF orientation; nothing to do without one.
     */
    public static void fixImageDegree(String path) {
        int degree = getBitmapDegree(path);
        if (degree == 0) {
            return;
        }
        Bitmap bitmap = getBitmapFromPath(path);
        if (bitmap == null) {
            return;
        }
        saveBitmap(bitmapRotationwithDegree(bitmap, degree), path);
    }

    /**
     * Paints text (a subtitle) on a transparent image width pixels wide and saves it as a PNG at
     * path: size is the font size in pixels, x and y the margins round the text, linespace the
     * line spacing (a multiplier up to 3, extra pixels above); lines are centred (the one caller
     * passes align "center"). Lines wrap at the width; "\n" starts a new line.
     */
    public static boolean createTextBitmap(String text, int size, int width, int x, int y, String linespace, String align, String path) {
        if (text == null) {
            text = "";
        }
        int imageWidth = Math.max(1, width);
        int marginX = Math.max(0, Math.min(x, (imageWidth - 1) / 2));
        int marginY = Math.max(0, y);
        int textWidth = Math.max(1, imageWidth - 2 * marginX);

        float spacingMult = 1f;
        float spacingAdd = 0f;
        try {
            float value = Float.parseFloat(linespace);
            if (value > 0 && value <= 3) {
                spacingMult = value;
            } else if (value > 3) {
                spacingAdd = value;
            }
        } catch (Exception e) {
            // No usable spacing: single spacing.
        }

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(1, size));
        paint.setShadowLayer(Math.max(1f, size / 12f), 0, 0, Color.BLACK);

        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(spacingAdd, spacingMult)
                .setIncludePad(true)
                .build();
        int textHeight = Math.max(layout.getHeight(), Math.round(paint.getFontSpacing()));
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, Math.max(1, textHeight + 2 * marginY), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(marginX, marginY);
        layout.draw(canvas);

        return saveBitmap(bitmap, path);
    }

    /**
     * The image at path with the app's watermark (the "watermark" drawable) at its lower left,
     * placed and sized as FFmpegManager places it on videos; null when the image can't be read.
     */
    public static Bitmap imageAddWaterMark(Context context, String path) {
        Bitmap result = getBitmapFromPath(path);
        if (result == null) {
            return null;
        }
        Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);

        int width = result.getWidth();
        int height = result.getHeight();
        float zoom = (float) Math.min(width / 1280.0, height / 720.0);
        float wmWidth = watermark.getWidth() * zoom * 3;
        float wmHeight = watermark.getHeight() * zoom * 3;
        float left = 40 * zoom;
        float top = height - wmHeight - 40 * zoom;

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(watermark, null, new RectF(left, top, left + wmWidth, top + wmHeight), paint);
        return result;
    }

    /**
     * Fills the given AnimationDrawable with the loading frames, LoadingView's turning spokes
     * (repeating), and returns it.
     */
    public static AnimationDrawable getAnimationDrawable(AnimationDrawable drawable) {
        Resources res = AppImpl.getAppContext().getResources();
        int size = Math.max(1, (int) (48 * res.getDisplayMetrics().density + 0.5f));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < LoadingView.SPOKES; i++) {
            Bitmap frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            LoadingView.drawSpinner(new Canvas(frame), paint, size, i);
            drawable.addFrame(new BitmapDrawable(res, frame), (int) LoadingView.FRAME_DELAY_MS);
        }
        drawable.setOneShot(false);
        return drawable;
    }

    // ------------------------------------------------------------------------------------------
    // Media
    // ------------------------------------------------------------------------------------------

    /**
     * MIME type from the file's extension (as FFmpegManager gives it), or from its first bytes
     * when the extension says nothing; "application/octet-stream" when unknown.
     */
    public static String getMimeType(File file) {
        String type = FFmpegManager.getMimeType(file);
        if (type == null && file.isFile()) {
            try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(file))) {
                type = URLConnection.guessContentTypeFromStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Width and height of an image ("image") or video (any other type) as it is shown, so sides
     * swap for a turn of 90 or 270 degrees; 0 x 0 when unknown.
     */
    public static Size getMediaRect(Context context, String path, String type) {
        if (path == null || !new File(path).isFile()) {
            return new Size(0, 0);
        }
        if ("image".equals(type)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int width = Math.max(0, options.outWidth);
            int height = Math.max(0, options.outHeight);
            int degree = getBitmapDegree(path);
            if (degree == 90 || degree == 270) {
                return new Size(height, width);
            }
            return new Size(width, height);
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rotation == 90 || rotation == 270) {
                return new Size(height, width);
            }
            return new Size(width, height);
        } catch (Exception e) {
            e.printStackTrace();
            return new Size(0, 0);
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * Length in seconds of an audio or video file: a WAV file's from its header, others' from the
     * media metadata; 0 when unknown.
     */
    public static double getMediaDuration(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        double wav = wavDuration(new File(path));
        if (wav >= 0) {
            return wav;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms.trim()) / 1000.0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * Seconds of sound in a RIFF/WAVE file (data bytes / bytes a second), or -1 when it is not one.
     */
    private static double wavDuration(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            if (raf.read(head) != 12) {
                return -1;
            }
            if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                return -1;
            }
            long byteRate = -1;
            byte[] chunk = new byte[8];
            while (raf.read(chunk) == 8) {
                String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                long size = (chunk[4] & 0xffL) | (chunk[5] & 0xffL) << 8 | (chunk[6] & 0xffL) << 16 | (chunk[7] & 0xffL) << 24;
                long next = raf.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[12];
                    if (raf.read(fmt) != 12) {
                        return -1;
                    }
                    byteRate = (fmt[8] & 0xffL) | (fmt[9] & 0xffL) << 8 | (fmt[10] & 0xffL) << 16 | (fmt[11] & 0xffL) << 24;
                } else if (id.equals("data")) {
                    if (byteRate <= 0) {
                        return -1;
                    }
                    return (double) size / byteRate;
                }
                raf.seek(next);
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * A frame of the video, cut to width x height from its middle (as ThumbnailUtils does); the
     * frame as it is when a side is 0; null when no frame can be had.
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        if (videoPath == null || !new File(videoPath).isFile()) {
            return null;
        }
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            frame = retriever.getFrameAtTime();
            if (frame == null) {
                frame = retriever.getFrameAtTime(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseQuietly(retriever);
        }
        if (frame == null) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return frame;
        }
        return ThumbnailUtils.extractThumbnail(frame, width, height);
    }

    /**
     * The file path behind the media row a camera returns (WebViewSingleton.getRealPathFromURI).
     */
    public static String getFileAbsolutePath(Context context, Uri uri) {
        return WebViewSingleton.getInstance().getRealPathFromURI(uri);
    }

    /**
     * Adds a copy of an image or video file to the device's album (FFmpegManager.saveFile2Album).
     */
    public static void saveFile2Album(Context context, String path) {
        FFmpegManager.saveFile2Album(context, path);
    }

    /**
     * Adds the image with the app's watermark to the album (see imageAddWaterMark); without a
     * readable image nothing is added.
     */
    public static void saveImageWithWatermarkToAlbum(Context context, String path) {
        Bitmap bitmap = imageAddWaterMark(context, path);
        if (bitmap == null) {
            return;
        }
        File dir = new File(context.getCacheDir(), "watermark");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(dir, getNameFromPath(path));
        if (!saveBitmap(bitmap, tmp.getAbsolutePath())) {
            return;
        }
        saveFile2Album(context, tmp.getAbsolutePath());
        tmp.delete();
    }

    // ------------------------------------------------------------------------------------------
    // Screen, tips and device
    // ------------------------------------------------------------------------------------------

    /**
     * A LoadingView already turning, for the caller to add over the content (and to hand back to
     * stopLoading).
     */
    public static LoadingView showLoading(Context context) {
        LoadingView view = new LoadingView(context);
        view.start();
        return view;
    }

    public static void stopLoading(LoadingView loading) {
        if (loading != null) {
            loading.stop();
        }
    }

    /**
     * Pixels to dp, rounded.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Tells the user that album access is off: a dialog over the page with a button that opens
     * the app's settings page.
     */
    public static void showAlbumPermissionsTips() {
        final Activity activity = WebViewSingleton.containerActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.tips);
                builder.setMessage(R.string.storage_permission);
                builder.setPositiveButton(R.string.go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                    }
                });
                builder.setNegativeButton(R.string.no_thanks, null);
                builder.create().show();
            }
        });
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether Google Play services can be used; showTips is not used (every caller passes false).
     */
    public static boolean checkGoogleServices(boolean showTips) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppImpl.getAppContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Whether an activity of the given class is alive in this app: the page's container activity.
     */
    public static boolean isExistMainActivity(Context context, Class<?> activityClass) {
        Activity container = WebViewSingleton.containerActivity;
        return container != null && activityClass.isInstance(container) && !container.isFinishing() && !container.isDestroyed();
    }

    /**
     * The language the app shows: the language code of its current locale ("en", "ja", ...),
     * with Chinese given as "zh-Hans" or "zh-Hant".
     */
    public static String getAppLanguage() {
        Configuration configuration = AppImpl.getAppContext().getResources().getConfiguration();
        Locale locale = configuration.getLocales().isEmpty() ? Locale.getDefault() : configuration.getLocales().get(0);
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String country = locale.getCountry();
            if ("Hant".equals(script) || (script.isEmpty() && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)))) {
                return "zh-Hant";
            }
            return "zh-Hans";
        }
        return language;
    }

    // ------------------------------------------------------------------------------------------
    // Small helpers
    // ------------------------------------------------------------------------------------------

    private static String stripTrailingSlash(String path) {
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static boolean looksLikeFileName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1;
    }

    private static Bitmap.CompressFormat formatForPath(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (lower.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP_LOSSLESS;
        }
        return Bitmap.CompressFormat.PNG;
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Copies the stream into dest (its folders made, the file replaced) and closes the stream;
     * false when that fails.
     */
    private static boolean streamToFile(InputStream in, File dest) {
        try {
            FileUtils.copyToFile(in, dest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing held.
        }
    }
}
