/*
 * Converts a UTC time string in the form yyyy-MM-dd HH:mm:ss into the same form in the device's
 * time zone.
 */
package com.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间转换
 */
public class DateUtil {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    // UTC时间转本地时间, the input back when it does not parse
    public static String utc2Local(String strUtcTime) {
        try {
            // Fresh formatters are built on each call, because SimpleDateFormat is not
            // thread-safe.
            SimpleDateFormat sdfUtc = new SimpleDateFormat(FORMAT, Locale.US);
            sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdfLocal = new SimpleDateFormat(FORMAT, Locale.US);
            sdfLocal.setTimeZone(TimeZone.getDefault());
            return sdfLocal.format(sdfUtc.parse(strUtcTime));
        } catch (Exception e) {
            return strUtcTime;
        }
    }
}
