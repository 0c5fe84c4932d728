package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

/* Stand-in of the platform's BasedataProp: a reference to a record of another entity; the column holds its id,
   the value is the referenced DynamicObject (loaded when first read); "<key>_id" reads/sets the id. */
public class BasedataProp extends FieldProp {
    protected String baseEntityId;

    /** A reference held by id until it is first read. */
    public static final class Ref {
        final Object id;
        boolean loaded;
        DynamicObject obj;

        Ref(Object id) {
            this.id = id;
        }
    }

    public BasedataProp() {
        propertyType = DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** Type of the referenced entity's primary key (Long unless the entity says otherwise). */
    public Class<?> getRefPkType() {
        return EntityMetadataCache.exists(baseEntityId) ? getComplexType().getPrimaryKey().getPropertyType() : Long.class;
    }

    /** The id held by a stored value; 0 (or null for text keys) when empty. */
    public Object getRefId(Object stored) {
        Object id = stored instanceof Ref ? ((Ref) stored).id : stored instanceof DynamicObject ? ((DynamicObject) stored).getPkValue() : null;
        return id == null && getRefPkType() == Long.class ? (Object) 0L : id;
    }

    /** Stored value for a referenced id; null for empty ids. */
    public Object refOf(Object id) {
        if (id instanceof DynamicObject) return id;
        Object v = DynamicProperty.convert(id, getRefPkType(), name);
        return v == null || "".equals(v) || Long.valueOf(0L).equals(v) ? null : new Ref(v);
    }

    @Override
    public Object toStored(DynamicObject owner, Object current, Object value) {
        return refOf(value);
    }

    @Override
    public Object fromStored(DynamicObject owner, Object stored) {
        if (!(stored instanceof Ref)) return stored;
        Ref r = (Ref) stored;
        if (!r.loaded) {
            r.obj = ORM.loadRef(baseEntityId, r.id);
            r.loaded = true;
        }
        return r.obj;
    }

    /** Text shown for a referenced record: its name, else its number, else its id. */
    public String getDisplayValue(Object value) {
        if (!(value instanceof DynamicObject)) return value == null ? "" : value.toString();
        DynamicObject o = (DynamicObject) value;
        for (String k : new String[] {"name", "number"}) {
            if (o.containsProperty(k) && o.getString(k) != null && !o.getString(k).isEmpty()) return o.getString(k);
        }
        return String.valueOf(o.getPkValue());
    }
}
