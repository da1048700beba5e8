/*
 * Static array checks that accept null; the class has no instances.
 */
package com.miui.zeus.utils;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * True for a null or zero-length array.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
