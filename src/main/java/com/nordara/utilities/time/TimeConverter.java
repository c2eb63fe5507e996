package com.nordara.utilities.time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time values as text.
 */
public class TimeConverter {

    /**
     * A unix time in milliseconds as "yyyy-MM-dd HH:mm:ss".
     */
    public static String unixTimeToShortDate(long unixTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(unixTime));
    }

    /**
     * The time between two unix times in milliseconds, written into the format: DD, HH, MM and SS
     * are replaced by days, hours, minutes and seconds, each two digits at least.
     */
    public static String getTimeDiffInFormat(long start, long end, String format) {
        long seconds = Math.max(0, (end - start) / 1000);
        return format.replace("DD", String.format("%02d", seconds / 86400))
                .replace("HH", String.format("%02d", (seconds % 86400) / 3600))
                .replace("MM", String.format("%02d", (seconds % 3600) / 60))
                .replace("SS", String.format("%02d", seconds % 60));
    }
}
