/*
 * Drives voice recording through the app's bridge calls, with Robolectric's audio-record shadow
 * fed a generated 16-bit mono tone. It then checks the level updates, the WAV handed to the page
 * and the pitch-shifted copy. record starts the app, grants permissions, feeds the samples, clears
 * recorded URLs and starts recording, then waits for one level report per tenth of a second of
 * input. checkWav reads the receiveAndroidAudioData callback and compares the WAV's data size
 * field and payload with what was fed. hz estimates pitch from zero crossings, so a shifted output
 * can be compared with 440 Hz times 2^(n/12).
 */
package com.lorvefen.tmeme;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.lorvefen.tmeme.utils.Utils;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Job 11: voice recording through the page bridge, and the pitch change of a recording. */
@RunWith(AppTestRunner.class)
public class VoiceTest {
    /**
     * This is the sample rate in Hz, and it is also used as a byte count: RATE bytes of 16-bit
     * mono hold half a second.
     */
    static final int RATE = 44100;

    /** 16-bit mono PCM: a 440 Hz sine (amplitude 10000) for toneSamples, then silence. */
    static byte[] tone(int toneSamples, int total) {
        // Samples after toneSamples stay zero because ByteBuffer.allocate zero-fills, which gives
        // the trailing silence.
        ByteBuffer b = ByteBuffer.allocate(total * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < toneSamples; i++) {
            // Sample i has phase 2π·440·i/RATE. A peak of 10000 fits in a signed short.
            b.putShort((short) Math.round(10000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return b.array();
    }

    /** The microphone, as the host: it gives these bytes once, then nothing. */
    static void feed(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Read position carried across calls. Once it reaches pcm.length, every read returns
            // 0.
            int pos;

            @Override
            public int readInByteArray(byte[] a, int off, int size, boolean blocking) {
                // For example, 88200 bytes read in 8820-byte requests give ten full reads, then
                // zeros.
                int n = Math.min(size, pcm.length - pos);
                System.arraycopy(pcm, pos, a, off, n);
                pos += n;
                return n;
            }
        });
    }

    static JSONObject json(String url) {
        // Parses the text between the first '(' and the last ')' of a recorded callback URL as
        // JSON.
        return JSONObject.fromObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
    }

    static JSONObject params(String url) {
        return json(url).getJSONObject("params");
    }

    /** Frequency of a 16-bit mono WAV's middle part, from its upward zero crossings. */
    static double hz(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 44-byte header plus RATE/2 bytes (a quarter second) at the start and RATE
        // bytes (half a second) at the end, so only the middle is measured.
        int from = 44 + RATE / 2, to = wav.length - RATE, ups = 0;
        // Steps one 16-bit sample at a time and counts negative-to-non-negative transitions, which
        // is one per cycle.
        for (int i = from + 2; i < to; i += 2) {
            ups += b.getShort(i - 2) < 0 && b.getShort(i) >= 0 ? 1 : 0;
        }
        // to−from bytes hold (to−from)/2 samples, or (to−from)/(2·RATE) seconds, so the frequency
        // is ups·2·RATE/(to−from).
        return ups * 2.0 * RATE / (to - from);
    }

    /** Starts the app with the audio permission and records pcm; returns the page's levels. */
    static List<String> record(byte[] pcm) throws Exception {
        MainActivity a = AppHarness.startApp();
        // Permissions are granted before the app is asked, so requestAudioAuthorization can answer
        // true.
        shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO, READ_EXTERNAL_STORAGE);
        feed(pcm);
        AppHarness.clearUrls();
        assertEquals("true", AppHarness.ret("requestAudioAuthorization", ""));
        assertEquals("true", AppHarness.ret("startRecord", ""));
        // One level is expected per RATE/5 bytes, a tenth of a second. For 2.05 s, 180810/8820 =
        // 20.5, so 20 levels.
        int levels = pcm.length / (RATE / 5);
        assertTrue(AppHarness.idleUntil(() -> AppHarness.urls("updateAudioPower(").size() >= levels, 10000));
        return AppHarness.urls("updateAudioPower(");
    }

