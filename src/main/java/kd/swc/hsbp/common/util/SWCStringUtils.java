/*
 * String checks that treat null as empty. endsWithIgnoreCase compares, ignoring case, the last
 * suffix.length() characters of the text with the suffix. For example, "Report.XLSX" ends with
 * ".xlsx", a null on either side gives false, and an empty suffix gives true.
 */
package kd.swc.hsbp.common.util;

public class SWCStringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        return text != null && suffix != null && text.length() >= suffix.length()
                && text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
