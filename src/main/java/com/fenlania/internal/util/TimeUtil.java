/*
 * Returns the current Unix time in whole seconds, dropping the milliseconds of the system clock.
 */
package com.fenlania.internal.util;

import java.util.concurrent.TimeUnit;

/**
 * Time utility
 */

public final class TimeUtil {
    private TimeUtil() {
    }

    public static Long timeIntervalSince1970() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }
}
