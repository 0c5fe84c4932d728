package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

/**
 * 变更生效日志：日志实体的一条记录，含变更单id、源单id、变更标记、创建人和时间，xmdjson_tag 为差异记录的 JSON 数组
 * [{"rowid","parentid","entrykey","field","oldvalue","newvalue","changetype"}, ...]，按比较顺序。
 */
public class ChangeXlogBuilder extends AbstractXlogBuilder {

    public ChangeXlogBuilder(DynamicObject srcBill, DynamicObject xBill, String logEntityKey, String status) {
        this.srcBill = srcBill;
        this.xBill = xBill;
        this.logEntityKey = logEntityKey;
        this.status = status;
    }

    @Override
    public void buildXlog(Map<String, LogEntryInfo> logEntries) {
        List<Map<String, String>> rows = new ArrayList<>(logEntries.size());
        for (LogEntryInfo entry : logEntries.values()) {
            Map<String, String> row = new LinkedHashMap<>(8);
            row.put("rowid", entry.getRowId());
            row.put("parentid", entry.getParentId());
            row.put("entrykey", entry.getEntryKey());
            row.put("field", entry.getField());
            row.put("oldvalue", entry.getOldValue());
            row.put("newvalue", entry.getNewValue());
            row.put("changetype", entry.getChangeType());
            rows.add(row);
        }
        xlog = new DynamicObject(MetadataServiceHelper.getDataEntityType(logEntityKey));
        xlog.set("xbillid", xBill.getPkValue());
        xlog.set("srcbillid", srcBill.getPkValue());
        xlog.set("status", status);
        xlog.set("xmdjson_tag", SerializationUtils.toJsonString(rows));
    }
}
