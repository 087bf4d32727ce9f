/*
 * Joins a list of strings with a separator using String.join.
 */
package kd.swc.hsbp.common.util;

import java.util.List;

public class SWCBaseUtils {

    public static String join(List<String> list, String separator) {
        return String.join(separator, list);
    }
}
