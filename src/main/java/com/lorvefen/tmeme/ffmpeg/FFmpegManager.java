/*
 * Runs queued ffmpeg command lines one at a time through the native runCmd, and builds those
 * command lines for end-card videos, watermarks and preview GIFs from Android media metadata and
 * drawn bitmaps. Callers hand FFmpegModel objects to addModel, and startRunningIfNeed starts a
 * worker thread for the head model's first command. onCmdFinished, which stopRunning calls on a
 * fresh thread, pops the finished command. It then either starts the model's next command or
 * copies the result to the model's outputPath and notifies its listener. Consecutive commands of
 * one model pass data through two fixed files under basePath, so basePath must be set before work
 * is queued. The class also keeps video drafts as a JSON list plus per-draft sound folders, and
 * offers static file, bitmap and gallery helpers.
 */
package com.lorvefen.tmeme.ffmpeg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.MimeTypeMap;

import com.lorvefen.tmeme.mycommon.MemeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import pl.droidsonroids.gif.GifDrawable;

public class FFmpegManager {
    /**
     * Total command count used only to scale progress reports. Progress is reported only while the
     * head model's remaining command count does not exceed it.
     */
    int cmdstrFullNum;
    /**
     * FIFO queue of models. Index 0 is the model being run, and it is removed only after its last
     * command finishes. addModel creates the list on first use.
     */
    private ArrayList<FFmpegModel> _convertList;
    private String basePath;
    /**
     * True while the head model has a command in flight, which keeps a second worker thread from
     * starting. onCmdFinished clears it right before the next start attempt.
     */
    private boolean isRunning;
    private static FFmpegManager ffInstance;
    /**
     * Lazily created shared instance. The method is synchronized on the class, so concurrent first
     * calls get one object.
     */
    public static synchronized FFmpegManager getInstance() {

        if (ffInstance == null) {
            ffInstance = new FFmpegManager();
        }
        return ffInstance;
    }

    /**
     * Appends to the queue and immediately tries to start it. The first model added to an idle
     * manager begins at once, while later ones wait until the models ahead of them are removed.
     */
    public synchronized void addModel(FFmpegModel model) {
        if (_convertList == null) {
            _convertList = new ArrayList<FFmpegModel>();
        }
        _convertList.add(model);
        startRunningIfNeed();
    }

