package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/* Stand-in of the platform's ThreadCache: values kept for the current thread (one request). */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    /** Empties the thread's values (a new request starts). */
    public static void clear() {
        CACHE.remove();
    }
}
