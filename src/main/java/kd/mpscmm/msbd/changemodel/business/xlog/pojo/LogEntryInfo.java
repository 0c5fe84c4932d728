package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

/**
 * 变更日志的一条记录：一个字段在一行（或单据头）上的旧值、新值和变更类型（A 新增、B 修改、C 取消）。
 */
public class LogEntryInfo {

    // 行主键，单据头为空
    private final String rowId;
    // 上级行主键，单据头及其下一级为 "0"
    private final String parentId;
    // 分录标识，单据头为空
    private final String entryKey;
    private final String field;
    private final String oldValue;
    private final String newValue;
    private final String changeType;

    public LogEntryInfo(String rowId, String parentId, String entryKey, String field, String oldValue, String newValue, String changeType) {
        this.rowId = rowId;
        this.parentId = parentId;
        this.entryKey = entryKey;
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.changeType = changeType;
    }

    public String getRowId() {
        return rowId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getField() {
        return field;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getChangeType() {
        return changeType;
    }
}
