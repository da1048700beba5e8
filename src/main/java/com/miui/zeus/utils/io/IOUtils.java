/*
 * Close helper for finally blocks. Only IOException is swallowed; runtime exceptions still
 * propagate.
 */
package com.miui.zeus.utils.io;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Closes the stream, ignoring null and any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
