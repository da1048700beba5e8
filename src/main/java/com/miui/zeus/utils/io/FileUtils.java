/*
 * Deletes children first, since a folder that is not empty cannot be deleted; failures are
 * silently ignored.
 */
package com.miui.zeus.utils.io;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes the file, or the folder with all that it holds.
     */
    public static void delete(File file) {
        // listFiles is null for a plain or missing file, which is then just deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
