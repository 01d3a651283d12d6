/*
 * Keeps a downloaded update bundle in the app's writable "updates" directory in step with a remote
 * configuration table. setVersionCheckFunc stores the callback and starts checkVersion, which
 * fetches the remote table on a background thread and retries until it has failed three times.
 * checkByServerConfig first reconciles the local bundle with the copy packaged in the APK assets
 * through nativeCompare. It then either shows a store-update dialog or queues the files whose MD5
 * differs, and downloadWithFileList fetches them one at a time. doSuccessFunc then fetches the
 * fresh table and reports completion once; all progress lives in static fields shared by these
 * steps.
 */
package com.lorvefen.tmeme.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lorvefen.tmeme.AppImpl;
import com.lorvefen.tmeme.FileTransferManager;
import com.lorvefen.tmeme.LaunchActivity;
import com.lorvefen.tmeme.R;
import com.lorvefen.tmeme.mycommon.MemeLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class VersionManager {

    public static String APPSTORE_URL = "https://play.google.com/store/apps/details?id=com.lorvefen.tmeme";

    /**
     * Base for the config fetch and for every file download, and can be overridden by the
     * update.server.url system property.
     */
    public static final String Update_Server_Url = System.getProperty("update.server.url", "https://files.example/appupdate");

    public static final String File_Server = "https://files.example";

    public static final String App_Server_Url = "https://app.example";

    /**
     * Read from the widget.server.url system property, with a default when that property is
     * absent.
     */
    public static final String Widget_Server_Url = System.getProperty("widget.server.url", "https://app.example");

    /**
     * Context used to read APK assets in nativeCompare and checkByServerConfig;
     * setVersionCheckFunc sets it, so that call must come before either method runs.
     */
    static Context baseContext;

    /**
     * Receives progress text and a single finish call; doSuccessFunc sets it to null after
     * finishing, which also turns off later progress reports.
     */
    static OnVersionControlCallbackListener listener;

    // 远端配置表数据
    static JSONObject serverConfigData;

    /**
     * Counts failed or empty fetches; at three, checkVersion stops retrying and falls back to the
     * packaged files.
     */
    static int checkVersionFailedNum = 0;

    /**
     * Counts consecutive download failures; a successful download resets it to 0, and so does
     * reaching three.
     */
    static int downloadFailedNum = 0;

    /**
     * Passing an implementation to downloadWithFileList switches that method into single-file mode
     * for UploadConfigData.json.
     */
    public interface onDownloadConfigFileListener {
        void onConfigFileDownloadSuccess();
    }

    /**
     * Holds "version_oc|version_js", e.g. "12|40"; set from the local table in checkByServerConfig
     * and from the remote table once the config file has downloaded.
     */
    public static String JSVersion = "";

    public interface OnVersionControlCallbackListener {

        void onVersionControlDownloading(String desc);

        void onVersionControlFinish();
    }


    /**
     * Entry point: it resolves a package context, falling back to the application context if
     * createPackageContext throws, stores the listener and starts the asynchronous check,
     * returning at once.
     */
    public static void setVersionCheckFunc(OnVersionControlCallbackListener listener) {
        try {
            baseContext = AppImpl.getAppContext().createPackageContext("com.lorvefen.tmeme", 0);
        } catch (Exception e) {
            baseContext = AppImpl.getAppContext();
            e.printStackTrace();
        }

        VersionManager.listener = listener;
        VersionManager.checkVersion();

    }

    // 比较version
    public static void checkVersion() {

        // Each attempt runs on a new thread; on success the same thread parses the body and calls
        // checkByServerConfig, while a failure calls checkVersion again, which starts another
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The ver timestamp makes every request URL distinct, so no cached copy can be
                // returned.
                String urlString = Update_Server_Url + "/updates/UploadConfigData.json.data?ver=" + String.valueOf(System.currentTimeMillis()) ;
                String tResult = "";
                try {
                    URL url = new URL(urlString);
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // 3 seconds to connect and 1 second per read; a timeout throws into the catch
                    // and counts as a failure.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(1000);
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    InputStreamReader isr = new InputStreamReader(in, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        MemeLog.d(inputLine);
                        tResult += inputLine;
                    }
                    br.close();
                    isr.close();
                    in.close();
                    // An empty body counts as a failure just like an exception; tResult stays
                    // empty, so the finally block takes the retry branch.
                    if (tResult.isEmpty()) {
                        checkVersionFailedNum = checkVersionFailedNum + 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tResult = "";
                    checkVersionFailedNum = checkVersionFailedNum + 1;
                }
                finally {
                    // The finally block decides the outcome on both the normal and the exception
                    // path, so the retry is made here rather than in the catch.
                    if (!tResult.isEmpty()) {
                        serverConfigData = JSONObject.fromObject(tResult);
                        checkByServerConfig(serverConfigData);
                    } else {
                        // On the third failure the downloaded bundle is deleted, nativeCompare
                        // rebuilds it from assets, and the check finishes.
                        if(checkVersionFailedNum >= 3){
                            StringBuilder rPath = new StringBuilder();
                            Utils.deleteFile(rPath.append(Utils.getWritablePath()).append("/updates").toString());
                            VersionManager.nativeCompare();
                            doSuccessFunc();
                        } else {
                            checkVersion();
                        }

                    }
                }
            }
        }).start();

    }

    // 检测APP包内云控配置表
    public static void nativeCompare() {
        // Makes sure the updates directory holds a usable bundle: it keeps the downloaded files
        // only when their version_js is greater than the packaged one and every listed non-text
        // file is present with a matching MD5. Otherwise it wipes the directory and refills it
        // from the APK's assets/updates.
        String server_updates_path = Utils.checkDirectory("updates");
        String tConfigFilePath_N = server_updates_path + '/' + "UploadConfigData.json";
        String tConfigFilePath_APP = "updates/UploadConfigData.json";

        File f = new File(tConfigFilePath_N);
        // With no local table at all, the directory is seeded from assets before any comparison.
        if (!f.exists()) {
            Utils.deleteFile(server_updates_path);
            Utils.copyAndroidAssetsFiles(baseContext, "updates", server_updates_path);
        }

        // Empty objects are the default, so a failed parse leaves version_js missing;
        // String.valueOf then gives "null", which parseInt rejects, and the catch sets
        // tNeedDelete.
        JSONObject objLocal = new JSONObject();
        JSONObject objNative = new JSONObject();
        if (new File(tConfigFilePath_N).exists()) {
            String localJson = Utils.readJsonFile(tConfigFilePath_N);
            String nativeJson = Utils.getContentFromAssetsFile(baseContext, tConfigFilePath_APP);

            try {
                JSONObject jsonObjL = JSONObject.fromObject(localJson);
                objLocal = jsonObjL;
                JSONObject jsonObjN = JSONObject.fromObject(nativeJson);
                objNative = jsonObjN;

                // 校验两份配置表的version_oc是否为数字
                Integer.parseInt(String.valueOf(jsonObjL.get("version_oc")));
                // These parses only check that both version_oc values are numeric; a failure is
                // printed, but objLocal and objNative are already assigned by then.
                Integer.parseInt(String.valueOf(jsonObjN.get("version_oc")));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        boolean tNeedDelete = false;
        try {
            String tLocalVersion = String.valueOf(objLocal.get("version_js"));
            int tLocalVersionInt = Integer.parseInt(tLocalVersion == null ? "0" : tLocalVersion);
            String tNativeVersion = String.valueOf(objNative.get("version_js"));
            int tNativeVersionInt = Integer.parseInt(tNativeVersion == null ? "0" : tNativeVersion);
            // Example: local 41 against packaged 40 keeps the downloaded bundle, while 40 against
            // 40 or 39 against 40 rebuilds it from assets.
            if (tLocalVersionInt > tNativeVersionInt) {
                tNeedDelete = false;
            } else {
                tNeedDelete = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tNeedDelete = true;
        }


        // Entries ending in .js, .css, .json or .html are not checked; every other listed file
        // must exist with the listed md5, and the first mismatch forces a rebuild.
        if (!tNeedDelete) {
            JSONArray files = objLocal.getJSONArray("filelist");
            for (int p = 0; p < files.size(); p++) {
                JSONObject fileobj = files.getJSONObject(p);
                String filename_n = String.valueOf(fileobj.get("file"));
                if ( !( filename_n.endsWith(".js") ||
                        filename_n.endsWith(".css") ||
                        filename_n.endsWith(".json") ||
                        filename_n.endsWith(".html")
                      )
                  ) {
                    String tLocalHashValue = String.valueOf(fileobj.get("md5"));
                    String currentFilePath = server_updates_path + "/" + filename_n;
                    File file = new File(currentFilePath);
                    if (file.exists()) {
                        String fileMd5 = Utils.getFileMD5(file);
                        if (fileMd5.equals(tLocalHashValue)) {
                            continue;
                        }
                    }
                    tNeedDelete = true;
                    break;
                }
            }
        }

        // A rebuild copies the whole assets/updates folder, including its UploadConfigData.json,
        // so the local table is restored from the package.
        if (tNeedDelete) {
            Utils.deleteFile(server_updates_path);
            Utils.copyAndroidAssetsFiles(baseContext, "updates", server_updates_path);
        }

    }

    /**
     * Does nothing once the listener is null. With a remote table it deletes and re-downloads
     * UploadConfigData.json in single-file mode, then sets JSVersion from the remote values,
     * reports finish and clears the listener; without one it finishes at once.
     */
    public static void doSuccessFunc() {
        if (VersionManager.listener != null) {
            if (VersionManager.serverConfigData != null) {

                String configFileDir = Utils.checkDirectory("updates");
                String configFilePath = configFileDir + '/' + "UploadConfigData.json";
                File f = new File(configFilePath);
                if (f.exists()) {
                    // Removing the old table lets the download write the remote copy in its place.
                    Utils.deleteFile(configFilePath);
                }
                VersionManager.downloadWithFileList(new VersionManager.onDownloadConfigFileListener() {
                    @Override
                    public void onConfigFileDownloadSuccess() {

                        VersionManager.JSVersion = VersionManager.serverConfigData.getString("version_oc") + "|" + VersionManager.serverConfigData.getString("version_js");

                        VersionManager.listener.onVersionControlFinish();

                        VersionManager.listener = null;
                    }
                });
            } else {
                VersionManager.listener.onVersionControlFinish();
                VersionManager.listener = null;
            }
        }
    }

    /**
     * Sum in bytes of the listed sizes of the queued files, taken from fileSizeDic; it is the
     * denominator of the progress text.
     */
    static long allNeedDownloadSize;

    /**
     * Bytes of completed files; onDownloading adds the partial count of the current file on top.
     */
    static long alreadyDownloadSize;

    /**
     * Queue of relative paths still to fetch; downloadWithFileList works only on index 0 and
     * removes that entry after a success or a rejected path.
     */
    static ArrayList<String> downLoadList;

    /**
     * Maps each relative path to its listed size as a decimal string, parsed with Long.parseLong
     * when summing and after each successful download.
     */
    static HashMap<String, String> fileSizeDic;



    /**
     * Runs nativeCompare first, so the local table reflects a valid bundle. No local table, or a
     * local version_oc below the remote one, means the app itself is out of date, and only the
     * store dialog is shown, with no finish call. Otherwise version_js decides: if the remote
     * value is higher, the changed and missing files are queued for download; if not, the check
     * finishes without a remote table.
     */
    public static void checkByServerConfig(JSONObject jsonObj) {
        nativeCompare();
        String server_updates_path = Utils.checkDirectory("updates");
        String tConfigFilePath_N = server_updates_path + '/' + "UploadConfigData.json";
        String tConfigFilePath_APP = "updates/UploadConfigData.json";
        JSONObject objL = null;
        int local_ver_oc = 0;

        // A missing or non-numeric remote version_oc makes parseInt throw out of this method.
        int ver_update = Integer.parseInt(String.valueOf(jsonObj.get("version_oc")));

        boolean need_update = false;
        if (new File(tConfigFilePath_N).exists()) {
            String localJson = Utils.readJsonFile(tConfigFilePath_N);
            JSONObject jsonObjL = JSONObject.fromObject(localJson);
            objL = jsonObjL;
            local_ver_oc = Integer.parseInt(String.valueOf(jsonObjL.get("version_oc")));
            // Example: local 3 and remote 4 leads to the store dialog; local 4 or 5 goes on to the
            // version_js comparison.
            if (local_ver_oc < ver_update) {
                // 开始升级
                need_update = true;
            } else {
                // 无需升级
                need_update = false;
            }
        } else {
            // 开始升级
            need_update = true;
        }

        // 获取app包内的云控配置表
        String nativeJson = Utils.getContentFromAssetsFile(baseContext, tConfigFilePath_APP);
        JSONObject objNative = JSONObject.fromObject(nativeJson);

        if (need_update) {
            showForceUpdateAlert();
        } else {
            // objL is non-null here, because need_update is false only when the local table was
            // read.
            int ver_up_js = Integer.parseInt(String.valueOf(objL.get("version_js")));

            int ver_up_js_remote = Integer.parseInt(String.valueOf(jsonObj.get("version_js")));

            int ver_up_js_native = Integer.parseInt(String.valueOf(objNative.get("version_js")));


            // A local version_js above both the packaged and the remote value counts as invalid:
            // the directory is deleted and the method runs again, with nativeCompare refilling it
            // from assets. Example: local 50, packaged 40, remote 45 rebuilds the bundle, and the
            // second pass then downloads because 45 > 40.
            if (ver_up_js > ver_up_js_native && ver_up_js > ver_up_js_remote) {
                // 本地版本高于包内版本和远端版本,删掉updates目录下的所有文件，重新开始升级流程
                Utils.deleteFile(server_updates_path);
                checkByServerConfig(jsonObj);
                return;
            }

            // JSVersion first describes the installed bundle; doSuccessFunc overwrites it with the
            // remote values if the config download completes.
            JSVersion = local_ver_oc + "|" + ver_up_js;

            if (ver_up_js_remote > ver_up_js) {

                HashMap<String, String> hashMapLocal = new HashMap<String, String>();
                VersionManager.fileSizeDic = new HashMap<String, String>();
                HashMap<String, String> hashMapNet = new HashMap<String, String>();

                ArrayList<String> localFiles = Utils.getAllFilesAtFolderPath(server_updates_path);

                ArrayList<String> localFile_array = new ArrayList<String>();

                for (String absPath:localFiles) {
                    String relPath = absPath.substring(server_updates_path.length() + 1);
                    String pathMd5 = Utils.getFileMD5(new File(absPath));
                    hashMapLocal.put(relPath, pathMd5);
                    localFile_array.add(relPath);
                }

                JSONArray files = jsonObj.getJSONArray("filelist");
                ArrayList<String> netFile_array = new ArrayList<String>();
                for (int p = 0; p < files.size(); p++) {
                    JSONObject fileobj = files.getJSONObject(p);
                    String filename_n = String.valueOf(fileobj.get("file"));
                    // Entries that resolve outside the updates directory are left out of every map
                    // and list.
                    if (!isInsideDirectory(server_updates_path, filename_n)) {
                        continue;
                    }
                    String tNetHashValue = String.valueOf(fileobj.get("md5"));
                    // Each remaining entry needs a numeric size, or parseLong throws.
                    long file_size = Long.parseLong(String.valueOf(fileobj.get("size")));
                    hashMapNet.put(filename_n, tNetHashValue);
                    VersionManager.fileSizeDic.put(filename_n, String.valueOf(file_size));
                    netFile_array.add(filename_n);

                }

                ArrayList<String> downLoadList = new ArrayList<String>();
                ArrayList<String> deleteList = new ArrayList<String>();

                ArrayList<String> changedList = new ArrayList<String>();
                // A file with no local hash is queued directly, a file with a different hash goes
                // to changedList, and an identical file is skipped.
                for (String subPath:netFile_array) {
                    {
                        String tHashLocal = hashMapLocal.get(subPath);
                        String tHashNet = hashMapNet.get(subPath);
                        if (tHashLocal == null || tHashLocal.isEmpty()) {
                            downLoadList.add(subPath);
                            continue;
                        }
                        if (!tHashLocal.equals(tHashNet)) {
                            changedList.add(subPath);
                            continue;
                        }
                    }

                }

                // Changed files are deleted first so the download writes a fresh copy; they are
                // queued after all the missing files.
                for (String subPath:changedList) {
                    {
                        String p = server_updates_path + "/" + subPath;
                        Utils.deleteFile(p);
                        downLoadList.add(subPath);
                        continue;
                    }


                }

                for (String subPath:deleteList) {
                    {
                        String p = server_updates_path + "/" + subPath;
                        Utils.deleteFile(p);
                        continue;
                    }
                }

                if (listener != null) {
                    VersionManager.listener.onVersionControlDownloading(AppImpl.getAppContext().getString(R.string.update_updating) + "...");
                }

                {
                    // 需要下载的文件数组
                    VersionManager.downLoadList = downLoadList;

                    // 本地使用的配置表会先删除，使用远端数据，这个文件夹里的不需要远端去下载了
                    for (String dFilePath : VersionManager.downLoadList) {
                        // The table is left out of the bulk queue because doSuccessFunc fetches it
                        // at the end; the loop breaks right after the removal, since continuing a
                        // for-each over a list that has just changed would throw
                        // ConcurrentModificationException.
                        if (dFilePath.startsWith("UploadConfigData.json")) {
                            VersionManager.downLoadList.remove(dFilePath);
                            break;
                        }
                    }

                    long tNeedDownloadSize = 0;
                    for (String dFilePath : VersionManager.downLoadList) {
                        // Every queued path has a size entry, because the queue was built from
                        // netFile_array.
                        tNeedDownloadSize = tNeedDownloadSize + Long.parseLong(String.valueOf(VersionManager.fileSizeDic.get(dFilePath)));
                    }
                    VersionManager.allNeedDownloadSize = tNeedDownloadSize;

                    alreadyDownloadSize = 0;
                    MemeLog.d("需要下载文件==========="+ downLoadList.size());
                }

                // Starts the queue in bulk mode; when the queue is empty, control passes on to
                // doSuccessFunc.
                downloadWithFileList(null);

            } else {
                // Clearing serverConfigData makes doSuccessFunc finish without fetching the config
                // file.
                serverConfigData = null;
                doSuccessFunc();
            }

        }



    }

    /**
     * Resolves both paths canonically and accepts only targets strictly below baseDir; for
     * example, base /d with "a/../../x" resolves to /x and is rejected. The base directory itself
     * and any path that fails to resolve also return false.
     */
    private static boolean isInsideDirectory(String baseDir, String relativePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, relativePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    // 强制更新提示
    public static void showForceUpdateAlert() {
        // Posts to the main looper because this runs on the check thread and the dialog must be
        // built on the UI thread; its context is LaunchActivity.launchContext.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.launchContext);
                builder.setTitle(AppImpl.getAppContext().getString(R.string.force_update_tips));
                builder.setMessage(AppImpl.getAppContext().getString(R.string.force_update_message));
                builder.setPositiveButton(AppImpl.getAppContext().getString(R.string.force_update_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        //button click event
                        Field field = null;
                        try {

                            // Looks up the private mShowing field declared by the dialog's
                            // superclass; any lookup failure is swallowed, leaving field null, so
                            // the block below is skipped.
                            field = dialoginterface.getClass().getSuperclass().getDeclaredField("mShowing");

                            field.setAccessible(true);
                        } catch (Exception e) {
                        }

                        if (field != null) {
                            try {
                                //将 mShowing变量设为false，表示对话框已关闭
                                field.set(dialoginterface, false);
                                dialoginterface.dismiss();
                            } catch (Exception e) {

                            }
                        }

                        // 打开应用商店页面
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // onVersionControlFinish is not called on the force-update path; the
                        // button only opens the store page.
                        intent.setData(Uri.parse(APPSTORE_URL));
                        LaunchActivity.launchContext.startActivity(intent);
                    }
                });

                builder.show();
            }
        });

    }


    /**
     * Creates updates/Pandora and its backgroundsegmentation subfolder through
     * Utils.checkDirectory.
     */
    public static void copyNeedFilesToWeb(){
        {
            Utils.checkDirectory("updates/Pandora");
        }

        {
            Utils.UserDefaultGetJSONObjectForKey("custom_bg_segmentation");
            Utils.checkDirectory("updates/Pandora/backgroundsegmentation");
        }

    }

    /**
     * With a null listener, downloads the head of downLoadList and, after success, removes it and
     * calls itself again, so files arrive strictly one after another; an empty queue ends in
     * doSuccessFunc. With a listener it fetches only UploadConfigData.json and reports through
     * that listener.
     */
    public static void downloadWithFileList(onDownloadConfigFileListener listener) {
        String fileDir = Utils.checkDirectory("updates");
        String filePath = "";

        if (listener == null) {
            if (VersionManager.downLoadList.size() == 0) {
                VersionManager.doSuccessFunc();
                return;
            }
            filePath = VersionManager.downLoadList.get(0);
        } else {
            filePath = "UploadConfigData.json";
        }

        // A rejected path is dropped from the queue without being downloaded; in single-file mode
        // the method simply returns, and no callback fires.
        if (!isInsideDirectory(fileDir, filePath)) {
            if (listener == null) {
                VersionManager.downLoadList.remove(0);
                VersionManager.downloadWithFileList(null);
            }
            return;
        }

        // Remote files carry a .data suffix but are saved under their plain names.
        String url = Update_Server_Url + "/updates/" + filePath + ".data?ver=" + String.valueOf(System.currentTimeMillis());
        MemeLog.d("开始下载文件======" + filePath);
        String downLoadPath = fileDir + '/' + filePath;
        // Splits, for example, <dir>/js/a.js into the save directory <dir>/js and the name a.js;
        // missing directories are created first.
        String saveDirPath = downLoadPath.substring(0, downLoadPath.lastIndexOf("/"));
        String saveFileName = downLoadPath.substring(downLoadPath.lastIndexOf("/") + 1);
        File saveDir = new File(saveDirPath);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        File file = new File(downLoadPath);
        if (file.exists()) {
            Utils.deleteFile(downLoadPath);
        }
        final String finalFile = filePath;
        FileTransferManager.getInstance().downloadFile(url, saveDirPath, saveFileName, new FileTransferManager.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file, String url) {
                MemeLog.d("下载文件onDownloadSuccess======");
                downloadFailedNum = 0;
                if (listener == null) {
                    // Adds the full listed size rather than the bytes received, so the total
                    // equals allNeedDownloadSize once the queue is empty.
                    VersionManager.alreadyDownloadSize = VersionManager.alreadyDownloadSize + Long.parseLong(String.valueOf(VersionManager.fileSizeDic.get(finalFile)));
                    if (VersionManager.listener != null) {
                        {
                            double tBytes = VersionManager.alreadyDownloadSize;
                            double kb = 1024;
                            double mb = 1024;

                            // Dividing by 1024*1024 gives megabytes: 3145728 bytes shows as
                            // 3.00MB.
                            String tDesc = AppImpl.getAppContext().getString(R.string.update_downloaded)+":" + String.format("%.02f", tBytes / (kb * mb)) + "MB";

                            tBytes = VersionManager.allNeedDownloadSize;

                            tDesc += "/" + String.format("%.02f", tBytes / (kb * mb)) + "MB";

                            VersionManager.listener.onVersionControlDownloading(tDesc);
                        }
                    }
                    // The queue advances only after a success, so a failed file stays at index 0
                    // and is retried.
                    VersionManager.downLoadList.remove(0);
                    VersionManager.downloadWithFileList(null);
                } else {
                    listener.onConfigFileDownloadSuccess();
                }

            }

            @Override
            public void onDownloading(long total, long current, String url) {
                MemeLog.d("下载文件onDownloading======");
                if (listener == null) {
                    {
                        // current counts the bytes of the file in progress; adding it to the
                        // finished total gives a running figure, which is not reported in
                        // config-file mode.
                        double tBytes = VersionManager.alreadyDownloadSize + current;
                        double kb = 1024;
                        double mb = 1024;

                        String tDesc = AppImpl.getAppContext().getString(R.string.update_downloaded) + ":" + String.format("%.02f", tBytes / (kb * mb)) + "MB";

                        tBytes = VersionManager.allNeedDownloadSize;

                        tDesc += "/" + String.format("%.02f", tBytes / (kb * mb)) + "MB";

                        if (VersionManager.listener != null) {
                            VersionManager.listener.onVersionControlDownloading(tDesc);
                        }
                    }
                }

            }

            @Override
            public void onDownloadFailed(Exception e, String url) {
                MemeLog.d("下载文件onDownloadFailed======");
                downloadFailedNum = downloadFailedNum + 1;
                // A third consecutive failure in either mode abandons the update: serverConfigData
                // is cleared so doSuccessFunc skips the config fetch, the bundle is rebuilt from
                // assets and the check finishes. Below three failures, the same file is retried in
                // the same mode.
                if (downloadFailedNum >= 3) {
                    downloadFailedNum = 0;
                    serverConfigData = null;
                    Utils.deleteFile(Utils.getWritablePath() + "/updates");
                    VersionManager.nativeCompare();
                    doSuccessFunc();
                } else if (listener == null) {
                    VersionManager.downloadWithFileList(null);
                } else {
                    VersionManager.downloadWithFileList(listener);
                }

            }
        });
    }


}
