package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/* Stand-in of the platform's CloneUtils: deep copy of a DynamicObject with its entries, optionally without ids. */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return clone(((DynamicObject) dataEntity).getDataEntityType(), dataEntity);
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(((EntryProp) p).getItemType(), row));
                }
            } else if (p instanceof MulBasedataProp) {
                copy.set(p, src.get(p));
            } else if (p == type.getPrimaryKey() && clearPrimaryKeyValue) {
                copy.setRaw(p, p.getDefaultValue());
            } else if (!onlyDbProperty || !p.isDbIgnore()) {
                copy.setRaw(p, src.getRaw(p));
            }
        }
        copy.getDataEntityState().setDirty(true);
        return copy;
    }
}
