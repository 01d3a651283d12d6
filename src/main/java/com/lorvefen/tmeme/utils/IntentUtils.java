/*
 * Opens the system share sheet for one file. The file is handed over as a content:// Uri from the
 * app's FileProvider (authority com.lorvefen.tmeme.fileProvider) with read permission granted to
 * the receiving app, and the text goes along as EXTRA_TEXT. The file must lie under a folder the
 * provider's paths expose, or getUriForFile throws; that and a missing file are printed and no
 * sheet is shown.
 */
package com.lorvefen.tmeme.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class IntentUtils {
    private static final String FILE_PROVIDER_AUTHORITY = "com.lorvefen.tmeme.fileProvider";

    /**
     * Shares a still image (png, jpg, webp...).
     */
    public static void shareImage(Activity activity, File file, String text) {
        shareFile(activity, file, text, Utils.getMimeType(file));
    }

    /**
     * Shares a video. The share code also sends gifs this way, so a .gif goes out as image/gif.
     */
    public static void shareVideo(Activity activity, File file, String text) {
        shareFile(activity, file, text, Utils.getMimeType(file));
    }

    private static void shareFile(Activity activity, File file, String text, String mimeType) {
        if (activity == null || file == null || !file.exists()) {
            new IllegalArgumentException("nothing to share: " + file).printStackTrace();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Share");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
