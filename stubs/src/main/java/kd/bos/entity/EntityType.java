package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/* Stand-in of the platform's EntityType: an entity level (header or entry) with its fields and table. */
public class EntityType extends DynamicObjectType {
    protected String parentAlias;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Column of an entry table that holds the parent row's id (null for the header). */
    public String getParentAlias() {
        return parentAlias;
    }

    public void setParentAlias(String parentAlias) {
        this.parentAlias = parentAlias;
    }

    /** The fields of this level by name (entries, the primary key and an entry row's seq / pid left out). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            boolean rowProp = this instanceof EntryType && ("seq".equals(p.getName()) || "pid".equals(p.getName()));
            if (!(p instanceof EntryProp) && p != getPrimaryKey() && !rowProp) fields.put(p.getName(), p);
        }
        return fields;
    }

    /** Entry properties of this level. */
    public Map<String, EntryProp> getEntryProps() {
        Map<String, EntryProp> entries = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) entries.put(p.getName(), (EntryProp) p);
        }
        return entries;
    }
}
