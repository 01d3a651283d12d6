/*
 * Lets the web page record voice, shows the live sound level while recording, and pitch-shifts a
 * saved recording. Each result goes back to the page as a JavaScript call. Call init before
 * startRecord or stopRecord, because both use the recorder that init fetches. During a recording,
 * preDB smooths the level readings before they are posted to the WebView on the main thread.
 * Stopping copies the finished file under shareasset/audio/ and sends its length, path and name to
 * the page. soundTouchExecute is static and stands apart: it shifts a WAV file by a number of
 * semitones and returns the audio as a base64 data URL.
 */
package com.lorvefen.tmeme.utils;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;

import com.lorvefen.soundtouch.SoundTouch;
import com.lorvefen.tmeme.AppImpl;
import com.lorvefen.tmeme.MainActivity;
import com.lorvefen.tmeme.WebViewSingleton;
import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.record.AudioRecorder;
import com.lorvefen.tmeme.utils.record.FileUtil;
import com.lorvefen.tmeme.utils.record.RecordStreamListener;

import java.io.File;

import net.sf.json.JSONObject;

public class AudioRecordTools {
    static AudioRecordTools instance;
    /**
     * Creates the single instance on first use. The null check and the creation both run inside
     * the class lock, so two threads cannot each create one.
     */
    public static AudioRecordTools getInstance(){
        synchronized (AudioRecordTools.class)
        {
            if (instance == null){
                instance = new AudioRecordTools();
            }
        }

        return instance;
    }

    /**
     * Set only by init and null until then. startRecord catches the resulting exception and
     * stopRecord does not.
     */
    AudioRecorder audioRecorder;
    static MainActivity baseActivity;
    // 采样率
    public static final int SAMPLE_RATE_INHZ = 44100;
    // 声道数。CHANNEL_IN_MONO and CHANNEL_IN_STEREO. CHANNEL_IN_MONO is guaranteed to work on all devices
    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    // 返回的音频数据的格式。 ENCODING_PCM_8BIT or ENCODING_PCM_16BIT
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The last level sent to the page; it sets the floor for the next reading. It is reset to 0
     * when a recording starts and whenever stopRecord is called.
     */
    double preDB = 0.0D;

    public void init(){
        audioRecorder = AudioRecorder.getInstance();
    }


    public boolean startRecord() {
        try {
            // A recording starts only from the idle state. A call made while recording does
            // nothing, yet the method still returns true.
            if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                preDB = 0.0;
                // The file is named after the current time in milliseconds, so each recording gets
                // a new name.
                String fileName = String.valueOf(System.currentTimeMillis());
                audioRecorder.createDefaultAudio(fileName);
                audioRecorder.startRecord(new RecordStreamListener() {

                    @Override
                    public void recordOfByte(byte[] data, int offset, int length) {

                    }

                    @Override
                    public void voiceLevel(double db) {
                        // the level may rise at once but falls by at most 3 per update
                        if (db > preDB) {
                            preDB = db;
                        }
                        else{
                            // Worked example: with preDB at 60, a reading of 50 is raised to 57,
                            // the next reading of 50 becomes 54, and a third becomes 51. A reading
                            // is passed through once it is no more than 3 below the previous
                            // value.
                            if (db < preDB - 3) {
                                db = preDB - 3;
                            }
                            preDB = db;
                        }

                        // Copied into an effectively final local so the Runnable can capture it,
                        // since db is reassigned above.
                        double powerdb = db;
                        // Posted to the main looper because WebView methods such as loadUrl must
                        // run on the UI thread.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The same level reaches the page twice: once directly
                                        // through ocBridge_updateAudioPower, and once wrapped as
                                        // key receiveVoiceLevel with the level as params through
                                        // ocBridge_doRegistAction.
                                        WebViewSingleton.getInstance().getWebView().loadUrl("javascript:window.ocBridge_updateAudioPower(" + powerdb + ")");
                                        JSONObject json = new JSONObject();
                                        try {
                                            json.put("key", "receiveVoiceLevel");
                                            json.put("params", powerdb);
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        WebViewSingleton.getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction(" + json + ")");
                                    }
                                }
                        );
                    }

                    @Override
                    public void stopRecordCallback(String wavPath) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Returns false only when an exception was caught, so a call made while recording still
        // returns true.
        return true;
    }

    public String getBaseRecordPath(){
        return AudioRecorder.getInstance().getBaseRecordPath();
    }

    /**
     * Always returns the fixed string "retValue". The details of the recording reach the page only
     * through the stop callback below.
     */
    public String stopRecord()
    {
        String retValue = "retValue";
        // When nothing is recording, no callback runs and the page hears nothing, but preDB is
        // still reset.
        if (audioRecorder.getStatus() != AudioRecorder.Status.STATUS_NO_READY) {
            audioRecorder.stopRecord(new RecordStreamListener() {
                @Override
                public void recordOfByte(byte[] data, int offset, int length) {

                }

                @Override
                public void stopRecordCallback(String tempPath) {
                    File file = new File(tempPath);
                    String fileName = file.getName();
                    // Drops only the last extension, so "a.b.wav" becomes "a.b", which is sent as
                    // the name.
                    String nameNoEt = fileName.substring(0, fileName.lastIndexOf("."));

                    // The duration is rounded up to a whole number, so 2.1 is reported as 3.
                    int secTime = (int)Math.ceil(Utils.getMediaDuration(AppImpl.getAppContext(), tempPath));

                    // The copy keeps its file name. The page is given the relative path under
                    // shareasset/audio/, not the recorder's temporary path.
                    String formatPath = Utils.formatJSPath("shareasset/audio/");
                    Utils.checkDirectory(formatPath);
                    Utils.copyFile(tempPath, formatPath + fileName);

                    JSONObject json = new JSONObject();
                    try{
                        json.put("sec", secTime);
                        json.put("path", "shareasset/audio/" + fileName);
                        json.put("name", nameNoEt);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    JSONObject jsonObject = new JSONObject();
                    try{
                        jsonObject.put("key", "receiveAndroidAudioData");
                        jsonObject.put("params", json);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    // The JSON is built on the callback's thread, but only the WebView call is
                    // posted to the main thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    WebViewSingleton.getInstance().getWebView().loadUrl("javascript:window.ocBridge_doRegistAction(" + String.valueOf(jsonObject) + ")");
                                }
                            }
                    );
                }

                @Override
                public void voiceLevel(double db) {

                }
            });
        }

        preDB = 0.0;
        return retValue;
    }


