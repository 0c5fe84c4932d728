/*
 * An ArrayList of rows that stamps its parent, when there is one, on each non-null row added or
 * set, and sets a seq property to the new size when addNew creates a row.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/* Stand-in of the platform's DynamicObjectCollection: the rows of an entry (or any list of DynamicObjects). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        if (row.containsProperty("seq")) row.set("seq", size());
        return row;
    }

    private DynamicObject attach(DynamicObject row) {
        if (parent != null && row != null) row.setParent(parent);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        return super.add(attach(row));
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, attach(row));
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        return super.set(index, attach(row));
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) add(row);
        return !rows.isEmpty();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDynamicObjectType();
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getDynamicObjectType();
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }
}
