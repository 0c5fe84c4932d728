package kd.bos.util;

import java.util.Collection;

/* Stand-in of the platform's CollectionUtils: null-safe collection checks. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
