/*
 * Stand-in for libwebpdecoder, the decode-only build of libwebp that the app ships and WebpJni
 * loads; Debian has no such library, so this one links Debian's full libwebp (whose decoder the
 * name stands for) and carries the app's JNI function WebpJni.ConvertWebp2Gif, which turns a WebP
 * file, still or animated, into a looping GIF with libwebp's demuxer (WebPAnimDecoder) and
 * giflib. The GIF goes beside the source: "a.webp" gives "a.gif", or "a.webp.gif" when append is
 * true. Each frame gets its own palette of up to 255 colours (GifQuantizeBuffer) plus one
 * transparent index for pixels less than half opaque.
 */
// link: -lwebpdemux -lwebp -lgif
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <gif_lib.h>
#include <webp/decode.h>
#include <webp/demux.h>

#define TRANSPARENT_INDEX 255

static int read_file(const char *path, uint8_t **data, size_t *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return 0;
    }
    if (fseek(f, 0, SEEK_END) != 0) {
        fclose(f);
        return 0;
    }
    long len = ftell(f);
    if (len <= 0 || fseek(f, 0, SEEK_SET) != 0) {
        fclose(f);
        return 0;
    }
    uint8_t *buf = (uint8_t *) malloc((size_t) len);
    if (buf == NULL || fread(buf, 1, (size_t) len, f) != (size_t) len) {
        free(buf);
        fclose(f);
        return 0;
    }
    fclose(f);
    *data = buf;
    *size = (size_t) len;
    return 1;
}

/* "dir/a.webp" -> "dir/a.gif" (append: "dir/a.webp.gif"). */
static char *gif_path_for(const char *path, int append) {
    size_t len = strlen(path);
    char *out = (char *) malloc(len + 5);
    if (out == NULL) {
        return NULL;
    }
    strcpy(out, path);
    if (!append) {
        char *dot = strrchr(out, '.');
        char *slash = strrchr(out, '/');
        if (dot != NULL && (slash == NULL || dot > slash)) {
            *dot = '\0';
        }
    }
    strcat(out, ".gif");
    return out;
}

static int put_loop_extension(GifFileType *gif, int loop_count) {
    unsigned char loop[3] = {1, (unsigned char) (loop_count & 0xff), (unsigned char) ((loop_count >> 8) & 0xff)};
    return EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_OK
        && EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_OK
        && EGifPutExtensionBlock(gif, 3, loop) == GIF_OK
        && EGifPutExtensionTrailer(gif) == GIF_OK;
}

/* One full-canvas RGBA frame as a GIF image with its own colour map. */
static int put_frame(GifFileType *gif, const uint8_t *rgba, int w, int h, int delay_cs) {
    size_t n = (size_t) w * h;
    GifByteType *r = (GifByteType *) malloc(n), *g = (GifByteType *) malloc(n), *b = (GifByteType *) malloc(n);
    GifByteType *indices = (GifByteType *) malloc(n);
    GifColorType palette[256];
    int ok = 0;
    int has_transparent = 0;
    ColorMapObject *map = NULL;
    if (r == NULL || g == NULL || b == NULL || indices == NULL) {
        goto done;
    }
    for (size_t i = 0; i < n; i++) {
        r[i] = rgba[i * 4];
        g[i] = rgba[i * 4 + 1];
        b[i] = rgba[i * 4 + 2];
    }
    memset(palette, 0, sizeof(palette));
    int colours = 255;
    if (GifQuantizeBuffer((unsigned int) w, (unsigned int) h, &colours, r, g, b, indices, palette) != GIF_OK) {
        goto done;
    }
    for (size_t i = 0; i < n; i++) {
        if (rgba[i * 4 + 3] < 128) {
            indices[i] = TRANSPARENT_INDEX;
            has_transparent = 1;
        }
    }
    map = GifMakeMapObject(256, palette);
    if (map == NULL) {
        goto done;
    }
    GraphicsControlBlock gcb;
    gcb.DisposalMode = DISPOSE_BACKGROUND;
    gcb.UserInputFlag = false;
    gcb.DelayTime = delay_cs;
    gcb.TransparentColor = has_transparent ? TRANSPARENT_INDEX : NO_TRANSPARENT_COLOR;
    GifByteType ext[4];
    size_t ext_len = EGifGCBToExtension(&gcb, ext);
    if (EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, (int) ext_len, ext) != GIF_OK) {
        goto done;
    }
    if (EGifPutImageDesc(gif, 0, 0, w, h, false, map) != GIF_OK) {
        goto done;
    }
    for (int y = 0; y < h; y++) {
        if (EGifPutLine(gif, indices + (size_t) y * w, w) != GIF_OK) {
            goto done;
        }
    }
    ok = 1;
