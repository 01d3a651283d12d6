/*
 * Gives the web page the newest photos and videos from the device album and opens a picker. Every
 * file handed over is copied under shareasset/temp/ and described by its type, size and id.
 * getLeastMediaWithType sets the picker Setting for one media type and queries AlbumModel. Its
 * callback copies up to six of the newest matches, records them in ImageMap or VideoMap by id, and
 * passes a JSON array to the caller. openEasyGallery looks the page's ids up in those maps to
 * preselect the same Photo objects, and keeps its callback in selListener.
 * easyPhotosActivityResult must be given the picker's result; it copies the chosen files, reports
 * them, and clears selListener so each callback fires only once.
 */
package com.lorvefen.tmeme.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Size;

import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.AlbumModel;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.setting.Setting;
import com.lorvefen.tmeme.AppImpl;
import com.lorvefen.tmeme.GlideEngine;
import com.lorvefen.tmeme.MainActivity;
import com.lorvefen.tmeme.WebViewSingleton;
import com.lorvefen.tmeme.mycommon.MemeLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class EasyPhotosManager {
    /**
     * Keyed by file name without extension, the same id the page receives. If two files share a
     * base name, the later one replaces the earlier.
     */
    private static Map<String, Photo> ImageMap = new HashMap<>();
    private static Map<String, Photo> VideoMap = new HashMap<>();


    public interface EasyPhotoManagerCallback {
        void getLeastMediaSuccess(JSONArray jsonArray);
    }

    /**
     * getType is "video", "image" or "imagenogif"; any other value means both kinds. A secondLimit
     * of 0 means no length limit. Any other value is turned into milliseconds, so 15 becomes
     * 15000.
     */
    public static void getLeastMediaWithType(String getType, int secondLimit, EasyPhotoManagerCallback innercb){
        if (getType.equals("video")){
            Setting.setOnlyVideo();
            Setting.videoMaxSecond = secondLimit == 0 ? Long.MAX_VALUE : secondLimit * 1000;
            // Only the map for the requested type is cleared; the other map keeps the entries from
            // earlier queries.
            VideoMap.clear();
        }
        else if (getType.equals("image")){
            Setting.setOnlyImage();
            ImageMap.clear();
        }
        else if (getType.equals("imagenogif")){
            Setting.setOnlyImage();
            Setting.showGif = false;
            ImageMap.clear();
        }
        else{
            Setting.showVideo = true;
            Setting.videoMaxSecond = secondLimit == 0 ? Long.MAX_VALUE : secondLimit * 1000;
            Setting.showGif = true;
            VideoMap.clear();
            ImageMap.clear();
        }

        AlbumModel albumModel = AlbumModel.getInstance();

        AlbumModel.CallBack cb = new AlbumModel.CallBack() {
            @Override
            public void onAlbumWorkedCallBack() {
                List<Photo> innerPhotos = new ArrayList<>();
                // When the album has no items the callback gets an empty array. If the callback is
                // null, the result is dropped.
                if (albumModel.getAlbumItems().isEmpty()) {
                    if (innercb != null) {
                        JSONArray resultArray = new JSONArray();
                        innercb.getLeastMediaSuccess(resultArray);
                    }
                    return;
                }

                //读取的最新的6项.
                ArrayList<Photo> photoAlbumItemList = albumModel.getCurrAlbumItemPhotos(0);
                // Items are scanned in the order album 0 returns them, keeping the first matches
                // and stopping at six.
                if (getType.equals("video")){
                    int videoCount = 0;
                    for (Photo item : photoAlbumItemList){
                        if (item.type.startsWith("video/")){
                            innerPhotos.add(item);
                            videoCount ++;
                            if (videoCount >= 6){
                                break;
                            }
                        }
                    }
                }
                else if (getType.equals("image")){
                    int imageCount = 0;
                    for (Photo item : photoAlbumItemList){
                        if (item.type.startsWith("image/")){
                            innerPhotos.add(item);
                            imageCount ++;
                            if (imageCount >= 6){
                                break;
                            }
                        }
                    }
                }
                else if (getType.equals("imagenogif")){
                    int imageCount = 0;
                    for (Photo item : photoAlbumItemList){
                        // Drops types that end in gif or GIF, so image/gif is skipped and
                        // image/png is kept.
                        if (item.type.startsWith("image/") && ( ! item.type.endsWith("gif") && ! item.type.endsWith("GIF") ) ){
                            innerPhotos.add(item);
                            imageCount ++;
                            if (imageCount >= 6){
                                break;
                            }
                        }
                    }

                }
                else{
                    // In the mixed case there is no type filter; the first six items are taken
                    // whatever their kind. subList keeps a view of the album list.
                    if (photoAlbumItemList.size() > 6){
                        innerPhotos = photoAlbumItemList.subList(0, 6);
                    }
                    else{
                        innerPhotos = photoAlbumItemList;
                    }
                }

                JSONArray jsonArray = new JSONArray();
                for (Photo item : innerPhotos){
                    String fileName = item.name;
                    String fileNameNoEt = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;

                    String source = item.path;
                    // The copy is named with the current milliseconds, the item's place in the
                    // answer and the original extension, so "cat.png" becomes something like
                    // "<millis>_0.png". The id still comes from the original name.
                    String targetName = System.currentTimeMillis() + "_" + jsonArray.size() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "");
                    String inAppPath = "shareasset/temp/" + targetName;
                    saveShareassetWithPath(source, inAppPath);

                    String mediaType = item.type;

                    JSONObject jsonObject = new JSONObject();
                    if (mediaType.startsWith("image/")){
                        // Size is measured on the copied file under shareasset/temp/, not on the
                        // album path.
                        Size mediasize = Utils.getMediaRect(AppImpl.getAppContext(), Utils.formatJSPath(inAppPath), "image");
                        jsonObject.put("type", "image");
                        jsonObject.put("width", mediasize.getWidth());
                        jsonObject.put("height", mediasize.getHeight());
                    }
                    else if (mediaType.startsWith("video/")) {
                        Size mediasize = Utils.getMediaRect(AppImpl.getAppContext(), Utils.formatJSPath(inAppPath), "video");
                        jsonObject.put("type", "video");
                        // The duration is sent divided by 1000.
                        jsonObject.put("duration", item.duration / 1000);
                        jsonObject.put("width", mediasize.getWidth());
                        jsonObject.put("height", mediasize.getHeight());

                        // The thumbnail is taken at the video's measured size and saved as a jpg.
                        // The cover key is added only when a bitmap was returned.
                        Bitmap bitmap = Utils.getVideoThumbnail(Utils.formatJSPath(inAppPath), mediasize.getWidth(), mediasize.getHeight());
                        if (bitmap != null) {
                            String randomFileName = "shareasset/temp/" + System.currentTimeMillis() + "_" + jsonArray.size() + ".jpg";
                            Utils.saveBitmap(bitmap, Utils.formatJSPath(randomFileName));
                            jsonObject.put("cover", randomFileName);
                        }
                    }
                    jsonObject.put("id", fileNameNoEt);
                    jsonObject.put("value", inAppPath);

                    jsonArray.add(jsonObject);
                    // Only image and video items are stored for later preselection. An item of any
                    // other type is still reported but cannot be matched by openEasyGallery.
                    if (mediaType.startsWith("video/")){

                        VideoMap.put(fileNameNoEt, item);
                    }
                    else if (mediaType.startsWith("image/")){

                        ImageMap.put(fileNameNoEt, item);
                    }
                }
                if (innercb != null){
                    innercb.getLeastMediaSuccess(jsonArray);
                }
            }
        };
        // Results come back only through cb; this method returns before they are ready.
        albumModel.query(AppImpl.getAppContext(), cb);
    }

    /**
     * The target's directory is created first so the copy has a place to land.
     */
    public static void saveShareassetWithPath(String source, String inappPath){
        String formatPath = Utils.formatJSPath(inappPath);
        Utils.createDirectoryAtPath(formatPath);
        Utils.copyFile(source, formatPath);
    }

    public interface EasyPhotoManagerSelectCallback {
        void selectMediaSuccess(JSONArray jsonArray);
    }

    private static EasyPhotoManagerSelectCallback selListener;
    /**
     * Each call replaces selListener, so only the callback from the latest call gets the picker's
     * result. ids must be strings that an earlier getLeastMediaWithType returned; unknown ids are
     * skipped.
     */
    public static void openEasyGallery(String mediatype, JSONArray ids, int duration, EasyPhotoManagerSelectCallback innercb){
        selListener = innercb;
        if (mediatype.equals("video")){
            ArrayList<Photo> curPhotoList = new ArrayList<>();
            for (Object id : ids){
                String realId = (String)id;
                Photo photo = VideoMap.get(realId);
                if (photo != null) {
                    curPhotoList.add(photo);
                }
            }
            // Every branch starts the picker with the same request code, so results cannot be told
            // apart by it.
            EasyPhotos.createAlbum(WebViewSingleton.containerActivity, false ,true, GlideEngine.getInstance())
                    .setFileProviderAuthority("com.lorvefen.tmeme.fileProvider")
                    .setPuzzleMenu(false)
                    .setVideo(true)
                    .setVideoMaxSecond(duration == 0 ? 2147483 : duration)
                    .filter("video")
                    .setSelectedPhotos(curPhotoList)
                    .start(MainActivity.EASYPHOTOS_CODE);
        }
        else if (mediatype.equals("image")){
            ArrayList<Photo> curPhotoList = new ArrayList<>();
            for (Object id : ids){
                String realId = (String)id;
                Photo photo = ImageMap.get(realId);
                if (photo != null) {
                    curPhotoList.add(photo);
                }
            }
            EasyPhotos.createAlbum(WebViewSingleton.containerActivity, false ,true, GlideEngine.getInstance())
                    .setFileProviderAuthority("com.lorvefen.tmeme.fileProvider")
                    .setPuzzleMenu(false)
                    .setVideo(false)
                    .setGif(true)
                    .setSelectedPhotos(curPhotoList)
                    .start(MainActivity.EASYPHOTOS_CODE);
        }
        else if (mediatype.equals("imagenogif")){
            ArrayList<Photo> curPhotoList = new ArrayList<>();
            for (Object id : ids){
                String realId = (String)id;
                Photo photo = ImageMap.get(realId);
                if (photo != null) {
                    curPhotoList.add(photo);
                }
            }
            EasyPhotos.createAlbum(WebViewSingleton.containerActivity, false ,true, GlideEngine.getInstance())
                    .setFileProviderAuthority("com.lorvefen.tmeme.fileProvider")
                    .setPuzzleMenu(false)
                    .setVideo(false)
                    .setGif(false)
                    .setSelectedPhotos(curPhotoList)
                    .start(MainActivity.EASYPHOTOS_CODE);
        }
        else{
            // Video matches are added before image matches. An id present in both maps is
            // preselected twice.
            ArrayList<Photo> curPhotoList = new ArrayList<>();
            for (Object id : ids){
                String realId = (String)id;
                Photo photo = VideoMap.get(realId);
                if (photo != null) {
                    curPhotoList.add(photo);
                }
            }

            for (Object id : ids){
                String realId = (String)id;
                Photo photo = ImageMap.get(realId);
                if (photo != null) {
                    curPhotoList.add(photo);
                }
            }

            EasyPhotos.createAlbum(WebViewSingleton.containerActivity, false ,true, GlideEngine.getInstance())
                    .setFileProviderAuthority("com.lorvefen.tmeme.fileProvider")
                    .setPuzzleMenu(false)
                    .setVideo(true)
                    .setVideoMaxSecond(duration == 0 ? 2147483 : duration)
                    .setGif(true)
                    .setSelectedPhotos(curPhotoList)
                    .start(MainActivity.EASYPHOTOS_CODE);
        }
    }

    /**
     * requestCode is not checked here. Result codes other than OK and CANCELED do nothing and
     * leave selListener set.
     */
    public static void easyPhotosActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode  == Activity.RESULT_OK){
            ArrayList<Photo> lists = data.getParcelableArrayListExtra("keyOfEasyPhotosResult");

            JSONArray jsonArray = new JSONArray();
            for (Photo item : lists){
                String fileName = item.name;
                String nameNoEt = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;

                String targetName = System.currentTimeMillis() + "_" + jsonArray.size() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "");
                String source = item.path;
                String inAppPath = "shareasset/temp/" + targetName;
                saveShareassetWithPath(source, inAppPath);

                JSONObject jsonObject = new JSONObject();
                // The part of the type before the slash is used both as the reported type and as
                // the kind passed to getMediaRect, so "video/mp4" gives "video".
                String mediaType = item.type.substring(0, item.type.indexOf("/"));
                jsonObject.put("type", mediaType);
                jsonObject.put("value", inAppPath);

               // Unlike getLeastMediaWithType, no duration or cover is reported here.
               Size mediasize = Utils.getMediaRect(AppImpl.getAppContext(), Utils.formatJSPath(inAppPath), mediaType);
                jsonObject.put("width", mediasize.getWidth());
                jsonObject.put("height", mediasize.getHeight());
                jsonObject.put("id", nameNoEt);

                jsonArray.add(jsonObject);
            }

            // The callback is used once and then cleared, so a second result does not reach it.
            if (selListener != null){
                selListener.selectMediaSuccess(jsonArray);
                selListener = null;
            }

        }

        else if (resultCode  == Activity.RESULT_CANCELED){
            MemeLog.d("xxxxxxxxxx-cancel");
            if (selListener != null){
                // A cancelled pick still answers with an empty array, so the caller is not left
                // waiting.
                selListener.selectMediaSuccess(new JSONArray());
                selListener = null;
            }
        }
    }
}
