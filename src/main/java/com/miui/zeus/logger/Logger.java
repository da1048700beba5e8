/*
 * Static front for android.util.Log: debug maps to Log.d, and error to Log.e with the stack trace.
 */
package com.miui.zeus.logger;

import android.util.Log;

/**
 * Writes the library's messages to the Android log under the caller's tag.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
