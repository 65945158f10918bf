package kd.bos.util;

import java.util.Collection;

/**
 * Stand-in for the platform's collection utilities.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
