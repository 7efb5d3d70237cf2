package com.qualefen.base.anr.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing helpers for ANR traces and stored values.
 */
public final class Utils {

    /**
     * The time of a trace header, e.g. "----- pid 6534 at 2018-04-23 14:34:17 -----".
     */
    private static final Pattern HEADER_TIME = Pattern.compile(" at (\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");

    private Utils() {
    }

    /**
     * The header's time in ms, read in the local time zone, or defaultValue when the line has none.
     */
    public static long getDate(String line, long defaultValue) {
        if (line == null) {
            return defaultValue;
        }
        Matcher matcher = HEADER_TIME.matcher(line);
        if (!matcher.find()) {
            return defaultValue;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(matcher.group(1)).getTime();
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    /**
     * The number in value, or defaultValue when value is null or not a number.
     */
    public static long stringToLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
