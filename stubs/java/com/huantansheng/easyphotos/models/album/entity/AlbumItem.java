/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: one album
 * of AlbumModel, its items newest first.
 */
package com.huantansheng.easyphotos.models.album.entity;

import java.util.ArrayList;

public class AlbumItem {
    public ArrayList<Photo> photos;

    public AlbumItem(ArrayList<Photo> photos) {
        this.photos = photos;
    }
}
