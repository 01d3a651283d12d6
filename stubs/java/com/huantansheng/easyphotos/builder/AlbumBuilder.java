/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: the
 * builder of the album picker. It writes its choices to Setting, which the picker reads. The
 * picker has no camera and no puzzle, so the file provider and the puzzle menu change nothing.
 */
package com.huantansheng.easyphotos.builder;

import android.app.Activity;
import android.content.Intent;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.setting.Setting;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class AlbumBuilder {
    private final Activity activity;

    private AlbumBuilder(Activity activity) {
        this.activity = activity;
    }

    /** Settings go back to their defaults (Setting.clear) before the builder's own are set. */
    public static AlbumBuilder createAlbum(Activity activity, ImageEngine imageEngine) {
        Setting.clear();
        Setting.imageEngine = imageEngine;
        return new AlbumBuilder(activity);
    }

    public AlbumBuilder setFileProviderAuthority(String fileProviderAuthority) {
        return this;
    }

    public AlbumBuilder setPuzzleMenu(boolean showPuzzleMenu) {
        return this;
    }

    /** Whether videos are listed. */
    public AlbumBuilder setVideo(boolean showVideo) {
        Setting.showVideo = showVideo;
        return this;
    }

    /** Longest video listed, in seconds. */
    public AlbumBuilder setVideoMaxSecond(int maxSecond) {
        Setting.videoMaxSecond = maxSecond * 1000L;
        return this;
    }

    /** Whether GIF images are listed. */
    public AlbumBuilder setGif(boolean showGif) {
        Setting.showGif = showGif;
        return this;
    }

    /** Lists only items whose MIME type contains one of the words, e.g. "video". */
    public AlbumBuilder filter(String... types) {
        Setting.filterTypes = new ArrayList<>(Arrays.asList(types));
        return this;
    }

    /** Items shown as already chosen when the picker opens. */
    public AlbumBuilder setSelectedPhotos(ArrayList<Photo> selectedPhotos) {
        Setting.selectedPhotos = new ArrayList<>(selectedPhotos);
        return this;
    }

    /** Opens the picker; its result comes to the activity's onActivityResult with requestCode. */
    public void start(int requestCode) {
        activity.startActivityForResult(new Intent(activity, EasyPhotosActivity.class), requestCode);
    }
}
