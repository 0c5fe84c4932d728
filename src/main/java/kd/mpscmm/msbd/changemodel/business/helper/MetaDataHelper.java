package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;

/**
 * 元数据工具：字段的显示名称
 */
public class MetaDataHelper {

    /**
     * 单据头字段的显示名称，取不到时返回字段标识
     */
    public static String getPropertyAlias(IDataEntityType dt, String field) {
        return getAlias(dt.getProperties().get(field), field);
    }

    /**
     * 分录（任意层级）字段的显示名称，取不到时返回字段标识
     */
    public static String getEntryPropertyAlias(IDataEntityType dt, String entryName, String field) {
        for (EntityType entry : ChangeResumeLogHelper.getAllEntities(dt.getProperties())) {
            if (entry.getName().equals(entryName)) {
                return getAlias(entry.getProperties().get(field), field);
            }
        }
        return field;
    }

    private static String getAlias(IDataEntityProperty property, String field) {
        if (property == null || property.getDisplayName() == null) {
            return field;
        }
        String alias = property.getDisplayName().getLocaleValue();
        return alias == null ? field : alias;
    }
}
