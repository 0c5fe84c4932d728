/*
 * init must run first: it builds the row type holding one fbasedataid reference, which getRefProp,
 * newValue and toStored need. Setting a value clears and refills the owner's collection, copying
 * raw references from rows with fbasedataid and converting other items by id.
 */
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.ICollectionProperty;

/* Stand-in of the platform's MulBasedataProp: a multi base data field; its value is a collection of rows holding
   "fbasedataid" (the referenced record); the column holds the ids joined by ",". */
public class MulBasedataProp extends FieldProp implements ICollectionProperty {
    protected String baseEntityId;
    protected DynamicObjectType itemType;

    public MulBasedataProp() {
        propertyType = MulBasedataDynamicObjectCollection.class;
    }

    /** Builds the row type (fbasedataid referencing baseEntityId). */
    public void init(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        itemType.addProperty(ref);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public BasedataProp getRefProp() {
        return (BasedataProp) itemType.getProperty("fbasedataid");
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public void setParent(DynamicObjectType parent) {
        super.setParent(parent);
        itemType.setParent(parent);
    }

    @Override
    public Object newValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
    }

    /** Accepts rows (of any multi base data type), records or ids, as a collection or array. */
    @Override
    public Object toStored(DynamicObject owner, Object current, Object value) {
        MulBasedataDynamicObjectCollection col = (MulBasedataDynamicObjectCollection) current;
        if (value == current) return current;
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? java.util.List.of() : java.util.List.of(value);
        java.util.List<Object> refs = new java.util.ArrayList<>();
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperty("fbasedataid") != null) {
                DynamicObject row = (DynamicObject) item;
                refs.add(row.getRaw(row.getDataEntityType().getProperty("fbasedataid")));
            } else {
                refs.add(getRefProp().refOf(item));
            }
        }
        col.clear();
        for (Object ref : refs) {
            // Null references, such as those refOf gives for empty ids, add no row.
            if (ref == null) continue;
            DynamicObject row = new DynamicObject(itemType);
            row.setRaw(getRefProp(), ref);
            col.add(row);
        }
        return col;
    }

    /** Ids of the referenced records of a value. */
    public java.util.List<Object> getIds(Collection<DynamicObject> rows) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (DynamicObject row : rows) ids.add(getRefProp().getRefId(row.getRaw(getRefProp())));
        return ids;
    }

    /** Display texts of the referenced records joined by ",". */
    public String getDisplayValue(Object value) {
        StringJoiner s = new StringJoiner(",");
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                s.add(getRefProp().getDisplayValue(((DynamicObject) row).get("fbasedataid")));
            }
        }
        return s.toString();
    }
}
