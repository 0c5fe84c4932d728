package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;

/* Stand-in of the platform's OrmUtils: ORM helpers (deep clone). */
public class OrmUtils {
    public static Object clone(DataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity.getDataEntityType(), dataEntity);
    }
}
