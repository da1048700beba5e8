/*
 * Builds a GIF89a file in memory: the constructor writes the header and global colour table, each
 * frame call appends a graphic control extension, an image descriptor, an optional local table and
 * LZW pixel data, and write appends the trailer and copies the buffer to disk. Every method
 * appends to the one shared buffer, so calls must come in file order, with write last.
 */
package com.miui.zeus.gif;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes small GIF89a files for the tests: each frame's pixels are colour indexes in display
 * order, LZW-coded with a clear code often enough that the code size never grows.
 */
final class GifFile {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    GifFile(int width, int height, int... globalColors) {
        out.writeBytes("GIF89a".getBytes());
        writeShort(width);
        writeShort(height);
        // Sets the global-table flag and size field; the background index and the aspect ratio are
        // both 0.
        out.writeBytes(new byte[]{(byte) (0x80 | tableBits(globalColors)), 0, 0});
        writeColors(globalColors);
    }

    /** Adds a frame; transparent is an index or -1, localColors may be null. */
    GifFile frame(int delayCs, int disposal, int transparent, int left, int top, int width,
            boolean interlaced, int[] localColors, int... pixels) {
        int height = pixels.length / width;
        // Graphic control extension: the disposal method sits in bits 2 to 4, and bit 0 says the
        // transparent index is valid.
        out.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, (byte) (disposal << 2 | (transparent >= 0 ? 1 : 0))});
        writeShort(delayCs);
        out.writeBytes(new byte[]{(byte) Math.max(transparent, 0), 0, 0x2C});
        writeShort(left);
        writeShort(top);
        writeShort(width);
        writeShort(height);
        out.write((localColors != null ? 0x80 | tableBits(localColors) : 0) | (interlaced ? 0x40 : 0));
        writeColors(localColors);
        int[] stored = pixels;
        if (interlaced) {
            stored = new int[pixels.length];
            int i = 0;
            // Reorders rows into the four interlace passes; for a height of 5 the stored order is
            // rows 0, 4, 2, 1, 3.
            for (int[] pass : new int[][]{{0, 8}, {4, 8}, {2, 4}, {1, 2}}) {
                for (int y = pass[0]; y < height; y += pass[1], i++) {
                    System.arraycopy(pixels, y * width, stored, i * width, width);
                }
            }
        }
        writeLzw(stored);
        return this;
    }

    File write(File file) throws IOException {
        out.write(0x3B);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
        return file;
    }

    /**
     * Every pixel is sent as a literal 3-bit code, packed LSB-first between an opening clear code
     * 4 and the end code 5, so indexes must be below 4. For pixels {1,2} the packed bytes are
     * 0x8C, 0x0A.
     */
    private void writeLzw(int[] pixels) {
        int minCodeSize = 2;
        int clear = 1 << minCodeSize;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int buffer = clear;
        int bits = minCodeSize + 1;
        for (int i = 0; i <= pixels.length; i++) {
            int code = i == pixels.length ? clear + 1 : pixels[i];
            // A clear code after every two pixels resets the decoder's table once it has added
            // only code 6, so the table never reaches 8 and never switches to 4-bit codes.
            if (i > 0 && i % (clear - 2) == 0 && i < pixels.length) {
                buffer |= clear << bits;
                bits += minCodeSize + 1;
            }
            buffer |= code << bits;
            bits += minCodeSize + 1;
            for (; bits >= 8; bits -= 8, buffer >>>= 8) {
                data.write(buffer & 0xFF);
            }
        }
        if (bits > 0) {
            data.write(buffer);
        }
        out.write(minCodeSize);
        byte[] bytes = data.toByteArray();
        // Data goes in sub-blocks of at most 255 bytes, each after its length byte, then a zero
        // terminator.
        for (int start = 0; start < bytes.length; start += 255) {
            int size = Math.min(255, bytes.length - start);
            out.write(size);
            out.write(bytes, start, size);
        }
        out.write(0);
    }

    private static int tableBits(int[] colors) {
        // Gives the table size field: 4 colours give 1, read as 2^(1+1). Lengths must be powers of
        // two from 2.
        return Integer.numberOfTrailingZeros(colors.length) - 1;
    }

    private void writeColors(int[] colors) {
        for (int i = 0; colors != null && i < colors.length; i++) {
            out.writeBytes(new byte[]{(byte) (colors[i] >> 16), (byte) (colors[i] >> 8), (byte) colors[i]});
        }
    }

    private void writeShort(int value) {
        out.write(value & 0xFF);
        out.write(value >> 8);
    }
}
