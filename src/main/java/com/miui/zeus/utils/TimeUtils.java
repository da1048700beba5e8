/*
 * Millisecond constants, ONE_DAY being 86,400,000, and an expiry test against the wall clock.
 */
package com.miui.zeus.utils;

public final class TimeUtils {
    public static final long ONE_SECOND = 1000L;
    public static final long ONE_DAY = 24 * 60 * 60 * ONE_SECOND;

    private TimeUtils() {
    }

    /**
     * True when more than duration milliseconds have passed since time.
     */
    public static boolean isExpired(long time, long duration) {
        // A difference exactly equal to duration does not count as expired.
        return System.currentTimeMillis() - time > duration;
    }
}
