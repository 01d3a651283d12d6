/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: the entry
 * to the album picker. createAlbum gives a builder whose start(requestCode) opens the stand-in's
 * picker, EasyPhotosActivity; the chosen items come back to the activity's onActivityResult with
 * RESULT_OK as a ParcelableArrayList of Photo under RESULT_PHOTOS.
 */
package com.huantansheng.easyphotos;

import android.app.Activity;

import com.huantansheng.easyphotos.builder.AlbumBuilder;
import com.huantansheng.easyphotos.engine.ImageEngine;

public class EasyPhotos {
    /** Result extra: ArrayList of the chosen Photo, in the order they were chosen. */
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";

    /**
     * The picker lists no camera entry whatever isShowCamera says, and sizes its rows itself, so
     * useWidth changes nothing.
     */
    public static AlbumBuilder createAlbum(Activity activity, boolean isShowCamera, boolean useWidth, ImageEngine imageEngine) {
        return AlbumBuilder.createAlbum(activity, imageEngine);
    }
}
