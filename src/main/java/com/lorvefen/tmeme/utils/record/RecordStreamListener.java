/*
 * Callbacks of AudioRecorder. recordOfByte and voiceLevel are called on the recorder's own thread
 * while recording; stopRecordCallback is called on the thread that called stopRecord, once the
 * WAV file is finished.
 */
package com.lorvefen.tmeme.utils.record;

public interface RecordStreamListener {
    /**
     * A block of 16-bit little-endian PCM just read from the microphone: length bytes of data
     * starting at offset.
     */
    void recordOfByte(byte[] data, int offset, int length);

    /**
     * The sound level in dB (0 for silence, about 90 at full scale), once per 100 ms of audio.
     */
    void voiceLevel(double db);

    /**
     * The full path of the finished WAV file.
     */
    void stopRecordCallback(String wavPath);
}