    /**
     * The input is taken from the recording storage folder first. If no WAV file exists there and
     * base64Wav is not empty, base64Wav is decoded into the soundtouchCache folder and used
     * instead. Tempo and speed stay at 1, so only the pitch changes by tone semitones.
     */
    public static void soundTouchExecute(String wavFileName, String base64Wav, int tone){
        String mainPath = Utils.getWritablePath() + "/soundtouchCache";
        if (!new File(mainPath).exists())new File(mainPath).mkdirs();

        SoundTouch mSoundTouch = new SoundTouch();
        int ret = 0;
        // seekGap never changes, so the output is always named wavFileName_0.wav in the cache
        // folder.
        int seekGap = 0;
        mSoundTouch.setPitchSemiTones(tone);
        mSoundTouch.setTempo(1.0F);
        mSoundTouch.setSpeed(1.0F);
        String inputPath = FileUtil.getWavAudioFileStoragePath() + wavFileName + ".wav";
        String outputPath = mainPath + "/" + wavFileName + "_" + seekGap + ".wav";
        if (! new File(inputPath).exists()){
            if (base64Wav != null && !base64Wav.equals("")){
                //需要将base64转wav.
                inputPath = mainPath + "/" + wavFileName + ".wav";
                Utils.base64ToFile(base64Wav, wavFileName + ".wav", mainPath);
            }
        }
        // Any earlier output with the same name is removed first, so a result from a previous tone
        // cannot be left in place.
        Utils.deleteFile(outputPath);
        ret = mSoundTouch.processFile(inputPath, outputPath);

        if (ret == 0){
            MemeLog.d("XXXXXXXXXXX变声成功");
        }
        else{
            MemeLog.d("XXXXXXXXXXX变声失败");
        }

        // On failure the caller's own base64 is sent back with value 0 and suc 0, so the page
        // keeps the unshifted audio. On success the new file is read and value carries the tone
        // that was applied.
        String base64Result = base64Wav;
        if (ret == 0){
            base64Result = Utils.fileToBase64(outputPath);
        }
        final JSONObject params_music = new JSONObject();
        try{
            params_music.put("file",wavFileName);
            int realTone = ret == 0 ? tone : 0;
            params_music.put("value",realTone);
            params_music.put("base64", "data:audio/x-wav;base64," + base64Result);

            int suc = ret ==0 ? 1 : 0;
            params_music.put("suc",suc);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // The page always gets a soundtouchCallback, whether processing succeeded or not.
        WebViewSingleton.doRegister2JavaScript("soundtouchCallback", params_music);

    }
}
