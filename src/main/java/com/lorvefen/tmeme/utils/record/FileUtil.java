/*
 * Where AudioRecorder keeps its files: everything lives under <writable>/record/ in the app's
 * writable root (Utils.getWritablePath()), the finished WAV files in its wav/ folder.
 */
package com.lorvefen.tmeme.utils.record;

import com.lorvefen.tmeme.utils.Utils;

import java.io.File;

public class FileUtil {
    private static String ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * The recorder's root folder, ending in "/".
     */
    public static String getRootPath() {
        return ensureDirectory(Utils.getWritablePath() + "/record/");
    }

    /**
     * The folder of the finished WAV files, ending in "/" so that a file name can be appended.
     */
    public static String getWavAudioFileStoragePath() {
        return ensureDirectory(getRootPath() + "wav/");
    }
}
