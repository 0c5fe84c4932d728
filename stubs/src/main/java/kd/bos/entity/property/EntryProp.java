/*
 * Entry rows live in one DynamicObjectCollection per owner, created by newValue; setting a value
 * clears and refills that same collection, and setParent passes the parent to the row type too.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/* Stand-in of the platform's EntryProp: the property holding the rows of an entry. */
public class EntryProp extends DynamicProperty implements ICollectionProperty {
    protected EntryType itemType;

    public EntryProp() {
        propertyType = DynamicObjectCollection.class;
        dbIgnore = true;
    }

    public EntryProp(String name, EntryType itemType) {
        this();
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public EntryType getItemType() {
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
        return new DynamicObjectCollection(itemType, owner);
    }

    /** Setting rows replaces the rows of the held collection. */
    @Override
    public Object toStored(DynamicObject owner, Object current, Object value) {
        DynamicObjectCollection col = (DynamicObjectCollection) current;
        if (value == current) return current;
        ArrayList<DynamicObject> rows = new ArrayList<>();
        if (value instanceof Collection) for (Object o : (Collection<?>) value) rows.add((DynamicObject) o);
        col.clear();
        col.addAll(rows);
        return col;
    }
}
