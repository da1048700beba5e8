/*
 * Parses a GIF stream block by block and paints every image onto one ARGB canvas of the logical
 * screen size, so each PNG written is the full picture as it looks at that frame. decode reads the
 * header and optional global colour table, then loops. A graphic control extension sets delay,
 * disposal and transparency for the next image only, and an image block is expanded by decodeLzw,
 * placed using interlacedRow, saved by writeFrame and then disposed. The delays are published
 * before the volatile ready flag, so getDelays and getFrameCount are meaningful once isReady is
 * true.
 */
package com.miui.zeus.gif;

import android.graphics.Bitmap;

import com.miui.zeus.utils.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes a GIF87a or GIF89a file into frames composed at the logical screen size, each written as
 * a PNG file in this GIF's own subfolder of CACHE_DIR. One decoder exists per path, so a file
 * decoded once is not read again.
 */
public class GifDecoder {
    /**
     * Parent folder of the frame folders. java.io.tmpdir is the app's cache folder on Android.
     */
    public static final String CACHE_DIR = new File(System.getProperty("java.io.tmpdir"), "gif").getPath();
    /**
     * Delay used for a frame that gives none, or zero, in milliseconds.
     */
    static final int DEFAULT_DELAY = 100;
    /**
     * Guarded by getInstance's lock; entries are only ever added, so a decoder and its delays stay
     * reachable while the class is loaded.
     */
    private static final Map<String, GifDecoder> INSTANCES = new HashMap<>();

    private final File frameDir;
    /**
     * Volatile and written after delays, so a thread that reads true also sees the finished delays
     * array.
     */
    private volatile boolean ready;
    /**
     * Null until a decode call reaches its end.
     */
    private int[] delays;

    private GifDecoder(String path) {
        // The folder is named by the path's hash in hex: "a" hashes to 97, so its frames go to
        // CACHE_DIR/61. A null path is hashed as the string "null".
        frameDir = new File(CACHE_DIR, Integer.toHexString(String.valueOf(path).hashCode()));
    }

    /**
     * Synchronized so the lookup and the put are one step, and two threads asking for the same
     * path get one decoder.
     */
    public static synchronized GifDecoder getInstance(String path) {
        GifDecoder decoder = INSTANCES.get(path);
        if (decoder == null) {
            decoder = new GifDecoder(path);
            INSTANCES.put(path, decoder);
        }
        return decoder;
    }

    public boolean isReady() {
        return ready;
    }

    public int getFrameCount() {
        return delays == null ? 0 : delays.length;
    }

    /**
     * One delay per frame, in milliseconds.
     */
    public int[] getDelays() {
        // Returns the decoder's own array, not a copy; it is null before decode has finished.
        return delays;
    }

    public File getFrameFile(int id) {
        // Only builds the name, so id 3 gives 3.png; the file exists only once decode has written
        // that frame.
        return new File(frameDir, id + ".png");
    }

