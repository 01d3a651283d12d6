/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: one album
 * of AlbumModel, a name and its items newest first.
 */
package com.huantansheng.easyphotos.models.album.entity;

import java.util.ArrayList;

public class AlbumItem {
    public String name;
    public ArrayList<Photo> photos;

    public AlbumItem(String name, ArrayList<Photo> photos) {
        this.name = name;
        this.photos = photos;
    }
}
