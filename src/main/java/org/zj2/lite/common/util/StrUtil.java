/*
 * String helper whose concat joins its arguments in order and skips nulls, e.g. concat("a", null,
 * "b") gives "ab", and all-null input gives an empty string.
 */
package org.zj2.lite.common.util;

public class StrUtil {
    /**
     * 拼接字符串，忽略null
     */
    public static String concat(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (value != null) {
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
