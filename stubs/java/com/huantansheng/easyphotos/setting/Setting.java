/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: the
 * static settings that AlbumModel's queries and the picker read.
 */
package com.huantansheng.easyphotos.setting;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;
import java.util.Arrays;

public class Setting {
    /** How many items the picker lets the user choose. */
    public static int selCount = 1;
    /** Whether queries list videos at all. */
    public static boolean showVideo = false;
    /** Whether queries list GIF images. */
    public static boolean showGif = false;
    /** Longest video listed, in milliseconds. */
    public static long videoMaxSecond = Long.MAX_VALUE;
    /**
     * The picker lists only items whose MIME type contains one of these words ("video", "image",
     * "gif"...); empty means every item a query lists.
     */
    public static ArrayList<String> filterTypes = new ArrayList<>();
    /** Items the picker starts with already chosen. */
    public static ArrayList<Photo> selectedPhotos = new ArrayList<>();
    /** Draws the picker's thumbnails. */
    public static ImageEngine imageEngine = null;

    /** Queries list videos, and the picker videos only. */
    public static void setOnlyVideo() {
        showVideo = true;
        filterTypes = new ArrayList<>(Arrays.asList("video"));
    }

    /** Queries list images, GIFs included until showGif is turned off, and no videos. */
    public static void setOnlyImage() {
        showVideo = false;
        showGif = true;
        filterTypes = new ArrayList<>(Arrays.asList("image"));
    }

    /**
     * Back to the defaults before an album is built. selCount is kept: callers set it just before
     * building the album.
     */
    public static void clear() {
        showVideo = false;
        showGif = false;
        videoMaxSecond = Long.MAX_VALUE;
        filterTypes = new ArrayList<>();
        selectedPhotos = new ArrayList<>();
        imageEngine = null;
    }
}
