package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/* Stand-in of the platform's MainEntityType: the type of a whole entity (header plus nested entries). */
public class MainEntityType extends EntityType {
    protected String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This entity and every entry and sub-entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType t, Map<String, EntityType> all) {
        all.put(t.getName(), t);
        for (EntryProp p : t.getEntryProps().values()) collect((EntityType) p.getItemType(), all);
    }

    /** The fields of every level (header first; a name found again in an entry keeps the first one). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) t.getFields().forEach(fields::putIfAbsent);
        return fields;
    }

    /** A field of any level by name (header first), or an entry by its name. */
    public DynamicProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            DynamicProperty p = t.getProperty(name);
            if (p != null && (t == this || !"id".equals(name) && !"seq".equals(name))) return p;
        }
        return null;
    }
}
