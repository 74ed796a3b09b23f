package com.deltopia.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date formatting.
 */
public final class DateFormatUtil {

    private static final DateTimeFormatter TECHNICAL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$

    private DateFormatUtil() {
    }

    /**
     * @return the time (ms since the epoch) as "yyyy-MM-dd HH:mm:ss.SSS" in the local zone,
     *         or the raw number for negative (unknown) times.
     */
    public static String formatTechnical(long time) {
        if (time < 0) {
            return Long.toString(time);
        }
        return TECHNICAL.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
    }
}
