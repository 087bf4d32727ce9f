/*
 * Date helpers that work by calendar day. Comparisons format both dates as yyyy-MM-dd and compare
 * the text, which orders correctly because every field is zero-padded to a fixed width (four-digit
 * years). Each call builds a new SimpleDateFormat because that class is not thread-safe. Parsing
 * gives midnight in the default time zone.
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具：按日比较，空日期比较为 false，格式化为空串
 */
public class SWCDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(DATE_PATTERN).parse(text);
    }

    /** date 的日期早于 other 的日期 */
    public static boolean dayBefore(Date date, Date other) {
        // For example, 2026-01-01 23:00 and 2026-01-01 08:00 format alike, so neither comes before
        // the other.
        return date != null && other != null && formatDate(date).compareTo(formatDate(other)) < 0;
    }

    /** date 的日期晚于 other 的日期 */
    public static boolean dayAfter(Date date, Date other) {
        return dayBefore(other, date);
    }

    public static boolean dayEquals(Date date, Date other) {
        return date != null && other != null && formatDate(date).equals(formatDate(other));
    }
}
