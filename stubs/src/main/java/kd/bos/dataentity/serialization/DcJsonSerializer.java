/*
 * Finds a class through the binder's _Type_ lookup, then lets Jackson build a new object or update
 * the given one from the other entries; when full, plain text for ILocaleString properties is
 * dropped.
 */
package kd.bos.dataentity.serialization;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.exception.KDException;

/* Stand-in of the platform's DcJsonSerializer: builds a bound class from a map (Jackson convertValue). With
   locale values "full", a plain text given for a multi-language property is left unset. */
public class DcJsonSerializer {
    private final ListDcxmlBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object entity) {
        Object type = binder.bindToType(map == null ? null : (String) map.get("_Type_"));
        if (!(type instanceof DataEntityType) || ((DataEntityType) type).getClrType() == null) {
            throw new KDException("没有可反序列化的类型。");
        }
        Class<?> cls = ((DataEntityType) type).getClrType();
        Map<String, Object> values = new LinkedHashMap<>(map);
        values.remove("_Type_");
        try {
            for (PropertyDescriptor d : Introspector.getBeanInfo(cls).getPropertyDescriptors()) {
                if (d.getPropertyType() == null || !ILocaleString.class.isAssignableFrom(d.getPropertyType())) continue;
                values.keySet().removeIf(k -> k.equalsIgnoreCase(d.getName()) && (localeValueFull && values.get(k) instanceof String));
            }
            if (entity != null) return SerializationUtils.MAPPER.updateValue(entity, values);
            return SerializationUtils.MAPPER.convertValue(values, cls);
        } catch (IntrospectionException | com.fasterxml.jackson.databind.JsonMappingException e) {
            throw new KDException("反序列化失败：" + e.getMessage(), e);
        }
    }
}
