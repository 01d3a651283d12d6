// The app's JNI glue for com.lorvefen.soundtouch.SoundTouch over the SoundTouch library.
//
// processFileNative reads a 16-bit PCM WAV file, runs its samples through soundtouch::SoundTouch
// with the pitch (semitones), tempo and rate (speed) the Java wrapper holds, and writes the result
// as a 16-bit PCM WAV file with the input's sample rate and channel count. It returns 0 on
// success and a negative code on failure (the caller reads no output then):
//   -1 input cannot be opened, -2 not a RIFF/WAVE file, -3 not 16-bit PCM or no data chunk,
//   -4 output cannot be created, -5 read/write error, -6 SoundTouch refused the settings.
// link: -lSoundTouch
#include <jni.h>

#include <soundtouch/SoundTouch.h>

#include <cstdint>
#include <cstdio>
#include <cstring>
#include <exception>
#include <vector>

namespace {

const int kBlockFrames = 4096;

uint16_t le16(const unsigned char *p) {
    return (uint16_t) (p[0] | (p[1] << 8));
}

uint32_t le32(const unsigned char *p) {
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

void put16(unsigned char *p, uint16_t v) {
    p[0] = (unsigned char) (v & 0xff);
    p[1] = (unsigned char) (v >> 8);
}

void put32(unsigned char *p, uint32_t v) {
    p[0] = (unsigned char) (v & 0xff);
    p[1] = (unsigned char) ((v >> 8) & 0xff);
    p[2] = (unsigned char) ((v >> 16) & 0xff);
    p[3] = (unsigned char) (v >> 24);
}

struct WavInfo {
    unsigned channels;
    unsigned sampleRate;
    long dataOffset;
    uint32_t dataBytes;
};

// Walks the RIFF chunks up to "data"; leaves the file positioned at the first sample.
int readWavHeader(FILE *f, WavInfo *info) {
    unsigned char riff[12];
    if (fread(riff, 1, 12, f) != 12 || memcmp(riff, "RIFF", 4) != 0 || memcmp(riff + 8, "WAVE", 4) != 0) {
        return -2;
    }

    bool haveFmt = false;
    unsigned char hdr[8];
    while (fread(hdr, 1, 8, f) == 8) {
        uint32_t size = le32(hdr + 4);
        long bodyStart = ftell(f);
        if (memcmp(hdr, "fmt ", 4) == 0) {
            unsigned char fmt[16];
            if (fread(fmt, 1, sizeof(fmt), f) != sizeof(fmt)) {
                return -2;
            }
            uint16_t format = le16(fmt);
            info->channels = le16(fmt + 2);
            info->sampleRate = le32(fmt + 4);
            uint16_t bits = le16(fmt + 14);
            if (format != 1 || bits != 16 || info->channels == 0 || info->sampleRate == 0) {
                return -3;
            }
            haveFmt = true;
        } else if (memcmp(hdr, "data", 4) == 0) {
            if (!haveFmt) {
                return -3;
            }
            info->dataOffset = bodyStart;
            info->dataBytes = size;
            return 0;
        }
        if (fseek(f, bodyStart + size + (size & 1), SEEK_SET) != 0) {
            break;
        }
    }
    return -3;
}

void writeWavHeader(unsigned char *h, unsigned channels, unsigned sampleRate, uint32_t dataBytes) {
    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + dataBytes);
    memcpy(h + 8, "WAVE", 4);
    memcpy(h + 12, "fmt ", 4);
    put32(h + 16, 16);
    put16(h + 20, 1);  // PCM
    put16(h + 22, (uint16_t) channels);
    put32(h + 24, sampleRate);
    put32(h + 28, sampleRate * channels * 2);
    put16(h + 32, (uint16_t) (channels * 2));
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, dataBytes);
}

inline soundtouch::SAMPLETYPE toSample(int16_t v) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
    return (soundtouch::SAMPLETYPE) (v / 32768.0f);
#else
    return (soundtouch::SAMPLETYPE) v;
#endif
}

inline int16_t fromSample(soundtouch::SAMPLETYPE s) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
    float v = s * 32768.0f;
#else
    int v = s;
