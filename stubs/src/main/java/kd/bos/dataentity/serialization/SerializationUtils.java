/*
 * One shared Jackson mapper ignores unknown names and name case, accepts comments, writes plain
 * decimals and yyyy-MM-dd HH:mm:ss dates, and writes each DynamicObject through toMap. toMap walks
 * the type's properties in order: entry rows become nested maps, base data and multi base data
 * rows become {id, number, name} maps, dates become text and locale texts their current value.
 * Blank JSON reads as null; Jackson errors become KDException.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;

/* Stand-in of the platform's SerializationUtils: JSON text to and from objects, on Jackson. A DynamicObject is
   written as its fields, entries as arrays and base data as {id, number, name}. */
public class SerializationUtils {
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            .configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true)
            .defaultDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
            .addModule(new SimpleModule().addSerializer(new StdSerializer<DynamicObject>(DynamicObject.class) {
                @Override
                public void serialize(DynamicObject o, JsonGenerator gen, SerializerProvider p) throws IOException {
                    gen.writeObject(toMap(o));
                }
            }))
            .build();

    /** The values of an object as a map (entries as lists of maps, base data as {id, number, name}). */
    public static Map<String, Object> toMap(DynamicObject o) {
        if (o == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            Object v = o.get((DynamicProperty) ip);
            if (ip instanceof EntryProp || ip instanceof MulBasedataProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) rows.add(ip instanceof EntryProp ? toMap(r) : ref(r.getDynamicObject("fbasedataid")));
                v = rows;
            } else if (ip instanceof BasedataProp) {
                v = ref((DynamicObject) v);
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            m.put(ip.getName(), v);
        }
        return m;
    }

    private static Object ref(DynamicObject r) {
        if (r == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getPkValue());
        for (String k : new String[] {"number", "name"}) if (r.containsProperty(k)) m.put(k, r.getString(k));
        return m;
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDException("JSON 序列化失败：" + e.getOriginalMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KDException("JSON 解析失败：" + e.getOriginalMessage(), e);
        }
    }
}
