package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;

/**
 * 实体解析工具
 */
public class EntityParseHelper {

    /**
     * 字段全名称"所属名称.字段名称"，单据头字段的所属名称为"单据头"，分录字段为分录名称，
     * 与变更模型映射行的字段名称格式一致，例如"物料明细.数量"。
     */
    public static String buildPropFullCaption(DynamicProperty prop) {
        IDataEntityType parent = prop.getParent();
        String owner = parent == null || parent instanceof MainEntityType
                ? ResManager.loadKDString("单据头", "EntityParseHelper_0", "mpscmm-msbd-changemodel", new Object[0])
                : caption(parent.getDisplayName(), parent.getName());
        return owner + "." + caption(prop.getDisplayName(), prop.getName());
    }

    private static String caption(LocaleString name, String key) {
        return name == null || name.getLocaleValue() == null ? key : name.getLocaleValue();
    }
}