    /**
     * Reads the whole GIF and writes its frames. Throws IOException when the data is no GIF,
     * holds no frame or cannot be written.
     */
    public void decode(InputStream stream) throws IOException {
        // The stream is buffered for the many single-byte reads and is not closed here, so the
        // caller owns it. Any short read throws EOFException.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        byte[] signature = new byte[6];
        in.readFully(signature);
        String version = new String(signature, "US-ASCII");
        if (!version.equals("GIF87a") && !version.equals("GIF89a")) {
            throw new IOException("Not a GIF file: " + version);
        }
        int width = readShort(in);
        int height = readShort(in);
        // Bit 0x80 says a global colour table follows; the low three bits give its size.
        int flags = in.readUnsignedByte();
        in.readUnsignedByte(); // background colour index: disposal 2 clears to transparent
        in.readUnsignedByte(); // pixel aspect ratio
        int[] globalTable = (flags & 0x80) != 0 ? readColorTable(in, flags) : null;
        // An existing folder is reused, so frames from an earlier decode are overwritten by name.
        if (!frameDir.isDirectory() && !frameDir.mkdirs()) {
            throw new IOException("Cannot create " + frameDir);
        }

        // Starts as all zeros, which is fully transparent in ARGB, and carries what each frame
        // leaves to the next.
        int[] canvas = new int[width * height];
        List<Integer> frameDelays = new ArrayList<>();
        // Graphic control values wait here for the next image block and are reset after it.
        int delay = 0;
        int disposal = 0;
        int transparent = -1;
        while (true) {
            int block = in.read();
            if (block == 0x21) {
                int label = in.readUnsignedByte();
                // 0xF9 is the graphic control extension; any other label is skipped whole by
                // readSubBlocks.
                if (label == 0xF9) {
                    in.readUnsignedByte(); // block size, always 4
                    int packed = in.readUnsignedByte();
                    // Stored in hundredths of a second, so 3 gives 30 ms.
                    delay = readShort(in) * 10;
                    int index = in.readUnsignedByte();
                    // Disposal is bits 2 to 4 and the transparency flag is bit 0: packed 0x09
                    // gives disposal 2 with a transparent index.
                    disposal = (packed >> 2) & 7;
                    transparent = (packed & 1) != 0 ? index : -1;
                }
                // For 0xF9 the fixed bytes are already read, so this only consumes the zero
                // terminator.
                readSubBlocks(in);
            } else if (block == 0x2C) {
                int left = readShort(in);
                int top = readShort(in);
                int w = readShort(in);
                int h = readShort(in);
                int packed = in.readUnsignedByte();
                // A local table, flagged by bit 0x80, replaces the global one for this image only.
                int[] table = (packed & 0x80) != 0 ? readColorTable(in, packed) : globalTable;
                if (table == null) {
                    throw new IOException("Frame " + frameDelays.size() + " has no colour table");
                }
                // The byte before the sub-blocks is the LZW minimum code size; the image holds w*h
                // indexes.
                byte[] pixels = decodeLzw(in.readUnsignedByte(), readSubBlocks(in), w * h);
                // Disposal 3 means restore, so the canvas is copied before drawing and put back
                // after the frame is written.
                int[] saved = disposal == 3 ? canvas.clone() : null;
                for (int i = 0; i < h; i++) {
                    // Bit 0x40 marks an interlaced image, whose stored rows are mapped to image
                    // rows before the top offset is added.
                    int y = top + ((packed & 0x40) != 0 ? interlacedRow(i, h) : i);
                    for (int x = 0; x < w && y < height; x++) {
                        int index = pixels[i * w + x] & 0xFF;
                        // Transparent indexes and indexes beyond the table leave the canvas pixel
                        // as earlier frames left it; columns past the right edge are dropped.
                        if (left + x < width && index != transparent && index < table.length) {
                            canvas[y * width + left + x] = table[index];
                        }
                    }
                }
                writeFrame(canvas, width, height, frameDelays.size());
                frameDelays.add(delay > 0 ? delay : DEFAULT_DELAY);
                // Disposal runs after writing, so it shapes only later frames: 2 clears this
                // image's rectangle, clipped to the screen, to transparent; 3 puts back the copy;
                // 0 and 1 leave the canvas as drawn.
                if (disposal == 2) {
                    for (int y = top; y < Math.min(top + h, height); y++) {
                        for (int x = left; x < Math.min(left + w, width); x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                } else if (saved != null) {
                    canvas = saved;
                }
                // Without this reset, a later image with no extension of its own would inherit
                // these values.
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else {
                // The trailer 0x3B, the end of the data, or an unknown block ends the frames.
                break;
            }
        }
        // Also reached when the stream ends before any image block; ready then stays false.
        if (frameDelays.isEmpty()) {
            throw new IOException("The GIF holds no frame");
        }
        int[] result = new int[frameDelays.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = frameDelays.get(i);
        }
        delays = result;
        ready = true;
    }

    /**
     * The output stream is closed and the bitmap recycled even when compress throws.
     */
    private void writeFrame(int[] canvas, int width, int height, int id) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(getFrameFile(id));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            IOUtils.closeQuietly(out);
            bitmap.recycle();
        }
    }

    /**
     * Row of the image that the i-th stored row of an interlaced frame of height h belongs to:
     * rows 0, 8, 16... first, then 4, 12..., then 2, 6..., then the odd rows.
     */
    static int interlacedRow(int i, int h) {
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            // Ceiling division of the rows left after the pass's start. For h 10 the passes hold
            // 2, 1, 2 and 5 rows, so stored row 3 is image row 2.
            int rows = (h - starts[pass] + steps[pass] - 1) / steps[pass];
            if (i < rows) {
                return starts[pass] + i * steps[pass];
            }
            i -= rows;
        }
        // Only reached when i is at least h, since the four pass counts add up to h.
        return i;
    }

