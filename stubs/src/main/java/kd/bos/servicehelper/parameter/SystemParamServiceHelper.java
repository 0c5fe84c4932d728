package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;

/* Stand-in of the platform's SystemParamServiceHelper: bill parameters from the entity metadata's "billParameters", settable for tests. */
public class SystemParamServiceHelper {
    private static final Map<String, Object> SET = new ConcurrentHashMap<>();

    public static Object getBillParameter(String entityNumber, String key) {
        Object value = SET.get(entityNumber + "/" + key);
        if (value != null) {
            return value;
        }
        Map<?, ?> params = (Map<?, ?>) EntityMetadataCache.getRaw(entityNumber).get("billParameters");
        return params == null ? null : params.get(key);
    }

    /** Overrides a bill parameter (null goes back to the metadata's value). */
    public static void setBillParameter(String entityNumber, String key, Object value) {
        if (value == null) {
            SET.remove(entityNumber + "/" + key);
        } else {
            SET.put(entityNumber + "/" + key, value);
        }
    }
}