    /** The recording the page was told of: its file holds exactly the samples fed. */
    static JSONObject checkWav(byte[] pcm, int sec) throws Exception {
        JSONObject p = params(AppHarness.awaitUrl("receiveAndroidAudioData", 5000));
        assertEquals(sec, p.getInt("sec"));
        assertEquals("shareasset/audio/" + p.getString("name") + ".wav", p.getString("path"));
        byte[] wav = Files.readAllBytes(new File(Utils.formatJSPath(p.getString("path"))).toPath());
        // Offset 40 of the canonical 44-byte WAV header holds the data chunk size. It must equal
        // the bytes fed, and the samples must follow at 44.
        assertEquals(pcm.length, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        return p;
    }

    @Test
    public void withoutAudioPermissionNothingRecords() throws Exception {
        MainActivity a = AppHarness.startApp();
        feed(tone(RATE, RATE));
        assertEquals("false", AppHarness.ret("requestAudioAuthorization", ""));
        assertEquals("false", AppHarness.ret("startRecord", ""));
        // Even when denied, the call must have asked the system for RECORD_AUDIO.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(RECORD_AUDIO));
        AppHarness.clearUrls();
        AppHarness.ret("stopRecord", "");
        // Waits half a second on a condition that never holds, so that a late report would be
        // seen.
        AppHarness.idleUntil(() -> false, 500);
        assertEquals(0, AppHarness.urls("receiveAndroidAudioData").size());
    }

    /** 1.5 s of tone then 0.55 s of silence: levels rise at once, fall 3 dB an update; 2.05 s is 3 s. */
    @Test
    public void recordingReportsLevelsAndStopHandsTheWavToThePage() throws Exception {
        byte[] pcm = tone(RATE * 3 / 2, RATE * 41 / 20);
        List<String> levels = record(pcm);
        assertEquals(20, levels.size());
        // A sine with peak 10000 has mean power 10000²/2, so the loud level is 10·log10(5e7),
        // about 77 dB.
        double loud = 10 * Math.log10(10000.0 * 10000 / 2);
        for (int i = 0; i < 20; i++) {
            String u = levels.get(i);
            double db = Double.parseDouble(u.substring(u.indexOf('(') + 1, u.indexOf(')')));
            // Updates 0 to 14 cover the 1.5 s of tone. From 15 on, each drops 3 dB more; update
            // 16, for example, is loud−6.
            assertEquals(u, i < 15 ? loud : loud - 3 * (i - 14), db, 0.1);
        }
        // The first receiveVoiceLevel report must carry the loud level.
        assertEquals(loud, json(AppHarness.urls("receiveVoiceLevel").get(0)).getDouble("params"), 0.1);
        assertEquals("retValue", AppHarness.ret("stopRecord", ""));
        checkWav(pcm, 3);
    }

    @Test
    public void stopFFmpegRecordAndTranslateToTextHandsTheWavToo() throws Exception {
        byte[] pcm = tone(RATE, RATE);
        record(pcm);
        AppHarness.call("stopFFmpegRecordAndTranslateToText", "auth");
        checkWav(pcm, 1);
    }

    /** Four semitones up: 440 Hz becomes 554 Hz, and the page gets the new WAV. */
    @Test
    public void bianshengShiftsTheRecordingsPitch() throws Exception {
        byte[] pcm = tone(RATE * 2, RATE * 2);
        record(pcm);
        AppHarness.ret("stopRecord", "");
        String name = checkWav(pcm, 2).getString("name");
        // Empty data makes the app use the named recording. 4 is the shift in semitones.
        AppHarness.invoke("ffmpegBiansheng", name, "", 4);
        JSONObject p = params(AppHarness.awaitUrl("soundtouchCallback", 5000));
        // file, value and suc are joined so that one assert covers all three; suc must be 1.
        assertEquals(name + "|4|1", p.get("file") + "|" + p.get("value") + "|" + p.get("suc"));
        // The shifted copy lands under soundtouchCache with _0 after the name, and the page's
        // base64 must decode to exactly these bytes.
        byte[] out = Files.readAllBytes(new File(Utils.getWritablePath() + "/soundtouchCache/" + name + "_0.wav").toPath());
        assertArrayEquals(out, Base64.decode(p.getString("base64").replace("data:audio/x-wav;base64,", ""), 0));
        // 440·2^(4/12) is about 554.4 Hz, with 5 Hz allowed.
        assertEquals(440 * Math.pow(2, 4 / 12.0), hz(out), 5);
        // The output's data may differ from the input's length by up to RATE/10 bytes, about 0.05
        // s.
        assertEquals(pcm.length, out.length - 44, RATE / 10);
    }

    /** No WAV of that name: the page's WAV data is shifted instead; with none, failure. */
    @Test
    public void bianshengWithoutRecordingUsesThePagesDataOrFails() throws Exception {
        AppHarness.startApp();
        File in = new File(Utils.getWritablePath(), "in.wav");
        Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-ar", "" + RATE, "-ac", "1", in.getPath()).inheritIO().start();
        assertEquals(0, ff.waitFor());
        // Flag 2 is Base64.NO_WRAP, so the data URL holds no line breaks.
        String data = "data:audio/x-wav;base64," + Base64.encodeToString(Files.readAllBytes(in.toPath()), 2);
        AppHarness.clearUrls();
        AppHarness.invoke("ffmpegBiansheng", "page", data, -5);
        JSONObject p = params(AppHarness.awaitUrl("soundtouchCallback", 5000));
        assertEquals(1, p.getInt("suc"));
        byte[] out = Base64.decode(p.getString("base64").replace("data:audio/x-wav;base64,", ""), 0);
        // Five semitones down: 440·2^(-5/12) is about 329.6 Hz.
        assertEquals(440 * Math.pow(2, -5 / 12.0), hz(out), 5);

        AppHarness.clearUrls();
        AppHarness.invoke("ffmpegBiansheng", "nosuch", "", 3);
        p = params(AppHarness.awaitUrl("soundtouchCallback", 5000));
        // With neither a recording nor data, value and suc come back as 0 and base64 is only the
        // prefix.
        assertEquals("nosuch|0|0|data:audio/x-wav;base64,",
                p.get("file") + "|" + p.get("value") + "|" + p.get("suc") + "|" + p.get("base64"));
    }
}