    /**
     * Expands GIF's variable-length LZW codes into pixelCount colour indexes. Missing data leaves
     * the remaining pixels at index 0.
     */
    static byte[] decodeLzw(int minCodeSize, byte[] data, int pixelCount) throws IOException {
        // With 11 the first code width is already 12 bits, the most the 4096-entry table allows.
        if (minCodeSize < 1 || minCodeSize > 11) {
            throw new IOException("Bad LZW code size " + minCodeSize);
        }
        byte[] out = new byte[pixelCount];
        // Each code's string is its prefix code's string followed by suffix; first and length hold
        // that string's first byte and size, so a code can be written without building the string.
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] first = new byte[4096];
        int[] length = new int[4096];
        // Codes below clear are single indexes, clear resets the table and clear + 1 ends the
        // data. For minCodeSize 2: clear is 4, end is 5, the first new code is 6, and codes start
        // 3 bits wide.
        int clear = 1 << minCodeSize;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
            first[i] = (byte) i;
            length[i] = 1;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int pos = 0;
        int bits = 0;
        int buffer = 0;
        // Codes are packed least significant bit first, so each new byte goes above the bits still
        // waiting in buffer.
        for (byte b : data) {
            buffer |= (b & 0xFF) << bits;
            bits += 8;
            while (bits >= codeSize) {
                int code = buffer & ((1 << codeSize) - 1);
                buffer >>>= codeSize;
                bits -= codeSize;
                // Clear drops all added entries by moving next back; the single-index entries are
                // kept.
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    next = clear + 2;
                    old = -1;
                    continue;
                }
                // The end code or a full image stops decoding; any later bytes are ignored.
                if (code == clear + 1 || pos >= pixelCount) {
                    return out;
                }
                // No entry is added for the first code after a start or clear, and none once the
                // table holds 4096 codes.
                if (old != -1 && next < 4096) {
                    prefix[next] = old;
                    // A known code adds old's string plus the first byte of code's string. The
                    // only unknown code allowed is next itself, whose string is old's plus old's
                    // first byte.
                    suffix[next] = code < next ? first[code] : first[old];
                    first[next] = first[old];
                    length[next] = length[old] + 1;
                    next++;
                    // The width grows once the next free code no longer fits: at 3 bits, reaching
                    // 8 moves to 4 bits, and it never goes past 12.
                    if (next == (1 << codeSize) && codeSize < 12) {
                        codeSize++;
                    }
                }
                if (code >= next) {
                    throw new IOException("Bad LZW code " + code);
                }
                // The string is written back to front by following prefixes: a two-byte string AB
                // at pos 10 puts B at 11 and A at 10. Bytes past pixelCount are dropped.
                int end = pos + length[code];
                for (int k = code, p = end - 1; p >= pos; k = prefix[k], p--) {
                    if (p < pixelCount) {
                        out[p] = suffix[k];
                    }
                }
                // pos may now pass pixelCount; the next code then returns at the check above.
                pos = end;
                old = code;
            }
        }
        return out;
    }

    private static int readShort(DataInputStream in) throws IOException {
        // Little-endian unsigned 16 bits: bytes 0x0A, 0x01 give 266.
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    private static int[] readColorTable(DataInputStream in, int flags) throws IOException {
        // Holds 2 << n entries, so size bits 0 give 2 colours and 7 give 256. Each RGB triple
        // becomes an opaque colour: FF 00 00 gives 0xFFFF0000.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xFF000000 | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8)
                    | in.readUnsignedByte();
        }
        return table;
    }

    /**
     * Joins a chain of length-prefixed blocks ended by a zero length; an immediate zero gives an
     * empty array.
     */
    private static byte[] readSubBlocks(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int size;
        while ((size = in.readUnsignedByte()) > 0) {
            byte[] block = new byte[size];
            in.readFully(block);
            data.write(block);
        }
        return data.toByteArray();
    }
}
