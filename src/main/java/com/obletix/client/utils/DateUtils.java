/*
 * Time length constants in milliseconds and a helper that formats the current time with the shared
 * date format.
 */
package com.obletix.client.utils;

import java.util.Date;

public class DateUtils {
    public final static int ONE_SECOND_IN_MS = 1000;
    public final static int ONE_MINUTE_IN_MS = 60 * ONE_SECOND_IN_MS;
    public final static long ONE_HOUR_IN_MS = 60 * ONE_MINUTE_IN_MS;
    public final static long ONE_DAY_IN_MS = 24 * ONE_HOUR_IN_MS;
    /**
     * One year is 365 days, 31,536,000,000 ms, which is more than an int can hold; because
     * ONE_DAY_IN_MS is a long, the product is computed as a long.
     */
    public final static long ONE_YEAR_IN_MS = 365 * ONE_DAY_IN_MS;

    public static String now() {
        return DateFormat.DATE_FORMAT.format(new Date());
    }
}
