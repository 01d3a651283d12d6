/*
 * Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose decoder is native code that runs
 * only on Android. Only what callers read: the frame count, the size and the duration, all taken
 * from the GIF file itself by walking its blocks (GIF87a/GIF89a): the logical screen gives the
 * size, each image descriptor is a frame, and the graphic control extension before a frame gives
 * its delay. As GIF players commonly do, a delay of 0 or 1 hundredths of a second counts as 100 ms,
 * and so does a frame with no delay given. Nothing is drawn.
 */
package pl.droidsonroids.gif;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable {
    /** Duration given to a frame whose delay is missing, 0 or 1 (hundredths of a second). */
    private static final int DEFAULT_FRAME_DURATION_MS = 100;

    private final int width;
    private final int height;
    private final int numberOfFrames;
    private final int duration;

    /**
     * Reads the file at filePath. Throws IOException when it is missing or not a GIF, or has no
     * frame; a file cut short after some frames counts the frames read whole.
     */
    public GifDrawable(String filePath) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(filePath));
        try {
            byte[] header = new byte[6];
            readFully(in, header);
            String signature = new String(header, "US-ASCII");
            if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
                throw new IOException("Not a GIF file: " + filePath);
            }
            width = readShort(in);
            height = readShort(in);
            int packed = readByte(in);
            readByte(in); // background colour index
            readByte(in); // pixel aspect ratio
            if ((packed & 0x80) != 0) {
                skip(in, 3L * (1 << ((packed & 0x07) + 1)));
            }

            int frames = 0;
            int total = 0;
            int pendingDelay = -1;
            try {
                boolean done = false;
                while (!done) {
                    int block = in.read();
                    switch (block) {
                        case 0x21: { // extension
                            int label = readByte(in);
                            if (label == 0xF9) {
                                int size = readByte(in);
                                byte[] gce = new byte[size];
                                readFully(in, gce);
                                if (size >= 3) {
                                    pendingDelay = (gce[1] & 0xFF) | ((gce[2] & 0xFF) << 8);
                                }
                                skipSubBlocks(in);
                            } else {
                                skipSubBlocks(in);
                            }
                            break;
                        }
                        case 0x2C: { // image descriptor
                            skip(in, 8); // left, top, width, height
                            int imagePacked = readByte(in);
                            if ((imagePacked & 0x80) != 0) {
                                skip(in, 3L * (1 << ((imagePacked & 0x07) + 1)));
                            }
                            readByte(in); // LZW minimum code size
                            skipSubBlocks(in);
                            frames++;
                            total += pendingDelay > 1 ? pendingDelay * 10 : DEFAULT_FRAME_DURATION_MS;
                            pendingDelay = -1;
                            break;
                        }
                        case 0x3B: // trailer
                        case -1:   // end of file without a trailer
                            done = true;
                            break;
                        default:
                            // not a block a GIF can hold here: the rest cannot be read
                            done = true;
                            break;
                    }
                }
            } catch (EOFException e) {
                // cut short: keep the frames read whole
            }
            if (frames == 0) {
                throw new IOException("GIF has no frame: " + filePath);
            }
            numberOfFrames = frames;
            duration = total;
        } finally {
            in.close();
        }
    }

    public int getNumberOfFrames() {
        return numberOfFrames;
    }

    /** Width of the logical screen, in pixels. */
    public int getIntrinsicWidth() {
        return width;
    }

    /** Height of the logical screen, in pixels. */
    public int getIntrinsicHeight() {
        return height;
    }

    /** One loop of the animation, in milliseconds. */
    public int getDuration() {
        return duration;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static int readShort(InputStream in) throws IOException {
        int lo = readByte(in);
        int hi = readByte(in);
        return lo | (hi << 8);
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            int n = in.read(buffer, off, buffer.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                readByte(in);
                n = 1;
            }
            count -= n;
        }
    }

    /** Skips data sub-blocks up to and including the zero-length terminator. */
    private static void skipSubBlocks(InputStream in) throws IOException {
        int size;
        while ((size = readByte(in)) != 0) {
            skip(in, size);
        }
    }
}
