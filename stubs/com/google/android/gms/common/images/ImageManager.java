/*
 * Stand-in for Google Play services' ImageManager, which cannot be had with the two-argument
 * listener that idtoolkit.ImageLoadedListener implements. It opens the uri through the
 * ContentResolver, decodes the image and hands the Drawable to the listener on the main thread.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class ImageManager {
    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    /**
     * Loads the image now and calls the listener from the main looper, with a null Drawable when
     * the image cannot be read or decoded.
     */
    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        // Decodes synchronously on the calling thread with no cache, whereas Play services'
        // ImageManager loads images in the background and caches them.
        Bitmap bitmap = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e("ImageManager", "Cannot read " + uri, e);
        }
        final Drawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, drawable));
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable);
    }
}
