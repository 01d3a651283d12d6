/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: lists the
 * device's photos and videos from the media store as albums. Album 0 holds every item listed,
 * newest first; there are no albums when nothing is listed.
 */
package com.huantansheng.easyphotos.models.album;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.huantansheng.easyphotos.models.album.entity.AlbumItem;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.setting.Setting;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class AlbumModel {
    private static AlbumModel instance;

    public static synchronized AlbumModel getInstance() {
        if (instance == null) {
            instance = new AlbumModel();
        }
        return instance;
    }

    public interface CallBack {
        /** Called on the query's own thread once the albums are ready. */
        void onAlbumWorkedCallBack();
    }

    private volatile ArrayList<AlbumItem> albumItems = new ArrayList<>();

    private AlbumModel() {
    }

    /**
     * Reads the media store on a thread of its own, then replaces the albums and calls callBack
     * on that thread. Images are listed (GIFs only when Setting.showGif), and videos when
     * Setting.showVideo and not longer than Setting.videoMaxSecond milliseconds. Rows with no
     * path or an empty file are left out.
     */
    public void query(Context context, final CallBack callBack) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                albumItems = listAlbums(appContext);
                if (callBack != null) {
                    callBack.onAlbumWorkedCallBack();
                }
            }
        }, "AlbumModel.query").start();
    }

    public ArrayList<AlbumItem> getAlbumItems() {
        return albumItems;
    }

    /** The items of album currAlbumItemIndex, newest first. */
    public ArrayList<Photo> getCurrAlbumItemPhotos(int currAlbumItemIndex) {
        return albumItems.get(currAlbumItemIndex).photos;
    }

    private static ArrayList<AlbumItem> listAlbums(Context context) {
        ArrayList<Photo> photos = new ArrayList<>();
        boolean showGif = Setting.showGif;
        boolean showVideo = Setting.showVideo;
        long videoMax = Setting.videoMaxSecond;
        ContentResolver resolver = context.getContentResolver();
        for (Photo p : queryTable(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/")) {
            if (!showGif && p.type.toLowerCase().endsWith("gif")) {
                continue;
            }
            photos.add(p);
        }
        if (showVideo) {
            for (Photo p : queryTable(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/")) {
                if (p.duration > videoMax) {
                    continue;
                }
                photos.add(p);
            }
        }
        // Newest first across both tables; the sort is stable, so equal times keep table order.
        Collections.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo a, Photo b) {
                return Long.compare(b.time, a.time);
            }
        });
        ArrayList<AlbumItem> albums = new ArrayList<>();
        if (!photos.isEmpty()) {
            albums.add(new AlbumItem(photos));
        }
        return albums;
    }

    /**
     * Reads one media store table (kind is "image/" or "video/"). Where a row lacks a column, the
     * name, size and time come from the file, the MIME type is guessed from the name (kind + "*"
     * when no guess fits the table), and the duration reads as 0.
     */
    private static ArrayList<Photo> queryTable(ContentResolver resolver, Uri table, String kind) {
        ArrayList<Photo> list = new ArrayList<>();
        ArrayList<String> projection = new ArrayList<>(Arrays.asList(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_ADDED));
        boolean video = kind.equals("video/");
        if (video) {
            projection.add(MediaStore.Video.VideoColumns.DURATION);
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(table, projection.toArray(new String[0]), null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                return list;
            }
            int idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int mimeCol = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int modifiedCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
            int addedCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
            int durationCol = video ? cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION) : -1;
            while (cursor.moveToNext()) {
                String path = dataCol >= 0 ? cursor.getString(dataCol) : null;
                if (path == null || path.isEmpty()) {
                    continue;
                }
                File file = new File(path);
                long size = sizeCol >= 0 && !cursor.isNull(sizeCol) ? cursor.getLong(sizeCol) : file.length();
                if (size < 1) {
                    continue;
                }
                String name = nameCol >= 0 ? cursor.getString(nameCol) : null;
                if (name == null || name.isEmpty()) {
                    name = file.getName();
                }
                String type = mimeCol >= 0 ? cursor.getString(mimeCol) : null;
                if (type == null || type.isEmpty()) {
                    type = URLConnection.guessContentTypeFromName(name);
                }
                if (type == null || !type.startsWith(kind)) {
                    type = kind + "*";
                }
                Uri uri = idCol >= 0 ? ContentUris.withAppendedId(table, cursor.getLong(idCol)) : Uri.fromFile(file);
                long time = 0;
                if (modifiedCol >= 0 && !cursor.isNull(modifiedCol)) {
                    time = cursor.getLong(modifiedCol);
                } else if (addedCol >= 0 && !cursor.isNull(addedCol)) {
                    time = cursor.getLong(addedCol);
                } else {
                    time = file.lastModified() / 1000;
                }
                long duration = durationCol >= 0 ? cursor.getLong(durationCol) : 0;
                list.add(new Photo(name, uri, path, time, size, duration, type));
            }
        } catch (RuntimeException e) {
            // No media store (or no permission to read it): nothing is listed from this table.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
