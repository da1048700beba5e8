/*
 * Static holders shared by the whole process. getApplicationContext returns null until
 * setApplicationContext has run, and getWorkHandler starts one HandlerThread on its first call.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Holds the application context, handed over once by the app, and one work handler whose thread
 * runs the library's background tasks.
 */
public final class GlobalHolder {
    private static Context applicationContext;
    private static Handler workHandler;

    private GlobalHolder() {
    }

    public static void setApplicationContext(Context context) {
        // Keeps the application context rather than the one passed, so an Activity given here is
        // not held.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Synchronized so two first callers cannot start two threads.
     */
    public static synchronized Handler getWorkHandler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("zeus-work");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }
}
