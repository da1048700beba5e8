/*
 * Loads an image file into a full-size Bitmap through BitmapFactory with default options.
 */
package com.miui.zeus.utils.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Decodes the image file at path, or returns null when it is missing or unreadable.
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
