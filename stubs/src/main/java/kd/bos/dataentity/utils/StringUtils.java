/*
 * Null-safe equals; join writes null items as empty text.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Stand-in for the platform's string utilities.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String join(Object[] items, char separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(items[i] == null ? "" : items[i]);
        }
        return joined.toString();
    }
}
