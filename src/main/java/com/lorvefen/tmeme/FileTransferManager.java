/*
 * Wraps AndroidNetworking downloads and multipart uploads behind one shared instance, naming each
 * request with a tag made from the current time in milliseconds (one past the last tag when the
 * time is not later, so no two requests share a tag) and returning that tag to the caller. The tag
 * stays in a list for its direction while the request is in flight, is passed to every listener
 * callback, and is the handle used to cancel the request. A finished or failed
 * request removes its tag. Cancelling removes the tag first, so the error callback that follows
 * finds no tag and the failure is never reported to the listener.
 */
package com.lorvefen.tmeme;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.json.JSONObject;

public class FileTransferManager {
    static FileTransferManager instance;
    /**
     * Creates the instance lazily; synchronized so that two threads making the first call at the
     * same moment still end up sharing one object.
     */
    public synchronized static FileTransferManager getInstance(){
        if(instance == null){
            instance = new FileTransferManager();
        }
        return instance;
    }

    //-----------------下载----------------------------
    public interface OnDownloadListener{
        void onDownloadSuccess(File file, String taskId);
        void onDownloading(long length, long process, String taskId);
        void onDownloadFailed(Exception e, String taskId);
    }
    String cache = null;
    private static final AtomicLong lastTag = new AtomicLong();

    /**
     * Returns the tag at once and reports results only through the listener. On success the File
     * handed back is rebuilt from the same destDir and localFileName pair that was given to the
     * library to write to.
     */
    public String downloadFile(String url, final String destDir, final String localFileName,
                               final OnDownloadListener listener) {
        final String tag = String.valueOf(lastTag.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
        adddownloadTask(tag);
        AndroidNetworking.download(url, destDir, localFileName)
                .setTag(tag)
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        if(listener != null) {
                            // The total comes first and the downloaded count second, to fit
                            // onDownloading(length, process); for example, 300 of 1200 bytes
                            // arrives as (1200, 300).
                            listener.onDownloading(totalBytes, bytesDownloaded, tag);
                        }
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        if(listener != null) {
                            File dir = new File(destDir);
                            File localFile = new File(dir, localFileName);
                            listener.onDownloadSuccess(localFile, tag);
                        }
                        // The tag is removed only after the listener has run, so downloadTaskExist
                        // still returns true inside onDownloadSuccess.
                        finishdownloadTask(tag);
                    }
                    @Override
                    public void onError(ANError error) {
                        // The existence check skips the failure callback when canceldownloadTask
                        // has already removed the tag, so a cancel is not reported as an error.
                        if(listener != null && downloadTaskExist(tag)){
                            MemeLog.d("AAAAAXXXXX-error");
                            listener.onDownloadFailed(error, tag);
                        }
                        finishdownloadTask(tag);
                    }
                });
        return tag;
    }



    /**
     * Tags of downloads that were started and have not yet finished or been cancelled; lookups
     * scan the list in order.
     */
    private List<String> downloadQueue = new ArrayList<String>();
    private void adddownloadTask(String tag) {
        downloadQueue.add(tag);
    }
    private void finishdownloadTask(String tag) {
        downloadQueue.remove(tag);
    }
    /**
     * Removes the tag before cancelling, so the onError that the cancel triggers stays silent.
     */
    public void canceldownloadTask(String tag) {
        downloadQueue.remove(tag);
        AndroidNetworking.cancel(tag);
    }
    //返回当前队列中是否包含对应下载任务
    public boolean downloadTaskExist(String tag) {
        return downloadQueue.contains(tag);
    }


    //-----------------上传----------------------------
    public interface OnUploadListener{
        void onUploadSuccess(String taskId, String resp);
        void onUploading(String taskId, double progress);
        void onUploadFailed(String taskId, String msg);
    }

    /**
     * Reads path and keepname from info, defaulting to "" and false when info or the key is
     * missing. keepname is sent as "1" or "0", next to fixed act, scene and output fields and the
     * jwt. Returns the tag right away.
     */
    public String uploadFile(File file, String url, String jwt, JSONObject info, final OnUploadListener handler) {
        final String tag = String.valueOf(lastTag.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
        String path = (info != null && info.get("path") != null)? info.getString("path"):"";
        boolean keepname = (info != null && info.get("keepname")  != null)? info.getBoolean("keepname"):false;
        Map<String, String> map = new HashMap<String, String>();
        map.put("act", "upload");
        map.put("scene", "web");
        map.put("output", "json");
        map.put("path", path);
        map.put("keepname", keepname? "1":"0");
        map.put("jwt", jwt);

        adduploadTask(tag);
        AndroidNetworking.upload(url)
                .addMultipartFile("file", file, Utils.getMimeType(file))
                .addMultipartParameter(map)
                .setTag(tag)
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        if(handler != null){
                            // Reports progress as a percentage: 512 of 2048 bytes gives 25.0.
                            handler.onUploading(tag, (((double)bytesUploaded) * 100) / totalBytes);
                        }
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        MemeLog.d("====downloadSuccess-"+response.toString());
                        if(handler != null){
                            // The JSON response reaches the handler as its string text, not as an
                            // object.
                            handler.onUploadSuccess(tag, response.toString());
                        }
                        finishuploadTask(tag);
                    }
                    @Override
                    public void onError(ANError error) {
                        // Matches the download path: a cancelled upload has no tag left, so its
                        // error is not passed on.
                        if(handler != null && uploadTaskExist(tag)){
                            handler.onUploadFailed(tag, error.getErrorDetail());
                        }
                        finishuploadTask(tag);
                    }
                });
        return tag;
    }

    private List<String> uploadQueue = new ArrayList<String>();
    private void adduploadTask(String tag) {
        uploadQueue.add(tag);
    }
    private void finishuploadTask(String tag) {
        uploadQueue.remove(tag);
    }
    /**
     * Removes the tag before the library cancels the request, so the onError that follows stays
     * silent.
     */
    public void canceluploadTask(String tag) {
        uploadQueue.remove(tag);
        AndroidNetworking.cancel(tag);
    }
    //返回当前队列中是否包含对应上传任务
    public boolean uploadTaskExist(String tag) {
        return uploadQueue.contains(tag);
    }

}
