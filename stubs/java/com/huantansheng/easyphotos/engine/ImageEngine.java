/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: the image
 * engine the album picker is given. Only the member the stand-in's picker calls.
 */
package com.huantansheng.easyphotos.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    /** Shows the picture at uri (a photo, or a frame of a video) in imageView. */
    void loadPhoto(Context context, Uri uri, ImageView imageView);
}
