/*
 * The app's wrapper around the SoundTouch library: holds the pitch (in semitones), tempo and speed
 * settings and applies them to a whole WAV file with processFile. The work is done by the native
 * library soundtouch-jni (src/main/cpp/soundtouch-jni.cpp), which reads a 16-bit PCM WAV file and
 * writes the processed audio as a 16-bit PCM WAV file with the same sample rate and channels.
 */
package com.lorvefen.soundtouch;

public final class SoundTouch {
    static {
        System.loadLibrary("soundtouch-jni");
    }

    // 音高变化（半音），0 为原调
    private float pitchSemiTones = 0.0F;
    // 节拍（不变调变速），1 为原速
    private float tempo = 1.0F;
    // 播放速率（音高和节拍一起变），1 为原速
    private float speed = 1.0F;

    public SoundTouch() {
    }

    public void setPitchSemiTones(float pitchSemiTones) {
        this.pitchSemiTones = pitchSemiTones;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Processes the WAV file at inputFile with the current settings into outputFile.
     * Returns 0 on success, a non-zero code on failure.
     */
    public int processFile(String inputFile, String outputFile) {
        return processFileNative(inputFile, outputFile, pitchSemiTones, tempo, speed);
    }

    private static native int processFileNative(String inputFile, String outputFile, float pitchSemiTones, float tempo, float speed);
}
