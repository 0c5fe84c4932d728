package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型工具
 */
public class BillTypeHelper {

    /**
     * 实体的默认单据类型（bos_billtype 中该实体标记为默认的记录），没有时返回 null
     */
    public static DynamicObject getBillTypeByEntity(String entityNumber) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                new QFilter[]{new QFilter("billformid", "=", entityNumber), new QFilter("isdefault", "=", Boolean.TRUE)});
    }
}
