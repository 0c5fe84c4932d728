package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;

/**
 * 变更日志工具
 */
public class XlogHelper {

    // 日志字段值的最大长度，超出部分截掉
    private static final int MAX_VALUE_LENGTH = 255;

    /**
     * Level tree of the log fields: the header with the log fields it owns, then each entry and
     * sub-entry (by entry key) with its own. Entries with no log fields at or below them are left
     * out.
     */
    public static LevelFieldsInfo getLevelFields(String entityName, Set<String> logFields) {
        return getLevelFields(MetadataServiceHelper.getDataEntityType(entityName), entityName, logFields);
    }

    private static LevelFieldsInfo getLevelFields(IDataEntityType type, String key, Set<String> logFields) {
        LevelFieldsInfo level = new LevelFieldsInfo(key);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty && ((ICollectionProperty) property).getItemType() instanceof EntityType) {
                EntityType entry = (EntityType) ((ICollectionProperty) property).getItemType();
                LevelFieldsInfo next = getLevelFields(entry, entry.getName(), logFields);
                if (!next.getFields().isEmpty() || !next.getNextLeves().isEmpty()) {
                    level.getNextLeves().add(next);
                }
            } else if (logFields != null && logFields.contains(property.getName())) {
                level.getFields().add(property.getName());
            }
        }
        return level;
    }

    /**
     * 截取字段值到日志字段长度
     */
    public static String subStringValue(String value) {
        return value != null && value.length() > MAX_VALUE_LENGTH ? value.substring(0, MAX_VALUE_LENGTH) : value;
    }
}
