/*
 * Holds one job's queue of command strings, its input and output paths, a duration value, and the
 * listener that receives progress and completion. Commands are consumed from the front:
 * getFirstCmdStr peeks and removeFirstCmdStr drops, while insertFirstCmdStr pushes a command ahead
 * of all queued ones.
 */
package com.lorvefen.tmeme.ffmpeg;

import java.util.ArrayList;

public class FFmpegModel {
    /**
     * Created lazily by the first add, so getCmdsList returns null until then.
     */
    private ArrayList<String> _cmdStrs;

    public OnFFmpegRunCmdListener cmdListener;
    public String inputPath;
    public String outputPath;
    float maxDur;

    public FFmpegModel(OnFFmpegRunCmdListener listener) {
        cmdListener = listener;
    }

    public void addCmdStr(String cmd) {
        if (_cmdStrs == null) {
            _cmdStrs = new ArrayList<>();
        }
        _cmdStrs.add(cmd);
    }
    public void insertFirstCmdStr(String cmd) {
        if (_cmdStrs == null) {
            _cmdStrs = new ArrayList<>();
        }
        _cmdStrs.add(0,cmd);
    }

    public String getFirstCmdStr() {
        if (_cmdStrs != null && _cmdStrs.size() > 0) {
            return _cmdStrs.get(0);
        }
        return null;
    }

    public void removeFirstCmdStr() {
        if (_cmdStrs != null && _cmdStrs.size() > 0) {
            _cmdStrs.remove(0);
        }
    }

    public ArrayList<String> getCmdsList() {
        return _cmdStrs;
    }

    public interface OnFFmpegRunCmdListener {
        void runCmdProgress(float total, float done);

        void runCmdCompletion(FFmpegModel model ,Error e);
    }
}
