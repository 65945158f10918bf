package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Stand-in for the platform's object utilities.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** null, an empty string, an empty array or an empty collection. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
