/*
 * Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: null and "" are empty.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return kd.bos.util.StringUtils.isNotEmpty(value);
    }
}
