package com.nordara.utilities.time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text for logs and pages.
 */
public class TimeFormatter {

    /**
     * A unix time in milliseconds as "dd.MM.yyyy HH:mm:ss".
     */
    public static String fullDateFormatter(long unixTime) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(unixTime));
    }

    /**
     * The current time as "HH:mm:ss.SSS".
     */
    public static String getCurrentFormattedTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }
}
