/*
 * Records the microphone into a WAV file. One instance for the app (getInstance). A recording goes
 * createDefaultAudio(name) -> startRecord(listener) -> stopRecord(listener): the samples (16-bit
 * mono PCM at AudioRecordTools.SAMPLE_RATE_INHZ, from android.media.AudioRecord with the MIC
 * source) are read on the recorder's own thread and written straight into
 * FileUtil.getWavAudioFileStoragePath() + name + ".wav", behind a WAV header whose sizes are filled
 * in when the recording stops. While recording, the listener gets each block read and the sound
 * level about ten times per second of audio. After stopRecord the recorder is back to
 * STATUS_NO_READY and can record again.
 */
package com.lorvefen.tmeme.utils.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.AudioRecordTools;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AudioRecorder {
    private static final int WAV_HEADER_SIZE = 44;
    private static final int BITS_PER_SAMPLE = 16;

    private static AudioRecorder audioRecorder;

    public static synchronized AudioRecorder getInstance() {
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder();
        }
        return audioRecorder;
    }

    public enum Status {
        // 未开始
        STATUS_NO_READY,
        // 预备
        STATUS_READY,
        // 录音
        STATUS_START,
        // 停止
        STATUS_STOP
    }

    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private int bufferSizeInBytes;
    private int channels;
    // 录音文件名（不含扩展名）
    private String fileName;
    private String wavPath;
    private OutputStream wavOut;
    private Thread recordThread;

    private AudioRecorder() {
    }

    public Status getStatus() {
        return status;
    }

    public String getBaseRecordPath() {
        return FileUtil.getRootPath();
    }

    /**
     * Prepares a recording named fileName with the default settings (microphone, the rate, channel
     * and encoding AudioRecordTools names).
     */
    public synchronized void createDefaultAudio(String fileName) {
        releaseAudioRecord();
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AudioRecordTools.SAMPLE_RATE_INHZ,
                AudioRecordTools.CHANNEL_CONFIG, AudioRecordTools.AUDIO_FORMAT);
        channels = AudioRecordTools.CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioRecordTools.SAMPLE_RATE_INHZ,
                AudioRecordTools.CHANNEL_CONFIG, AudioRecordTools.AUDIO_FORMAT, bufferSizeInBytes);
        this.fileName = fileName;
        status = Status.STATUS_READY;
    }

    /**
     * Starts recording into the WAV file on the recorder's own thread; createDefaultAudio comes
     * first.
     */
    public synchronized void startRecord(final RecordStreamListener listener) throws IOException {
        wavPath = FileUtil.getWavAudioFileStoragePath() + fileName + ".wav";
        wavOut = new BufferedOutputStream(new FileOutputStream(wavPath));
        wavOut.write(wavHeader(0));
        audioRecord.startRecording();
        status = Status.STATUS_START;

        final AudioRecord record = audioRecord;
        final OutputStream out = wavOut;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop(record, out, listener);
            }
        }, "AudioRecorder");
        recordThread.start();
    }

    private void recordLoop(AudioRecord record, OutputStream out, RecordStreamListener listener) {
        byte[] buffer = new byte[bufferSizeInBytes];
        // 每 100ms 的音频算一次音量
        int levelSamples = Math.max(1, AudioRecordTools.SAMPLE_RATE_INHZ * channels / 10);
        double sumSquares = 0;
        int counted = 0;
        while (status == Status.STATUS_START) {
            int read = record.read(buffer, 0, buffer.length);
            if (read <= 0) {
                break;
            }
            read -= read % 2;
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                MemeLog.d("AudioRecorder write failed: " + e);
                break;
            }
            if (listener != null) {
                listener.recordOfByte(buffer, 0, read);
            }
            for (int i = 0; i < read; i += 2) {
                int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                sumSquares += (double) sample * sample;
                counted++;
                if (counted == levelSamples) {
                    if (listener != null) {
                        listener.voiceLevel(toDecibel(sumSquares / counted));
                    }
                    sumSquares = 0;
                    counted = 0;
                }
            }
        }
    }

    /**
     * 10 * log10 of the mean square of the 16-bit samples: 0 for silence, about 90 at full scale.
     */
    private static double toDecibel(double meanSquare) {
        if (meanSquare <= 1.0) {
            return 0.0;
        }
        return 10 * Math.log10(meanSquare);
    }

    /**
     * Stops the recording, finishes the WAV file and calls listener.stopRecordCallback with its
     * path on this thread; then the recorder is back to STATUS_NO_READY.
     */
    public void stopRecord(RecordStreamListener listener) {
        Thread thread;
        OutputStream out;
        String path;
        boolean recorded;
        synchronized (this) {
            if (status == Status.STATUS_NO_READY) {
                return;
            }
            recorded = status == Status.STATUS_START;
            status = Status.STATUS_STOP;
            audioRecord.stop();
            thread = recordThread;
            out = wavOut;
            path = wavPath;
            recordThread = null;
            wavOut = null;
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        boolean finished = false;
        if (recorded && out != null) {
            finished = finishWav(out, path);
        }
        synchronized (this) {
            releaseAudioRecord();
            fileName = null;
            status = Status.STATUS_NO_READY;
        }
        if (finished && listener != null) {
            listener.stopRecordCallback(path);
        }
    }

    private boolean finishWav(OutputStream out, String path) {
        try {
            out.close();
            try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
                raf.write(wavHeader(raf.length() - WAV_HEADER_SIZE));
            }
            return true;
        } catch (IOException e) {
            MemeLog.d("AudioRecorder could not finish " + path + ": " + e);
            return false;
        }
    }

    private byte[] wavHeader(long dataSize) {
        int sampleRate = AudioRecordTools.SAMPLE_RATE_INHZ;
        int blockAlign = channels * BITS_PER_SAMPLE / 8;
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (dataSize + 36))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1) // PCM
                .putShort((short) channels).putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) BITS_PER_SAMPLE)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
        return header.array();
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
