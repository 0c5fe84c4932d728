package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/* Stand-in of the platform's IDataEntityProperty: one property of a data entity type. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
