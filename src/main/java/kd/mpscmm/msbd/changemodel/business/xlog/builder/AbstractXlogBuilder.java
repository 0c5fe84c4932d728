package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

/**
 * Builds the change log record of a source bill and its change bill from the differences a
 * comparator found, and saves it.
 */
public abstract class AbstractXlogBuilder {

    protected DynamicObject srcBill;
    protected DynamicObject xBill;
    // 日志实体标识
    protected String logEntityKey;
    // 变更标记
    protected String status;
    protected DynamicObject xlog;

    /**
     * 根据差异构建日志数据包
     */
    public abstract void buildXlog(Map<String, LogEntryInfo> logEntries);

    /**
     * 保存日志，未构建时不处理
     */
    public void saveXlog() {
        if (xlog != null) {
            SaveServiceHelper.save(new DynamicObject[]{xlog});
        }
    }
}