    /**
     * Starts at most one worker per command. The worker prepares files and calls runCmd, and the
     * next command starts only when onCmdFinished clears isRunning and calls back here. Calls made
     * while a command runs, or with an empty queue, do nothing.
     */
    public synchronized void startRunningIfNeed() {
        if (!isRunning && _convertList.size() != 0) {
            isRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FFmpegModel model = _convertList.get(0);
                    // Removing the old result first means a stale file at outputPath cannot pass
                    // for this run's output.
                    if (model.outputPath != null) {
                        File oldfile = new File(model.outputPath);
                        if (oldfile.exists()) {
                            oldfile.delete();
                        }
                    }
                    // Copies the model's source into the fixed input file that chained commands
                    // can read. The copy is skipped when inputPath already names that file, which
                    // onCmdFinished arranges for every command after a model's first.
                    if (model.inputPath != null) {
                        if (!model.inputPath.equals(getInputPath(false))) {
                            copyFile(model.inputPath, getInputPath(true));
                        }
                    }
                    if (model.cmdListener != null) {
                        // Reports done as total minus remaining. With setFullCmdsNums(3) and 3
                        // commands left this gives (3, 0); with 1 left it gives (3, 2). Models
                        // with more commands than the total report nothing.
                        if (model.getCmdsList().size() <= cmdstrFullNum) {
                            model.cmdListener.runCmdProgress(cmdstrFullNum, cmdstrFullNum - model.getCmdsList().size());
                        }
                    }
                    // Only the first pending command runs here. Its removal happens in
                    // onCmdFinished, so it stays at the head of the model's list during the run.
                    String runCmdStr = model.getFirstCmdStr();
                    if (runCmdStr != null) {
                        MemeLog.d("runCmd=>" + runCmdStr);

                        try {
                            // Exceptions from the native call are logged and swallowed here, so
                            // this path does not report them through the model's listener.
                            runCmd(runCmdStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MemeLog.d("runCmdFinish=>");
                    }
                }
            }).start();
        }
    }

    /**
     * Root for every working file, draft folder and cache path this class builds.
     */
    public void setBasePath(String path) {
        basePath = path;
    }

    public void setFullCmdsNums(int nums) {
        cmdstrFullNum = nums;
    }

    /**
     * Fixed file that links chained commands. reset=true deletes any existing copy first so the
     * next write starts fresh; reset=false only returns the path.
     */
    private String getInputPath(boolean reset) {
        String path = basePath + "/ffmpegFile_input.mp4";
        File file = new File(path);
        if (reset) {
            if (file.exists()) {
                file.delete();
            }
        }
        return path;
    }

    /**
     * Fixed file that chained commands write. onCmdFinished copies it either into the input file
     * for the next command or to the model's outputPath at the end.
     */
    private String getOutputPath(boolean reset) {
        String path = basePath + "/ffmpegFile_output.mp4";
        File file = new File(path);
        if (reset) {
            if (file.exists()) {
                file.delete();
            }
        }
        return path;
    }

    /**
     * Byte-for-byte copy that overwrites newpath. A missing source does nothing and leaves newpath
     * as it was. Errors are logged, and both streams are closed in finally.
     */
    private void copyFile(String oldpath, String newpath) {
        InputStream is = null;
        FileOutputStream myOut = null;
        try {
            File file = new File(oldpath);
            if (file.exists()) {
                is = new FileInputStream(oldpath);
                myOut = new FileOutputStream(newpath);
                int bytesum = 0;
                int byteread = 0;
                byte[] buffer = new byte[1444];
                while ((byteread = is.read(buffer)) != -1) {
                    bytesum += byteread; // 字节数 文件大小
                    MemeLog.d(bytesum);
                    myOut.write(buffer, 0, byteread);
                }
                is.close();
            }
        } catch (Exception e) {
            MemeLog.d("复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(myOut);
        }
    }

    /**
     * Same copy loop as copyFile, but it reads a raw resource by id instead of a file path.
     */
    private void copyResources2Path(Context c, int resid, String newpath) {
        InputStream is = null;
        FileOutputStream myOut = null;
        try {
            is = c.getResources().openRawResource(resid);
            myOut = new FileOutputStream(newpath);
            int bytesum = 0;
            int byteread = 0;
            byte[] buffer = new byte[1444];
            while ((byteread = is.read(buffer)) != -1) {
                bytesum += byteread; // 字节数 文件大小
                MemeLog.d(bytesum);
                myOut.write(buffer, 0, byteread);
            }
            is.close();
        } catch (Exception e) {
            MemeLog.d("复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(myOut);
        }
    }

    /**
     * Runs onCmdFinished on a new thread, so the caller does not wait for the file copies and
     * listener callbacks that follow a finished command.
     */
    public static void stopRunning() {
        MemeLog.d("stopRunning");
        new Thread(new Runnable() {
            @Override
            public void run() {
                MemeLog.d("Thread.currentThread().getName()=" + Thread.currentThread().getName());
                FFmpegManager.getInstance().onCmdFinished();
            }
        }).start();
    }

    /**
     * Advances the head model after a command ends. It pops that command, then either finishes the
     * model or feeds the fixed output file back in as input. Being synchronized like addModel and
     * startRunningIfNeed keeps queue and isRunning changes together.
     */
    synchronized void onCmdFinished() {
        FFmpegModel model = _convertList.get(0);
        if (model != null) {
            model.removeFirstCmdStr();
            // Last command done: the fixed output file becomes the model's result, the listener
            // gets a null error, and the queue moves to the next model.
            if (model.getFirstCmdStr() == null) { //结束了
                if (model.outputPath != null) {
                    File oldfile = new File(model.outputPath);
                    if (oldfile.exists()) {
                        oldfile.delete();
                    }
                    // The old result is removed first and the fixed output file copied over it. If
                    // ffmpeg wrote nothing, copyFile leaves outputPath absent.
                    copyFile(getOutputPath(false), model.outputPath);
                }

                if (model.cmdListener != null) {
                    model.cmdListener.runCmdCompletion(model, null); //到这转换完毕了
                }
                // isRunning must be cleared before startRunningIfNeed, or the next model would
                // never start.
                isRunning = false;
                _convertList.remove(0);
                startRunningIfNeed();

            } else {  //没结束
                // More commands remain. This step's result is copied over a freshly emptied input
                // file and inputPath is pointed at it. The worker then skips its own copy, and the
                // next command reads the previous step's output.
                isRunning = false;
                copyFile(getOutputPath(false), getInputPath(true));
                model.inputPath = getInputPath(false);
                startRunningIfNeed();
            }
        }
    }

    /**
     * Resolves a script-side path. Values already starting with basePath are kept, values starting
     * with the shared-asset prefix go under a fixed updates subfolder of basePath, and anything
     * else is appended to basePath, so "a.mp4" becomes basePath + "/a.mp4".
     */
    public String formatJSPath(String path) {
        String res_path = path;
        String pandoraShareFile = "shareasset/";
        String pandoraResourceUrl = basePath + "/updates/Pandora/";
        if (path.startsWith((basePath))) { //用客户端的起始地址拼的
            res_path = path;
        } else if (path.startsWith(pandoraShareFile)) { //份享资源目录
            res_path = pandoraResourceUrl + path;
        } else {
            res_path = basePath + "/" + path;
        }
        return res_path;
    }

    /**
     * Fills a command template and queues the model. Inputs from "in" (a string or an array)
     * replace each {in} in order, and "out" replaces every {out}. Without "cmdstr", the template
     * is taken off the front of the model's own command list. With the empty JSON object the
     * callers in this class pass, nothing is substituted and that first command is added back via
     * addCmdStr.
     */
    public void doFFmpegCmdWithModelParams(FFmpegModel model, JSONObject jsonData) {
        JSONArray inpath_list = new JSONArray();
        String out_path = "";
        String cmd_str = "";
        try {
            Object v_str = jsonData.get("in");
            if (v_str != null) {
                v_str = jsonData.get("in");
                if (v_str != null && (v_str instanceof String)) {
                    inpath_list.add(formatJSPath(String.valueOf(v_str)));
                } else if (v_str != null) {
                    JSONArray inpath_list_in = (JSONArray) v_str;
                    for (Object in_path_js : inpath_list_in) {
                        String inp = String.valueOf(in_path_js);
                        inpath_list.add(formatJSPath(inp));
                    }
                } else {
                    MemeLog.d("no in path in doFFmpegStrWithModel");
                }
            }
            if (jsonData.get("out") != null) {
                out_path = jsonData.getString("out");
                out_path = formatJSPath(out_path);
            }
            if (jsonData.get("cmdstr") != null) {
                cmd_str = jsonData.getString("cmdstr");
            }
            if (cmd_str == null || cmd_str.isEmpty()) {
                cmd_str = model.getCmdsList().remove(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String infinal_str = "";
        if (inpath_list.size() > 0) {
            // Example: "-i {in} -i {in} {out}" splits into three parts, and two inputs a and b
            // match the two placeholders to rebuild "-i a -i b {out}". A count mismatch logs and
            // returns without queuing anything.
            String []cmdstr_parts = cmd_str.split("\\{in\\}");
            if ((cmdstr_parts.length - 1) == inpath_list.size()) {
                for (int pss = 0; pss < cmdstr_parts.length; pss++) {
                    infinal_str += cmdstr_parts[pss];
                    if (pss < inpath_list.size()) {
                        String ins = inpath_list.getString(pss);
                        infinal_str += ins;
                    }
                }
            } else {
                MemeLog.d("error====doFFmpegStrWithModel, in 数量和参数数量不相同");
                return;
            }

        } else {
            infinal_str = cmd_str;
        }
        if (!out_path.isEmpty()) {
            infinal_str = infinal_str.replaceAll("\\{out\\}", out_path);
        }
        model.addCmdStr(infinal_str);
        addModel(model);

    }

    /**
     * Appends a one-second end card to model's video in three queued stages. Stage one grabs and
     * blurs the video's last frame; stage two turns that frame plus a drawn cover into a
     * one-second clip. Stage three concatenates the watermarked source and the clip into the fixed
     * output file. Each stage's listener queues the next, and the final stage re-queues the
     * original model. The avatar download runs on the calling thread.
     */
    public void addVideoEndwithParams(Context c, FFmpegModel model, JSONObject jsonData) {

        int videoCoverWidth = 1280;
        int videoCoverHeight = 720;
        Bitmap videoCover = Bitmap.createBitmap(videoCoverWidth, videoCoverHeight, Bitmap.Config.ARGB_8888);
        Canvas videoCoverCanvas = new Canvas(videoCover);
        // Alpha 0 fill, so any area the background leaves uncovered stays transparent in the saved
        // PNG.
        videoCoverCanvas.drawColor(Color.argb(0x00, 0x00, 0x0F, 0xFF));
        Resources res = c.getResources();
        //画背景图片 自定义图片
        {
            // The background resource is stretched over the whole 1280x720 canvas regardless of
            // its own aspect ratio.
            Bitmap bitmapbg = BitmapFactory.decodeResource(res, res.getIdentifier("videoendcover", "drawable", c.getPackageName()));
            videoCoverCanvas.drawBitmap(bitmapbg, null, new Rect(0, 0, videoCoverWidth, videoCoverHeight), new Paint());
        }
        //用户头像
        {
            if (jsonData.get("headpic") != null) {
                String headpic_url = jsonData.getString("headpic");
                if (headpic_url != null && !headpic_url.isEmpty()) {
                    // Any failure in download, resize or masking skips the avatar instead of
                    // aborting. A drawn avatar is 180x180 at (550, 245), so its horizontal centre
                    // is 550 + 90 = 640, the canvas middle.
                    Bitmap userHeadIcon = getBitmapwithUrl(headpic_url);
                    if (null != userHeadIcon) {
                        userHeadIcon = sizeBitmap(userHeadIcon, 180, 180);
                        if (null != userHeadIcon) {
                            userHeadIcon = getCircleBitmap(userHeadIcon);
                            if (null != userHeadIcon) {
                                videoCoverCanvas.drawBitmap(userHeadIcon, null, new Rect(550, 245, 550 + 180, 245 + 180), new Paint());
                            }
                        }
                    }
                }
            }
        }
        //昵称
        {
            if (jsonData.get("nickname") != null) {
                String nickname = jsonData.getString("nickname");
                if (nickname != null && !nickname.isEmpty()) {
                    String shownicknamestr = "@" + nickname;
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);//设置抗锯齿效果为开启
                    paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));//设置字体颜色
                    paint.setTextSize(40);//设置字体大小
                    paint.setTextAlign(Paint.Align.CENTER);//设置字体对齐方式
                    paint.setShadowLayer(45, 2, 2, Color.argb(0xFF, 0x00, 0x00, 0x00));//设置字体阴影效果

                    int x_start = 0;
                    int y_start = 0;
                    int xapart = 0;
                    int yapart = 0;

                    // Centred text at x = 1280 / 2 = 640 lines the nickname up under the avatar. y
                    // = 526 is the baseline, about 100 px below the avatar's bottom edge at 425.
                    x_start = videoCoverWidth / 2 + xapart;  //640
                    y_start = 526 + yapart;

                    videoCoverCanvas.drawText(shownicknamestr, x_start, y_start, paint);
                }
            }
        }
        String cover_path = basePath + "/videoendCover.png";
        // saveBitmapImage recycles videoCover, so nothing may draw on the canvas after this line.
        saveBitmapImage(videoCover, c, cover_path);

        int srcVideoWidth = 0;
        int srcVideoHeight = 0;
        int srcVideoFPS = 0;
        double duration_s = 0;
        {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(c, Uri.parse(model.inputPath));
            } catch (Exception e) {
                e.printStackTrace();
                model.cmdListener.runCmdCompletion(model, new Error(e));
                return;
            }
            srcVideoWidth = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽度
            srcVideoHeight = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高度

            String str_VideoRotation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int videoRotation = 0;
            if (str_VideoRotation == null) {
                videoRotation = 0;
            } else {
                videoRotation = Integer.parseInt(str_VideoRotation);
            }
            // Example: a clip stored as 1920x1080 with rotation 90 is measured as 1080x1920, and
            // the overlay offsets below are computed from the swapped values.
            if (videoRotation == 90 || videoRotation == 270) { //顺时针旋转角度90 //原始尺寸如果旋转了90度 宽高要调一下换一下位置
                //retriever获取的视频宽高是视频原始的宽高信息，并没有读取角度信息。
                int temp = srcVideoWidth;
                srcVideoWidth = srcVideoHeight;
                srcVideoHeight = temp;
            }

            String str_duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //视频时长（毫秒）
            String str_frameCount = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            try {
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            duration_s = (double) (Long.valueOf(str_duration)) / 1000.0; //时长秒
            // Estimates FPS as frames over seconds and snaps it. 300 frames over 10000 ms gives
            // 30; 588 frames over 10 s gives 59, which becomes 60; anything under 40 becomes 30. A
            // value of exactly 40, or of 70 and above, is kept as computed.
            int FPSInt = (int) Math.round(Long.valueOf(str_frameCount) * 1.0 / duration_s);
            if (FPSInt < 40) {
                FPSInt = 30;
            } else if (FPSInt > 40 && FPSInt < 70) {
                FPSInt = 60;
            }
            srcVideoFPS = FPSInt;
        }

        {
            double zoom = Math.min(srcVideoWidth / videoCoverWidth, srcVideoHeight / videoCoverHeight); //缩放系数
            //缩放后的图片宽高
            int ss_w_i = (int) Math.floor(zoom * videoCoverWidth);
            int ss_h_i = (int) Math.floor(zoom * videoCoverHeight);

            double ss_x = Math.floor((srcVideoWidth - ss_w_i) / 2);
            double ss_y = Math.floor((srcVideoHeight - ss_h_i) / 2);

            // The watermark is written to a file because ffmpeg takes it as an input path; the
            // save also recycles the decoded bitmap.
            Bitmap ww = BitmapFactory.decodeResource(res, res.getIdentifier("watermark", "drawable", c.getPackageName()));
            String wm_path = basePath + "/watermark.png";
            saveBitmapImage(ww, c, wm_path);

            // Deleting the old frame matters, because stage two tests whether this file exists to
            // decide whether the frame grab worked.
            String lastFramePath = basePath + "/videoEndFramePic.png";
            File oldfile = new File(lastFramePath);
            if (oldfile.exists()) {
                oldfile.delete();
            }
            // Effectively final copies, so the anonymous listeners can capture the measured
            // values.
            int finalSrcVideoHeight = srcVideoHeight;
            int finalSrcVideoWidth = srcVideoWidth;
            int finalSrcVideoFPS = srcVideoFPS;
            // Stage two is set up inside this listener, so it runs only when stage one's
            // completion is delivered, after the frame file was written or not.
            FFmpegModel addendModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                @Override
                public void runCmdCompletion(FFmpegModel frameModel, Error error) {
                    if (null == error) {
                        String movieoutputpath = basePath + "/videoEndMovie.mp4";
                        File oldfile = new File(movieoutputpath);
                        if (oldfile.exists()) {
                            oldfile.delete();
                        }
                        FFmpegModel movieModel = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
                            @Override
                            public void runCmdCompletion(FFmpegModel finishedModel, Error error) {
                                if (null == error) {
                                    // Stage three inputs: 0 is the fixed input file, which the
                                    // worker fills from model.inputPath before running; 1 is the
                                    // end clip; 2 is the watermark. The watermark is scaled to
                                    // 420x300 and placed 40 px from the left, with y = H - 340 so
                                    // its bottom sits 40 px above the frame edge. concat joins the
                                    // watermarked video and input 0's audio, followed by the
                                    // clip's video and audio.
                                    String last_cmd = String.format("ffmpeg -y -i %s -i %s -i %s -filter_complex [2]scale=140*3:100*3[2a];[0][2a]overlay=40:%d[a];[a][0:1][1:0][1:1]concat=n=2:v=1:a=1 %s",
                                            getInputPath(false),
                                            movieoutputpath,
                                            wm_path,
                                            finalSrcVideoHeight - 300 - 40,
                                            getOutputPath(false));
                                    // The command is added to the original model, which is then
                                    // queued again, so its outputPath and listener receive the
                                    // final result.
                                    model.addCmdStr(last_cmd);
                                    addModel(model);
                                }
                            }

                            @Override
                            public void runCmdProgress(float total, float done) {
                            }
                        });
                        // The overlay y centres the cover once it is scaled to the video width.
                        // For 1080x1920 the cover height is (int)(1080 / 1280 * 720) = 607, so y =
                        // (1920 - 607) / 2 = 656. Looping both images with -t 1 at the source FPS
                        // gives a one-second clip, and anullsrc supplies the silent audio that
                        // stage three's concat expects.
                        if (new File(lastFramePath).exists()) { //取到的视频的最后一帧
                            movieModel.addCmdStr(String.format("ffmpeg -y -loop 1 -i %s -loop 1 -i %s -f lavfi -i anullsrc -filter_complex [1]scale=%d:%d[a];[0][a]overlay=%d:%d -pix_fmt yuv420p -r %d -t 1 %s",
                                    lastFramePath,
                                    cover_path,
                                    finalSrcVideoWidth,
                                    -1,
                                    0,
                                    (finalSrcVideoHeight - (int) (finalSrcVideoWidth / 1280.0 * 720.0)) / 2,
                                    finalSrcVideoFPS,
                                    movieoutputpath));
                        } else { //取不到用默认的
                            MemeLog.d("last frame generate failed");
                            // Fallback when the frame grab produced nothing: the cover alone
                            // becomes the one-second clip, still with silent audio.
                            movieModel.addCmdStr(String.format("ffmpeg -y -i %s -f lavfi -i anullsrc -pix_fmt yuv420p -r %d -t 1 %s",
                                    cover_path,
                                    finalSrcVideoFPS,
                                    movieoutputpath));
                        }
                        // Passing an empty object leaves the command unchanged and queues the
                        // model.
                        doFFmpegCmdWithModelParams(movieModel, new JSONObject());
                    }
                }

                @Override
                public void runCmdProgress(float total, float done) {

                }
            });
            // Stage one seeks to 0.1 s before the end, overlays the watermark at x = width - 242,
            // y = 10, blurs, and writes a single frame. It reads model.inputPath directly, so it
            // does not depend on the fixed input file.
            addendModel.addCmdStr(String.format("ffmpeg -y -ss %f -i %s -i %s -filter_complex [0][1]overlay=%d:10[a];[a]boxblur=10:5 -vframes 1 %s",
                    duration_s - 0.1,
                    model.inputPath,
                    wm_path,
                    srcVideoWidth - 242,
                    lastFramePath));
            doFFmpegCmdWithModelParams(addendModel, new JSONObject());
        }
    }

    /**
     * Callback for generatePreviewGif; it receives null whenever no GIF was produced.
     */
    public interface onGeneratePreviewGifListener {
        void generateComplete(String gifpath);
    }

    /**
     * Builds a small GIF preview starting at firstframe, given in seconds. The listener gets the
     * GIF path only if the command reported no error and the file exists, and null otherwise. It
     * is also called with null directly when metadata cannot be read or fewer than 2 s remain.
     */
    public void generatePreviewGif(Context c, String genterateGifDir, String videopath, float firstframe, onGeneratePreviewGifListener listener) {
        String giftPath = genterateGifDir + "/previewGif.gif";
        File oldfile = new File(giftPath);
        if (oldfile.exists()) {
            oldfile.delete();
        }
        FFmpegModel model = new FFmpegModel(new FFmpegModel.OnFFmpegRunCmdListener() {
            @Override
            public void runCmdCompletion(FFmpegModel model, Error error) {
                if (null == error && (new File(giftPath)).exists()) {
                    if (null != listener) {
                        listener.generateComplete(giftPath);
                    }
                } else {
                    if (null != listener) {
                        listener.generateComplete(null);
                    }
                }
            }

            @Override
            public void runCmdProgress(float total, float done) {

            }
        });

        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(c, Uri.parse(videopath));
        } catch (Exception e) {
            e.printStackTrace();
            if (null != listener) {
                listener.generateComplete(null);
            }
            return;
        }
        String str_duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //视频时长（毫秒）
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        double duration_s = (double) (Long.valueOf(str_duration)) / 1000.0; //时长秒
        // Remaining time decides the layout: under 2 s nothing is generated, under 10 s a single 2
        // s clip from firstframe, otherwise three 2 s clips, each scaled to 150 px wide.
        if ((duration_s - firstframe) < 2) {
            if (null != listener) {
                listener.generateComplete(null);
            }
        } else {
            // Example for the three-clip case: with firstframe 1 and a 31 s video, 30 s remain and
            // the clips start at 1, 11 and 21 s.
            if ((duration_s - firstframe) < 10) {
                model.addCmdStr(String.format("ffmpeg -ss %f -t 2 -i %s -vf scale=150:-1 -y %s",
                        firstframe,
                        videopath,
                        giftPath));
            } else {
                // 从剩余时长的起点、1/3、2/3 处各截取 2 秒拼接
                model.addCmdStr(String.format("ffmpeg -ss %f -t 2 -i %s -ss %f -t 2 -i %s -ss %f -t 2 -i %s -filter_complex [0][1][2]concat=n=3:v=1:a=0[out];[out]scale=150:-1 -y %s",
                        firstframe,
                        videopath,
                        (firstframe + (duration_s - firstframe) / 3.0),
                        videopath,
                        (firstframe + (duration_s - firstframe) / 3.0 * 2.0),
                        videopath,
                        giftPath));
            }
            // Queued only when a command was added; the too-short branch never touches the queue.
            addModel(model);
        }


    }

    /**
     * Overlays the watermark at the bottom left of model's video or GIF. It queues a new
     * single-command model that writes straight to model.outputPath and reports to model's
     * listener. Size comes from GifDrawable for .gif inputs, or from metadata with rotation
     * applied for everything else. Metadata or GIF failures go straight to the listener with an
     * Error.
     */
    public void addVideoWatermark(Context c, FFmpegModel model) {
        String ffmpegcmdstr = "";
        Size videoTreSize;
        if (model.inputPath.toLowerCase().endsWith(".gif")) {
            String gifpath = formatJSPath(model.inputPath);
            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(gifpath);
            } catch (Exception ex) {
                ex.printStackTrace();
                model.cmdListener.runCmdCompletion(model, new Error(ex));
                return;
            }
            int widthGif = gifDrawable.getIntrinsicWidth();
            int heightGif = gifDrawable.getIntrinsicHeight();
            videoTreSize = new Size(widthGif, heightGif);

        } else {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(c, Uri.parse(model.inputPath));
            } catch (Exception e) {
                e.printStackTrace();
                model.cmdListener.runCmdCompletion(model, new Error(e));
                return;
            }
            int srcVideoWidth = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽度
            int srcVideoHeight = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高度

            String str_VideoRotation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            try {
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int videoRotation = 0;
            if (str_VideoRotation == null) {
                videoRotation = 0;
            } else {
                videoRotation = Integer.parseInt(str_VideoRotation);
            }
            if (videoRotation == 90 || videoRotation == 270) { //顺时针旋转角度90 //原始尺寸如果旋转了90度 宽高要调一下换一下位置
                //retriever获取的视频宽高是视频原始的宽高信息，并没有读取角度信息。
                int temp = srcVideoWidth;
                srcVideoWidth = srcVideoHeight;
                srcVideoHeight = temp;
            }
            videoTreSize = new Size(srcVideoWidth, srcVideoHeight);
        }
        // Scale factor relative to 1280x720, taking the tighter axis. For 1920x1080 it is 1.5, so
        // a 100x50 watermark becomes 450x225 (times 3) at x = 60 and y = 1080 - 225 - 60 = 795,
        // leaving a 60 px bottom margin.
        float videosize_zoom = (float) Math.min(videoTreSize.getWidth() / 1280.0, videoTreSize.getHeight() / 720.0);
        Resources res = c.getResources();
        Bitmap ww = BitmapFactory.decodeResource(res, res.getIdentifier("watermark", "drawable", c.getPackageName()));
        // The native size is read before saveBitmapImage recycles the bitmap.
        int wm_native_width = ww.getWidth();
        int wm_native_height = ww.getHeight();
        String wm_path = basePath + "/downloadWatermark.png";
        deleteFile(wm_path);
        saveBitmapImage(ww, c, wm_path);
        ffmpegcmdstr = String.format("ffmpeg -y -i %s -i %s -filter_complex [1]scale=%d:-1[a];[0][a]overlay=%d:%d %s",
                model.inputPath,
                wm_path,
                (int) (wm_native_width * videosize_zoom * 3),
                (int) (40 * videosize_zoom),
                (int) (videoTreSize.getHeight() - wm_native_height * videosize_zoom * 3 - 40 * videosize_zoom),
                model.outputPath
        );
        // A separate model carries the command, so model itself is not queued, and its listener
        // receives waterMarkModel rather than model.
        FFmpegModel waterMarkModel = new FFmpegModel(model.cmdListener);
        waterMarkModel.addCmdStr(ffmpegcmdstr);
        addModel(waterMarkModel);
    }

    /**
     * Creates the draft root on demand with a single mkdir, so basePath itself must already exist.
     */
    private String getDraftFilesPath() {
        String draftFolder = basePath + "/makevideoDraft/";
        File ff = new File(draftFolder);
        if (!ff.exists()) {
            ff.mkdir();
        }
        return draftFolder;
    }

    /**
     * JSON array of every saved draft's config object. Each entry's id also names a subfolder
     * holding that draft's sound assets.
     */
    private String getDraftConfigPath() {
        String draftFolder = getDraftFilesPath();
        return draftFolder + "list.json";
    }

    /**
     * Working folder for generated videos; it is created on demand and wiped by
     * deleteGenerateVideoCache.
     */
    private String generateVideoCache() {
        String generateFolder = basePath + "/ffmpegGenerate/";
        File ff = new File(generateFolder);
        if (!ff.exists()) {
            ff.mkdir();
        }
        return generateFolder;
    }

    /**
     * Saves or replaces a draft. Configs without an id are ignored, and an existing draft with the
     * same id is removed first, both list entry and folder. The config is then appended and the
     * whole list rewritten. Each sound entry whose type is not 1 has its folder copied from the
     * sound cache into the draft's folder.
     */
    public void saveGenerateVideoDraft(JSONObject config) {

        String currentDraftId = "";
        if (config.get("id") != null) {
            currentDraftId = config.getString("id");
        }
        if (currentDraftId.isEmpty()) {
            return;
        }
        // Deleting first keeps ids unique in the list, so saving again replaces an entry instead
        // of duplicating it.
        deleteGenerateVideoDraft(currentDraftId);
        String draftlistpath = getDraftConfigPath();
        JSONArray draftlist = getGenerateVideoDraftList();

        draftlist.add(config);
        deleteFile(draftlistpath);
        writeJSONObjectToFile(draftlist.toString(), draftlistpath);
        String singledraft = getDraftFilesPath() + currentDraftId + "/";

        File sf = new File(singledraft);
        sf.mkdir();
        /**
         * 把 soundtouchCache 目录下的声音资源复制到草稿目录，type 为 1 的跳过
         */
        String sound_dir = basePath + "/soundtouchCache/";

        JSONArray assetsList = config.getJSONArray("sound");

        for (JSONObject assetsItemDic : (Iterable<JSONObject>) assetsList) {
            int assetsItemType = assetsItemDic.getInt("type");
            if (assetsItemType == 1) {
                continue;
            }
            String value = assetsItemDic.getString("value");
            copyFolder(sound_dir + value + "/", singledraft + value + "/");
        }
    }

    /**
     * Removes only the first entry with a matching id. An unknown id leaves the list file and
     * folders untouched; otherwise the list is rewritten and the draft's folder deleted
     * recursively.
     */
    public void deleteGenerateVideoDraft(String id) {
        JSONArray draftlist = getGenerateVideoDraftList();
        Iterator iterator = draftlist.iterator();
        JSONObject draft = null;
        while (iterator.hasNext()) {
            JSONObject item = (JSONObject) iterator.next();
            if (item.getString("id").equals(id)) {
                // The loop breaks right after removing, so the iterator is never advanced once the
                // list has changed.
                draftlist.remove(item);
                draft = item;
                break;
            }
        }
        if (draft == null) {
            return;
        }
        String draftlistpath = getDraftConfigPath();
        deleteFile(draftlistpath);
        writeJSONObjectToFile(draftlist.toString(), draftlistpath);
        deleteFile(getDraftFilesPath() + id);
    }


    /**
     * Restores a draft for editing. Both working caches are emptied first, then each sound folder
     * saved with the draft is copied back under the sound cache. Type-1 entries got no draft
     * folder at save time, so the existence check passes over them.
     */
    public void unpackGenerateVideoDraft(String draftid) {
        deleteGenerateVideoCache();
        Iterator iterator = getGenerateVideoDraftList().iterator();
        JSONObject draft = null;
        while (iterator.hasNext()) {
            JSONObject item = (JSONObject) iterator.next();
            if (item.getString("id").equals(draftid)) {
                draft = item;
                break;
            }
        }
        if (draft == null) {
            return;
        }
        JSONArray assetsList = draft.getJSONArray("sound");
        if (assetsList != null && assetsList.size() > 0) {
            String singledraft = getDraftFilesPath() + draftid + "/";
            String sound_dir = basePath + "/soundtouchCache/";
            for (JSONObject assetsItemDic : (Iterable<JSONObject>) assetsList) {
                String value = assetsItemDic.getString("value");
                String draftSoundDir = singledraft + value + "/";
                if (new File(draftSoundDir).exists()) {
                    copyFolder(draftSoundDir, sound_dir + value + "/");
                }
            }
        }
    }

    /**
     * Reads the list file fresh on every call. A missing file yields an empty array, so callers
     * can append to the result directly.
     */
    public JSONArray getGenerateVideoDraftList() {
        String draftlistpath = getDraftConfigPath();
        JSONArray list = new JSONArray();
        if ((new File(draftlistpath)).exists()) {
            list = JSONArray.fromObject(readJsonFile(draftlistpath));
        }
        return list;
    }

    /**
     * Deletes and recreates both cache folders, leaving them empty.
     */
    private void deleteGenerateVideoCache() {
        String sound_dir = basePath + "/soundtouchCache/";
        String generate_dir = generateVideoCache();
        deleteFile(sound_dir);
        deleteFile(generate_dir);

        new File(sound_dir).mkdir();
        new File(generate_dir).mkdir();

    }

    /**
     * Blocking HTTP fetch and decode. It returns null for a null or malformed URL and on any I/O
     * failure, and decodeStream returns null for data it cannot decode. Android forbids network
     * access on the main thread, so callers must use another thread.
     */
    public static Bitmap getBitmapwithUrl(String path) {
        Bitmap bitmap = null;

        if (path == null) {
            return bitmap;
        }
        URL url = null;
        try {
            url = new URL(path);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }

        if (url != null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return bitmap;
    }

    /**
     * 尺寸转换
     *
     * @param oldbmp 传入位图
     * @param dstHeight 伸缩的目标高度
     * @param dstWidth 伸缩的目标宽度
     */
    public static Bitmap sizeBitmap(Bitmap oldbmp, int dstWidth, int dstHeight) {
        // Stretches to exactly dstWidth x dstHeight without keeping the aspect ratio; 360x240 to
        // 180x180 scales x by 0.5 and y by 0.75. The source is recycled, so callers must use only
        // the returned bitmap.
        if (oldbmp == null) {
            return null;
        }
        Bitmap resizeBitmap = null;
        int oldHeight = oldbmp.getHeight();
        int oldWidth = oldbmp.getWidth();
        Matrix m = new Matrix();
        m.postScale((float) dstWidth / oldWidth, (float) dstHeight / oldHeight);        //长和宽放大缩小的比例
        resizeBitmap = Bitmap.createBitmap(oldbmp, 0, 0, oldWidth, oldHeight, m, false);
        if (!oldbmp.isRecycled()) {
            oldbmp.recycle();
        }
        return resizeBitmap;
    }

    /**
     * Centre square crop: 400x300 gives side 300 taken from x = 50, y = 0.
     */
    public static Bitmap cropBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int wh = w > h ? h : w;// 裁切后所取的正方形区域边长
        int retX = (w - wh) / 2;
        int retY = (h - wh) / 2;

        return Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
    }

    /**
     * Makes a circular avatar. It centre-crops to a square and paints an opaque white rounded rect
     * whose corner radius equals the full side, more than half of it, so the shape is a full
     * circle. The bitmap is then drawn with SRC_IN, so only pixels inside that circle survive. On
     * any exception the square crop is returned instead.
     */
    public static Bitmap getCircleBitmap(Bitmap oldbitmap) {
        if (oldbitmap == null) {
            return null;
        }
        oldbitmap = cropBitmap(oldbitmap);
        try {
            Bitmap output = Bitmap.createBitmap(oldbitmap.getWidth(), oldbitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasmask = new Canvas(output);
            Paint paint = new Paint();
            Rect rectnormal = new Rect(0, 0, oldbitmap.getWidth(), oldbitmap.getHeight());
            Rect rectmask = new Rect(0, 0, oldbitmap.getWidth(), oldbitmap.getHeight());
            RectF rectFmask = new RectF(rectmask);
            float roundPx = oldbitmap.getWidth();

            paint.setAntiAlias(true);
            canvasmask.drawARGB(0, 0, 0, 0);
            paint.setColor(0xffffffff);
            canvasmask.drawRoundRect(rectFmask, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvasmask.drawBitmap(oldbitmap, rectmask, rectnormal, paint);
            return output;
        } catch (Exception e) {
            return oldbitmap;
        }
    }

    /**
     * Deletes a single file or a whole directory tree. A missing path is a no-op, and errors are
     * only logged.
     */
    public static void deleteFile(String path) { //删除目录和文件
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                } else if (file.isFile()) {
                    file.delete();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Native entry point that runs one command line; startRunningIfNeed calls it on its worker
     * thread.
     */
    public native void runCmd(String cmdSetting);

    static {
        // Loads the JNI library and the ffmpeg component libraries when the class is first
        // initialised, so runCmd can be linked before any instance exists.
        System.loadLibrary("native-lib");
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("swscale");
        System.loadLibrary("postproc");
        System.loadLibrary("avfilter");
        System.loadLibrary("avdevice");
    }

    /**
     * Writes bm as PNG, creating parent folders and replacing an existing file; the lossless PNG
     * encoder ignores the 75 quality value. The bitmap is recycled afterwards, so callers must not
     * use it again.
     */
    public static void saveBitmapImage(Bitmap bm, Context c, String imagePath) {
        String folder_name = imagePath.substring(0, imagePath.lastIndexOf("/"));
        FileOutputStream fos = null;
        try {
            File newFolder = new File(folder_name);
            if (!newFolder.exists()) {
                newFolder.mkdirs();
            }
            File f = new File(imagePath);
            if (f.exists()) {
                deleteFile(imagePath);
            }
            fos = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 75, fos);
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ww) {

                }
            }
        }
    }

    /**
     * Publishes a file to the device gallery. The MIME type from the extension chooses the video
     * or the image collection. On Android 10 (Q) and later the row is inserted under DCIM and the
     * bytes are copied into it. Older versions insert the row and then ask the media scanner to
     * index the original path.
     */
    public static void saveFile2Album(Context c, String imagePath) {
        File file = new File(imagePath);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        ContentValues values;
        values = getVideoContentValues(file, System.currentTimeMillis());
        ContentResolver contentResolver = c.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (getMimeType(file).startsWith("video/")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        uri = contentResolver.insert(uri, values);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                outputStream = contentResolver.openOutputStream(uri);
                inputStream = new FileInputStream(file);
                IOUtils.copy(inputStream, outputStream);
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        } else {
            MediaScannerConnection.scanFile(c, new String[]{file.getAbsolutePath()}, new String[]{getMimeType(file)}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }
    }

    /**
     * Display name and MIME type for a MediaStore insert. RELATIVE_PATH to DCIM is added only on Q
     * and later, where that column exists.
     */
    public static ContentValues getVideoContentValues(File file, long timeMillis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, getMimeType(file));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        }
        return values;
    }

    /**
     * The extension is everything after the last dot, or the whole name if there is none. The
     * result is null when MimeTypeMap does not know the extension.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf(".") + 1, name.length());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); //video/mp4
    }
    /**
     * Overwrites writelocation with the text as UTF-8; it returns false and prints the error on
     * failure.
     */
    public static boolean writeJSONObjectToFile(String jsonText, String writelocation) {
        try {
            FileOutputStream fos = new FileOutputStream(writelocation);
            Writer outStream = new OutputStreamWriter(fos, "utf-8");
            MemeLog.d("Start Writings");
            outStream.write(jsonText);
            outStream.flush();
            outStream.close();
            return true;
        } catch (Exception ex) {
            System.err.println("Error: " + ex);
            return false;
        }
    }
    //读取某个目录下的json文件,项目中放置的是文件路径
    public static String readJsonFile(String fileName) {
        // Lines are joined without newline characters, which JSON does not need between tokens.
        // Returns null on any I/O failure.
        String jsonStr = "";
        try {
            File jsonFile = new File(fileName);
            FileReader fileReader = new FileReader(jsonFile);
            Reader reader = new InputStreamReader(new FileInputStream(jsonFile), "utf-8");
            BufferedReader br = new BufferedReader(reader);
            String line = "";
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            fileReader.close();
            reader.close();
            br.close();
            jsonStr = sb.toString();
            return jsonStr;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Recursively copies oldPath's contents into newPath, creating newPath first and overwriting
     * same-named files. If oldPath is not a directory, list() returns null and the resulting
     * exception is caught and logged, so nothing is copied.
     */
    public static void copyFolder(String oldPath, String newPath) {
        try {
            (new File(newPath)).mkdirs();
            File oldFolder = new File(oldPath);
            String[] file = oldFolder.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                // Accepts oldPath with or without a trailing separator.
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    FileInputStream input = new FileInputStream(temp);
                    FileOutputStream output = new FileOutputStream(newPath + "/" +
                            temp.getName());
                    byte[] b = new byte[1024 * 5];
                    int len;
                    while ((len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                if (temp.isDirectory()) {//如果是子文件夹
                    copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
                }
            }
        } catch (Exception e) {
            MemeLog.d("复制整个文件夹内容操作出错");
            e.printStackTrace();
        }
    }

}
