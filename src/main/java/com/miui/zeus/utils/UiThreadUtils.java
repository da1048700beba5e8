/*
 * Hands work to the main thread through one Handler bound to the main looper and created when the
 * class loads.
 */
package com.miui.zeus.utils;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtils {
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadUtils() {
    }

    /**
     * Posts the runnable to the main thread's looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Returns at once, even on the main thread.
        UI_HANDLER.post(runnable);
    }
}
