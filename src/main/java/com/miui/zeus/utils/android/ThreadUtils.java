/*
 * A guard for blocking calls: it compares the caller's looper with the main looper, so a thread
 * without a looper passes.
 */
package com.miui.zeus.utils.android;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Throws IllegalStateException when called on the main thread.
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This call must not run on the main thread.");
        }
    }
}