#endif
    if (v > 32767) return 32767;
    if (v < -32768) return -32768;
    return (int16_t) v;
}

// Takes every ready sample out of the pipe and appends it to the output file.
bool drain(soundtouch::SoundTouch &st, unsigned channels, std::vector<soundtouch::SAMPLETYPE> &buf,
           std::vector<unsigned char> &bytes, FILE *out, uint32_t *written) {
    uint received;
    while ((received = st.receiveSamples(buf.data(), kBlockFrames)) > 0) {
        size_t n = (size_t) received * channels;
        for (size_t i = 0; i < n; i++) {
            uint16_t v = (uint16_t) fromSample(buf[i]);
            bytes[2 * i] = (unsigned char) (v & 0xff);
            bytes[2 * i + 1] = (unsigned char) (v >> 8);
        }
        if (fwrite(bytes.data(), 1, n * 2, out) != n * 2) {
            return false;
        }
        *written += (uint32_t) (n * 2);
    }
    return true;
}

int processFile(const char *inPath, const char *outPath, float pitchSemiTones, float tempo, float speed) {
    FILE *in = fopen(inPath, "rb");
    if (in == NULL) {
        return -1;
    }
    WavInfo info = WavInfo();
    int ret = readWavHeader(in, &info);
    if (ret != 0) {
        fclose(in);
        return ret;
    }
    fseek(in, info.dataOffset, SEEK_SET);

    FILE *out = fopen(outPath, "wb");
    if (out == NULL) {
        fclose(in);
        return -4;
    }
    unsigned char header[44];
    writeWavHeader(header, info.channels, info.sampleRate, 0);
    uint32_t written = 0;
    if (fwrite(header, 1, sizeof(header), out) != sizeof(header)) {
        ret = -5;
    }

    try {
        soundtouch::SoundTouch st;
        st.setSampleRate(info.sampleRate);
        st.setChannels(info.channels);
        st.setPitchSemiTones((double) pitchSemiTones);
        st.setTempo(tempo);
        st.setRate(speed);

        const unsigned frameBytes = info.channels * 2;
        std::vector<unsigned char> inBytes((size_t) kBlockFrames * frameBytes);
        std::vector<soundtouch::SAMPLETYPE> samples((size_t) kBlockFrames * info.channels);
        std::vector<unsigned char> outBytes((size_t) kBlockFrames * frameBytes);
        uint32_t left = info.dataBytes - info.dataBytes % frameBytes;
        while (ret == 0 && left > 0) {
            size_t want = left < inBytes.size() ? left : inBytes.size();
            if (fread(inBytes.data(), 1, want, in) != want) {
                ret = -5;
                break;
            }
            left -= (uint32_t) want;
            size_t n = want / 2;
            for (size_t i = 0; i < n; i++) {
                samples[i] = toSample((int16_t) le16(&inBytes[2 * i]));
            }
            st.putSamples(samples.data(), (uint) (want / frameBytes));
            if (!drain(st, info.channels, samples, outBytes, out, &written)) {
                ret = -5;
            }
        }
        if (ret == 0) {
            st.flush();
            if (!drain(st, info.channels, samples, outBytes, out, &written)) {
                ret = -5;
            }
        }
    } catch (const std::exception &) {
        ret = -6;
    }
    fclose(in);

    if (ret == 0) {
        writeWavHeader(header, info.channels, info.sampleRate, written);
        if (fseek(out, 0, SEEK_SET) != 0 || fwrite(header, 1, sizeof(header), out) != sizeof(header)) {
            ret = -5;
        }
    }
    if (fclose(out) != 0 && ret == 0) {
        ret = -5;
    }
    return ret;
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL
Java_com_lorvefen_soundtouch_SoundTouch_processFileNative(JNIEnv *env, jclass, jstring inPath, jstring outPath,
                                                          jfloat pitchSemiTones, jfloat tempo, jfloat speed) {
    const char *in = env->GetStringUTFChars(inPath, NULL);
    const char *out = env->GetStringUTFChars(outPath, NULL);
    int ret = processFile(in, out, pitchSemiTones, tempo, speed);
    env->ReleaseStringUTFChars(outPath, out);
    env->ReleaseStringUTFChars(inPath, in);
    return ret;
}