done:
    if (map != NULL) {
        GifFreeMapObject(map);
    }
    free(r);
    free(g);
    free(b);
    free(indices);
    return ok;
}

static int convert(const char *src_path, const char *gif_path) {
    uint8_t *data = NULL;
    size_t size = 0;
    if (!read_file(src_path, &data, &size)) {
        return 0;
    }
    WebPData webp_data = {data, size};
    WebPAnimDecoderOptions options;
    if (!WebPAnimDecoderOptionsInit(&options)) {
        free(data);
        return 0;
    }
    options.color_mode = MODE_RGBA;
    options.use_threads = 0;
    WebPAnimDecoder *dec = WebPAnimDecoderNew(&webp_data, &options);
    if (dec == NULL) {
        free(data);
        return 0;
    }
    WebPAnimInfo info;
    int ok = WebPAnimDecoderGetInfo(dec, &info);
    int err = 0;
    GifFileType *gif = NULL;
    if (ok) {
        /* Opened here rather than by EGifOpenFileName, which makes the file owner-only. */
        int fd = open(gif_path, O_WRONLY | O_CREAT | O_TRUNC, 0666);
        gif = fd >= 0 ? EGifOpenFileHandle(fd, &err) : NULL;
        if (fd >= 0 && gif == NULL) {
            close(fd);
        }
    }
    ok = gif != NULL;
    if (ok) {
        EGifSetGifVersion(gif, true);
        ok = EGifPutScreenDesc(gif, (int) info.canvas_width, (int) info.canvas_height, 8, 0, NULL) == GIF_OK;
    }
    if (ok && info.frame_count > 1) {
        ok = put_loop_extension(gif, (int) info.loop_count);
    }
    int previous = 0;
    int frames = 0;
    while (ok && WebPAnimDecoderHasMoreFrames(dec)) {
        uint8_t *rgba = NULL;
        int timestamp = 0;
        if (!WebPAnimDecoderGetNext(dec, &rgba, &timestamp)) {
            ok = 0;
            break;
        }
        /* timestamp is when this frame ends, in ms; GIF delays are in hundredths of a second. */
        int delay_cs = (timestamp - previous + 5) / 10;
        previous = timestamp;
        ok = put_frame(gif, rgba, (int) info.canvas_width, (int) info.canvas_height, delay_cs);
        frames++;
    }
    if (gif != NULL && EGifCloseFile(gif, &err) != GIF_OK) {
        ok = 0;
    }
    WebPAnimDecoderDelete(dec);
    free(data);
    if (!ok || frames == 0) {
        remove(gif_path);
        return 0;
    }
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_lorvefen_tmeme_WebpJni_ConvertWebp2Gif(JNIEnv *env, jobject thiz, jstring path, jboolean append) {
    if (path == NULL) {
        return JNI_FALSE;
    }
    const char *src = (*env)->GetStringUTFChars(env, path, NULL);
    if (src == NULL) {
        return JNI_FALSE;
    }
    char *out = gif_path_for(src, append == JNI_TRUE);
    int ok = out != NULL && convert(src, out);
    free(out);
    (*env)->ReleaseStringUTFChars(env, path, src);
    return ok ? JNI_TRUE : JNI_FALSE;
}
