package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/* Stand-in of the platform's DataEntityBase: common base of data entities (primary key, type). */
public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
